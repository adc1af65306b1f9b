package valvirel.handle.security;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.handle.lang.ClassHandle;
import valvirel.handle.lang.SunReflectionHandle;

/**
 * The access control state the VM keeps for AccessController: per thread, the stack of the
 * contexts given to the running doPrivileged calls and the stack of their callers' protection
 * domains (DoPrivilegedHooks pushes and pops both), and the context of the guest frames on the
 * stack up to the innermost doPrivileged call.
 */
@Inaccessible
public final class AccessControllerHooks {

    private static final FieldAccess IS_AUTHORIZED = new FieldAccess("java/security/AccessControlContext.isAuthorized");

    private static final FieldAccess<AccessControlContext> PRIVILEGED_CONTEXT =
            new FieldAccess<AccessControlContext>("java/security/AccessControlContext.privilegedContext");

    private static final ThreadLocal<LinkedList> PRIVILEGED_CONTEXT_STACK = new ThreadLocal<LinkedList>();

    private static final ThreadLocal<LinkedList> PROTECTION_DOMAIN_STACK = new ThreadLocal<LinkedList>();

    /**
     * Until boot, doPrivileged runs its action without keeping the stacks.
     */
    private static volatile boolean booted;

    private AccessControllerHooks() {
    }

    public static void boot() {
        booted = true;
    }

    public static boolean isBooted() {
        return booted;
    }

    /**
     * The current thread's stack of doPrivileged contexts (innermost first); made if create is
     * set, else null when the thread has none.
     */
    public static LinkedList lookupPrivilegedContextStack(boolean create) {
        return lookup(PRIVILEGED_CONTEXT_STACK, create);
    }

    /**
     * The current thread's stack of doPrivileged callers' protection domains (innermost first).
     */
    public static LinkedList lookupProtectionDomainStack(boolean create) {
        return lookup(PROTECTION_DOMAIN_STACK, create);
    }

    private static LinkedList lookup(ThreadLocal<LinkedList> stacks, boolean create) {
        LinkedList stack = stacks.get();
        if (stack == null && create) {
            stack = new LinkedList();
            stacks.set(stack);
        }
        return stack;
    }

    /**
     * A doPrivileged call pops the entry it pushed; any other entry means the stack was broken.
     */
    public static void checkPrivilegedContextStack(AccessControlContext pushed, AccessControlContext popped) {
        if (pushed != popped) {
            VMLog.__assert(false, "privileged context stack out of order");
        }
    }

    public static void checkProtectionDomainStack(ProtectionDomain pushed, ProtectionDomain popped) {
        if (pushed != popped) {
            VMLog.__assert(false, "protection domain stack out of order");
        }
    }

    /**
     * The protection domains of the guest frames from the caller of the AccessController method
     * up to, and including, the caller of the innermost doPrivileged, with that call's context.
     * Null when there is no domain and the innermost doPrivileged was given no context.
     */
    public static AccessControlContext getStackAccessControlContext(Tag tag, Class caller) {
        Class[] classes = SunReflectionHandle.getCallerClasses(0);
        int i = 0;
        // the frames of the AccessController method that asks
        while (i < classes.length && classes[i] == AccessController.class) {
            i++;
        }
        List<ProtectionDomain> domains = new ArrayList<ProtectionDomain>();
        boolean isPrivileged = false;
        for (; i < classes.length; i++) {
            if (classes[i] == AccessController.class) {
                // doPrivileged: its caller is the last frame that counts
                isPrivileged = true;
                if (i + 1 < classes.length) {
                    addDomain(domains, classes[i + 1]);
                }
                break;
            }
            addDomain(domains, classes[i]);
        }
        AccessControlContext privilegedContext = null;
        if (isPrivileged) {
            LinkedList contexts = lookupPrivilegedContextStack(false);
            if (contexts != null && !contexts.isEmpty()) {
                privilegedContext = (AccessControlContext) contexts.getFirst();
            }
        }
        if (domains.isEmpty() && isPrivileged && privilegedContext == null) {
            return null;
        }
        AccessControlContext acc = AccessControlContextImpl.newAccessControlContext(
                domains.isEmpty() ? null : domains.toArray(new ProtectionDomain[domains.size()]), isPrivileged);
        if (privilegedContext != null) {
            PRIVILEGED_CONTEXT.setObject(acc, privilegedContext);
        }
        return acc;
    }

    private static void addDomain(List<ProtectionDomain> domains, Class clazz) {
        ProtectionDomain pd = ClassHandle.getProtectionDomainUnsafe(clazz);
        // system code has no domain
        if (pd != null && !domains.contains(pd)) {
            domains.add(pd);
        }
    }

    /**
     * The context the current thread inherited from the thread that made it.
     */
    public static AccessControlContext getInheritedAccessControlContext(Tag tag, Class caller) {
        return Thread.currentThread().inheritedAccessControlContext;
    }

    /**
     * Whether the JRE's AccessControlContext keeps whether it was made by an authorized caller.
     */
    public static boolean isAuthorizedFieldSupported() {
        return IS_AUTHORIZED.isSupported();
    }

    public static boolean isAuthorized(AccessControlContext acc) {
        return IS_AUTHORIZED.getBoolean(acc);
    }
}
