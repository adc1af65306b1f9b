/*
 * Wraps calls to AccessController.doPrivileged at their call sites so that, for the length of each
 * call, the action and the class that made the call sit on a per-thread event stack.
 * getDoPrivilegedCallerClass can then find the calling class by matching the action against the
 * newest event, and falls back to a lookup through SunReflectionBackend when that fails. Events
 * are recorded only while DoPrivilegedHooks.ACCELERATE_PRIVILEGED_ACTIONS is false. Every hook
 * pairs startEvent with endEvent in a finally block, so an event ends even when the action throws.
 */
package valvirel.handle.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import valvirel.core.cache.ThreadEvent2;
import valvirel.core.cache.ThreadEventStack;
import valvirel.core.recompiler.CallerHookFor;
import valvirel.host.lang.reflect.SunReflectionBackend;

public final class DoPrivilegedCallerHooks {

	/**
	 * Each event's value is a two-element array: the action, then its caller class.
	 */
	private final static ThreadEventStack DO_PRIV_EVENTS;
	static {
		DO_PRIV_EVENTS = new ThreadEventStack();
	}

	static Class getDoPrivilegedCallerClass(Object action) {
		ThreadEvent2 evt = DO_PRIV_EVENTS.currentEvent();
		if (evt != null) {
			// only the current event is consulted; if it belongs to another action,
			// fall back to the slow lookup
			Object evtVal[] = (Object[]) evt.value;
			// The action is matched by identity, and only the newest event is checked; an outer
			// event for the same action is not searched.
			if (evtVal != null && evtVal[0] == action) {
				return (Class)evtVal[1];
			}
		}
		return getPrivilegedCallerClassSlow();
	}

	private static Class getPrivilegedCallerClassSlow() {
		// Slow path: the lookup is delegated, passing AccessController and this hook class to the
		// backend.
		return SunReflectionBackend.getDoPrivilegedCallerClass(AccessController.class, DoPrivilegedCallerHooks.class);
	}

	static ThreadEvent2 startEvent(Object action, final Class callerClass) {
		if (!DoPrivilegedHooks.ACCELERATE_PRIVILEGED_ACTIONS) {
			return DO_PRIV_EVENTS.startEvent(new Object[] {
					action, callerClass });
		}
		// When privileged actions are accelerated nothing is recorded and the returned event is
		// null.
		return null;
	}

	static void endEvent(ThreadEvent2 event) {
		if (!DoPrivilegedHooks.ACCELERATE_PRIVILEGED_ACTIONS) {
			// Guarded by the same flag as startEvent, since the event is null whenever that flag
			// is true.
			event.endEvent();
		}
	}

	@CallerHookFor(method = "java/security/AccessController.doPrivileged(Ljava/security/PrivilegedAction;)Ljava/lang/Object;")
	public static <T> T doPrivileged(PrivilegedAction<T> action, Class callerClass) {
		ThreadEvent2 evt = startEvent(action, callerClass);
		try {
			return AccessController.doPrivileged(action);
		} finally {
			endEvent(evt);
		}
	}

	@CallerHookFor(method = "java/security/AccessController.doPrivileged(Ljava/security/PrivilegedAction;Ljava/security/AccessControlContext;)Ljava/lang/Object;")
	public static <T> T doPrivileged(PrivilegedAction<T> action,
			AccessControlContext context, Class callerClass) {
		ThreadEvent2 evt = startEvent(action, callerClass);
		try {
			return AccessController.doPrivileged(action, context);
		} finally {
			endEvent(evt);
		}
	}

	@CallerHookFor(method = "java/security/AccessController.doPrivileged(Ljava/security/PrivilegedExceptionAction;)Ljava/lang/Object;")
	public static <T> T doPrivileged(PrivilegedExceptionAction<T> action, Class callerClass)
			throws PrivilegedActionException {
		ThreadEvent2 evt = startEvent(action, callerClass);
		try {
			return AccessController.doPrivileged(action);
		} finally {
			endEvent(evt);
		}
	}

	@CallerHookFor(method = "java/security/AccessController.doPrivileged(Ljava/security/PrivilegedExceptionAction;Ljava/security/AccessControlContext;)Ljava/lang/Object;")
	public static <T> T doPrivileged(PrivilegedExceptionAction<T> action,
			AccessControlContext context, Class callerClass) throws PrivilegedActionException {
		ThreadEvent2 evt = startEvent(action, callerClass);
		try {
			return AccessController.doPrivileged(action, context);
		} finally {
			endEvent(evt);
		}
	}
}
