/*
 * Stands in for AccessController.getContext and checkPermission. Each hook gets the stack's access
 * control context from AccessControllerHooks using the hook tag and caller class, then runs it
 * through AccessControlContextImpl.optimize before returning it or checking against it.
 * createWrapper builds wrapper contexts from the caller's protection domain, a combiner, a parent,
 * an inner context and permissions. preserveCombiner is createWrapper called with only a combiner
 * and a caller.
 */
package valvirel.handle.security;

import sylara.unsafe.Inaccessible;

import java.security.AccessControlContext;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.DomainCombiner;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public final class AccessControllerImpl {

	@MethodHookFor(method = "java/security/AccessController.getContext()Ljava/security/AccessControlContext;")
	public static AccessControlContext getContext(Tag methodTag, Class callerClass) {
		AccessControlContext acc = AccessControllerHooks.getStackAccessControlContext(methodTag, callerClass);
		if (acc == null) {
			// With no context on the stack, getContext still returns a newly built context (null
			// domains, flag true) rather than null.
			return AccessControlContextImpl.newAccessControlContext(null, true);
		} else {
			return AccessControlContextImpl.optimize(acc);
		}
	}

	@MethodHookFor(method = "java/security/AccessController.checkPermission(Ljava/security/Permission;)V")
	public static void checkPermission(Tag methodTag, Class callerClass,
			Permission perm) throws AccessControlException {

		// The null test comes before the stack lookup, so a null permission fails even when no
		// context exists.
		if (perm == null) {
			throw new NullPointerException("permission can't be null");
		}

		final AccessControlContext acc = AccessControllerHooks.getStackAccessControlContext(methodTag, callerClass);
		// without a context on the stack there is nothing to check
		if (acc == null) {
			return;
		} else {
			// The optimized context makes the decision; its AccessControlException goes straight
			// to the caller.
			AccessControlContextImpl.optimize(acc).checkPermission(perm);
		}
	}

	public static AccessControlContext getInheritedAccessControlContext() {
		// No hook tag exists here, so null is passed, with AccessController standing in as the
		// caller class.
		return AccessControllerHooks.getInheritedAccessControlContext(null, AccessController.class);
	}
	
	static AccessControlContext preserveCombiner(DomainCombiner combiner,
			Class<?> callerClass) {
		// Check with ProtectionDomain to see if we should create an AccessControlContext
		return createWrapper(combiner, callerClass, null, null, null);
	}

	static AccessControlContext createWrapper(DomainCombiner combiner,
			final Class<?> caller, AccessControlContext parent,
			AccessControlContext context, Permission[] perms) {
		PrivilegedAction<ProtectionDomain> action = new PrivilegedAction<ProtectionDomain>() {
			@Override
			public ProtectionDomain run() {
				return caller.getProtectionDomain();
			}
		};
		// Running the lookup as a privileged action keeps Class.getProtectionDomain's own
		// permission check from failing for less privileged callers up the stack.
		ProtectionDomain callerPD = AccessController.doPrivileged(action);
		// an unauthorized context may only be wrapped by a caller whose protection domain
		// implies permission to create an AccessControlContext
		if (context != null
				&& !AccessControlContextImpl.isAuthorized(context)
				&& System.getSecurityManager() != null
				&& !impliesAccess.invokeBoolean(callerPD)) {
			// otherwise hand back a context holding only an empty protection domain
			ProtectionDomain shellPDs[] = new ProtectionDomain[] {
					new ProtectionDomain(null, null) };
			return AccessControlContextImpl.newAccessControlContext(shellPDs);
		}
		// Reached when no inner context is given, it is authorized, no security manager is
		// installed, or the caller's domain passes the check.
		return AccessControlContextImpl.newAccessControlContext(callerPD,
				combiner, parent, context, perms);
	}
	
	/**
	 * Used by createWrapper to call impliesCreateAccessControlContext on the caller's protection
	 * domain and read its boolean result.
	 */
	private final static MethodAccess impliesAccess = new MethodAccess(
			"java/security/ProtectionDomain.impliesCreateAccessControlContext()Z");
}
