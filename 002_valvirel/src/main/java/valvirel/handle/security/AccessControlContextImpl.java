package valvirel.handle.security;

import sylara.unsafe.Inaccessible;

import java.security.AccessControlContext;
import java.security.DomainCombiner;
import java.security.Permission;
import java.security.ProtectionDomain;
import java.security.SecurityPermission;

/**
 * Makes and reads java.security.AccessControlContext through its non-public constructors and
 * methods, for the AccessController hooks.
 */
@Inaccessible
public final class AccessControlContextImpl {

    /**
     * The permission a caller needs to use an AccessControlContext it did not get from the stack.
     */
    static final Permission CREATE_ACC_PERMISSION = new SecurityPermission("createAccessControlContext");

    private AccessControlContextImpl() {
    }

    static AccessControlContext newAccessControlContext(ProtectionDomain[] context) {
        return new AccessControlContext(context);
    }

    /**
     * A context of the given domains; a privileged one stops the walk of a permission check.
     */
    static AccessControlContext newAccessControlContext(ProtectionDomain[] context, boolean isPrivileged) {
        return PrivilegedAccessor.newAccessControlContext(context, isPrivileged);
    }

    /**
     * The context doPrivileged runs under when it gets a context, permissions or a combiner.
     */
    static AccessControlContext newAccessControlContext(ProtectionDomain caller, DomainCombiner combiner,
            AccessControlContext parent, AccessControlContext context, Permission[] perms) {
        return PrivilegedAccessor.newAccessControlContext(caller, combiner, parent, context, perms);
    }

    /**
     * The context combined with the privileged or inherited context it stands on.
     */
    static AccessControlContext optimize(AccessControlContext acc) {
        return PrivilegedAccessor.optimize(acc);
    }

    static DomainCombiner getCombiner(AccessControlContext acc) {
        return PrivilegedAccessor.getCombiner(acc);
    }

    static DomainCombiner getAssignedCombiner(AccessControlContext acc) {
        return PrivilegedAccessor.getAssignedCombiner(acc);
    }

    /**
     * A JRE whose contexts have no authorization state treats every context as authorized.
     */
    static boolean isAuthorized(AccessControlContext acc) {
        return !AccessControllerHooks.isAuthorizedFieldSupported() || AccessControllerHooks.isAuthorized(acc);
    }

    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static AccessControlContext newAccessControlContext(ProtectionDomain[] context, boolean isPrivileged) {
            return new AccessControlContext(context, isPrivileged);
        }

        static AccessControlContext newAccessControlContext(ProtectionDomain caller, DomainCombiner combiner,
                AccessControlContext parent, AccessControlContext context, Permission[] perms) {
            return new AccessControlContext(caller, combiner, parent, context, perms);
        }

        static AccessControlContext optimize(AccessControlContext acc) {
            return acc.optimize();
        }

        static DomainCombiner getCombiner(AccessControlContext acc) {
            return acc.getCombiner();
        }

        static DomainCombiner getAssignedCombiner(AccessControlContext acc) {
            return acc.getAssignedCombiner();
        }
    }
}
