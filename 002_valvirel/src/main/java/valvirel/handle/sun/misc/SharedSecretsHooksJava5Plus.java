/*
 * An enter hook on SharedSecrets.getJavaLangAccess installs, on its first call, a dynamic proxy
 * implementing JavaLangAccess whose calls go to JavaLangAccessInvocationHandler, and then returns
 * Action.NOP. The install is skipped on the IBM 6 JRE.
 */
package valvirel.handle.sun.misc;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Proxy;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.jvc.BootInfo;

import sun.misc.JavaLangAccess;
import sun.misc.SharedSecrets;

@Inaccessible
public class SharedSecretsHooksJava5Plus {
	private static JavaLangAccess javaLangAccessDummy;
	
	/**
	 * Volatile so that a thread reading true also sees the proxy that was stored and installed
	 * before the flag was set.
	 */
	private static volatile boolean isJavaLangAccessSet = false;
	
	private static final void initJavaLangAccess() {
		/* Installs a proxy JavaLangAccess once; skipped on IBM 6.
		 */
		if (BootInfo.getJRE() != JREInfo.IBM_6 && !isJavaLangAccessSet) {
			
			// A null class loader argument to Proxy.newProxyInstance means the proxy class is
			// defined by the bootstrap loader.
			javaLangAccessDummy =
				(JavaLangAccess)Proxy.newProxyInstance(
						null,
						new Class[] { JavaLangAccess.class },
						new JavaLangAccessInvocationHandler());
			
			SharedSecrets.setJavaLangAccess(javaLangAccessDummy);
			
			isJavaLangAccessSet = true;
		}
	}
	
	@EnterHookFor(method = "sun/misc/SharedSecrets.getJavaLangAccess()Lsun/misc/JavaLangAccess;")
	public static Action getJavaLangAccess(Tag thiz, Class<SharedSecrets> clazz) {
		initJavaLangAccess();
		return Action.NOP;
	}
}
