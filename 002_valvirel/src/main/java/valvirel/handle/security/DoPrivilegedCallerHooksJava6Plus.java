/*
 * Brings the event bracketing of DoPrivilegedCallerHooks to doPrivilegedWithCombiner, which these
 * hooks cover only on Java 6, 7 and 8. Both hooks record the action and caller class through
 * DoPrivilegedCallerHooks.startEvent, so the same per-thread stack serves caller lookups, and end
 * the event in finally so it is removed even when the action throws.
 */
package valvirel.handle.security;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import valvirel.core.cache.ThreadEvent2;
import valvirel.core.recompiler.CallerHookFor;
import valvirel.core.recompiler.JREInfo;

public final class DoPrivilegedCallerHooksJava6Plus {

	@CallerHookFor(method = "java/security/AccessController.doPrivilegedWithCombiner(Ljava/security/PrivilegedAction;)Ljava/lang/Object;", 
			jre = { JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8 })
	public static <T> T doPrivilegedWithCombiner(PrivilegedAction<T> action, Class callerClass) {
		ThreadEvent2 evt = DoPrivilegedCallerHooks.startEvent(action, callerClass);
		try {
			return AccessController.doPrivilegedWithCombiner(action);
		} finally {
			DoPrivilegedCallerHooks.endEvent(evt);
		}
	}
	
	/**
	 * The exception-action variant lets PrivilegedActionException propagate unchanged after the
	 * event has ended.
	 */
	@CallerHookFor(method = "java/security/AccessController.doPrivilegedWithCombiner(Ljava/security/PrivilegedExceptionAction;)Ljava/lang/Object;", 
			jre = { JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8 })
	public static <T> T doPrivilegedWithCombiner(PrivilegedExceptionAction<T> action,  Class callerClass)
			throws PrivilegedActionException {
		ThreadEvent2 evt = DoPrivilegedCallerHooks.startEvent(action, callerClass);
		try {
			return AccessController.doPrivilegedWithCombiner(action);
		} finally {
			DoPrivilegedCallerHooks.endEvent(evt);
		}
	}
}
