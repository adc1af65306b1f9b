/*
 * Finds the class loader of the nearest class on the current stack that has one, for RMI's
 * MarshalInputStream on Oracle JREs 4 to 7.
 */
package valvirel.handle.sun.rmi.server;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.harmony.vm.VMStack;
import valvirel.handle.lang.ClassHandle;

/** Class sun.rmi.server.MarshalInputStream */
@Inaccessible
public class MarshalInputStreamHandle {
	@MethodHookFor(
			override = false,
			method = "sun/rmi/server/MarshalInputStream.latestUserDefinedLoader()Ljava/lang/ClassLoader;",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,
					JREInfo.ORACLE_7 }, os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static ClassLoader latestUserDefinedLoader(Tag tag, Class<?> cl) {
		// Scans the stack classes in the order VMStack returns them and stops at the first
		// non-null loader; if every class has a null loader, or the array is empty, the result is
		// null.
		Class<?>[] classes = VMStack.getClasses(-1, false);
		for (Class<?> klass : classes) {
			ClassLoader loader = ClassHandle.getClassLoaderSafe(klass);
			if (loader != null) {
				return loader;
			}
		}
		return null;
	}
}
