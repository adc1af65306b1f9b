/*
 * An enter hook on SharedSecrets.getJavaIOAccess checks whether the static javaIOAccess field
 * reads null before returning Action.NOP. When it does, the hook builds an IOAccessImpl using the
 * system class loader's attached backend and installs it through SharedSecrets.setJavaIOAccess.
 */
package valvirel.handle.sun.misc;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;

import sun.misc.JavaLangAccess;
import sun.misc.SharedSecrets;

@Inaccessible
public class SharedSecretsHooks {
	private static final FieldAccess<JavaLangAccess> SHARED_SECRETS_JAVA_IO_ACCESS =
		new FieldAccess<JavaLangAccess>("sun/misc/SharedSecrets.javaIOAccess");
	
	private static final void initJavaIOAccess() {
		// Reading with a null receiver reads the static field. A non-null value skips all setup,
		// so repeated calls install the object only once.
		if (SHARED_SECRETS_JAVA_IO_ACCESS.getObject(null) == null) {
			ClassLoader loader = ClassLoader.getSystemClassLoader();
			Object ioAccess = new ConstructorAccess<Object>(BuiltInSelfTest.IO,
				loader.getAttachedBackend(), "sun/misc/IOAccessImpl.<init>()V").newInstance();
			
			MethodAccess<Void> setJavaIOAccess =
				new MethodAccess<Void>("sun/misc/SharedSecrets.setJavaIOAccess(Lsun/misc/JavaIOAccess;)V");
			
			setJavaIOAccess.invokeStatic(ioAccess);
		}
	}
	
	@EnterHookFor(method = "sun/misc/SharedSecrets.getJavaIOAccess()Lsun/misc/JavaIOAccess;")
	public static Action getJavaIOAccess(Tag thiz, Class<SharedSecrets> clazz) {
		initJavaIOAccess();
		
		return Action.NOP;
	}
}
