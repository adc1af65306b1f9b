/*
 * Replacement implementations of the AccessController.doPrivileged and doPrivilegedWithCombiner
 * family, each bound by @MethodHookFor to one method descriptor. When
 * ACCELERATE_PRIVILEGED_ACTIONS is set or AccessControllerHooks is not yet booted, every hook just
 * runs the action, wrapping checked exceptions in PrivilegedActionException where the signature
 * needs it. Otherwise the plain and context variants push a context, or null, and the caller's
 * protection domain onto the two stacks returned by AccessControllerHooks. They then run the
 * action and pop both stacks in a finally block. The permission-limited and combiner variants
 * instead build a context through AccessControllerImpl and call AccessController.doPrivileged with
 * it.
 */
package valvirel.handle.security;

import sylara.unsafe.Inaccessible;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.DomainCombiner;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.LinkedList;

import valvirel.core.config.Flag;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.lang.ClassHandle;

@Inaccessible
public final class DoPrivilegedHooks {

    /**
     * When set, privileged actions are run directly: the internal operations
     * for capturing and restoring of state are not executed.
     */
    static final boolean ACCELERATE_PRIVILEGED_ACTIONS =
            Flag.getBoolean("com.obnonex.AcceleratePrivilegedActions");

    /**
     * When false, isAuthorized returns true at once, so a context passed to the worker overloads
     * is never replaced.
     */
    private static final boolean isAuthorizedEnabled =
            Flag.getBoolean("com.obnonex.UseACCIsAuthorized");

    /**
     * Every member is static; the constructor throws so that even reflective construction yields
     * no instance.
     */
    private DoPrivilegedHooks() {
        throw new UnsupportedOperationException("Instances not allowed");
    }


    /**
     * The null check comes before the fast path, so a null action throws NullPointerException even
     * when actions are accelerated.
     */
    @MethodHookFor(method = "java/security/AccessController.doPrivileged(Ljava/security/PrivilegedAction;)Ljava/lang/Object;", override = false, os =
            {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static <T> T doPrivileged(Tag tag, Class<?> caller, PrivilegedAction<T> pa) {
        if (pa == null) {
            throw new NullPointerException();
        }

        if (ACCELERATE_PRIVILEGED_ACTIONS || !AccessControllerHooks.isBooted()) {
            return pa.run();
        }

        // This variant has no explicit context, so a null entry is pushed onto the context stack
        // and later handed to the check method as the expected value.
        AccessControlContext acc = null;

        LinkedList current1 = AccessControllerHooks.lookupPrivilegedContextStack(true);
        LinkedList current2 = AccessControllerHooks.lookupProtectionDomainStack(true);
        // The domain comes from the class that getDoPrivilegedCallerClass derives from the action,
        // not from the caller parameter, which this method does not read.
        ProtectionDomain pd = ClassHandle.getProtectionDomainUnsafe(DoPrivilegedCallerHooks.getDoPrivilegedCallerClass(pa));

        // Both stacks are pushed before run and popped in the finally block, so they return to
        // their earlier depth even when the action throws.
        current1.addFirst(acc);
        current2.addFirst(pd);

        try {
            return pa.run();
        } finally {
            // The value pushed and the head just removed are both passed to the check methods; the
            // pops follow the same order as the pushes.
            AccessControllerHooks.checkPrivilegedContextStack(acc, (AccessControlContext) current1.removeFirst());
            AccessControllerHooks.checkProtectionDomainStack(pd, (ProtectionDomain) current2.removeFirst());
        }
    }

    /**
     * There is no explicit null check here: on the fast path a null action fails at pa.run(),
     * otherwise the worker overload below rejects it.
     */
    @MethodHookFor(method = "java/security/AccessController.doPrivileged(Ljava/security/PrivilegedAction;Ljava/security/AccessControlContext;)Ljava/lang/Object;", override = false, os =
            {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static <T> T doPrivileged(Tag tag, Class<?> caller, PrivilegedAction<T> pa, AccessControlContext acc1) {
        if (ACCELERATE_PRIVILEGED_ACTIONS || !AccessControllerHooks.isBooted()) {
            return pa.run();
        }

        return doPrivileged(DoPrivilegedCallerHooks.getDoPrivilegedCallerClass(pa), pa, acc1);
    }

    /**
     * Shared worker for the context-taking PrivilegedAction hook. A null acc1 is pushed as is, and
     * isAuthorized is skipped for it.
     */
    static <T> T doPrivileged(Class caller, PrivilegedAction<T> pa, AccessControlContext acc1) {
        if (pa == null) {
            throw new NullPointerException();
        }

        LinkedList current1 = AccessControllerHooks.lookupPrivilegedContextStack(true);
        LinkedList current2 = AccessControllerHooks.lookupProtectionDomainStack(true);
        ProtectionDomain pd = ClassHandle.getProtectionDomainUnsafe(caller);

        // A context the caller is not authorized to use is replaced by one
        // holding only an empty protection domain.
        if (acc1 != null && !isAuthorized(acc1, caller)) {
            // The replacement holds one ProtectionDomain built with a null code source and null
            // permissions, so the pushed context carries none of acc1's domains.
            acc1 = AccessControlContextImpl.newAccessControlContext(new ProtectionDomain[]{new ProtectionDomain(null, null)}, false);
        }

        current1.addFirst(acc1);
        current2.addFirst(pd);

        try {
            return pa.run();
        } finally {
            AccessControllerHooks.checkPrivilegedContextStack(acc1, (AccessControlContext) current1.removeFirst());
            AccessControllerHooks.checkProtectionDomainStack(pd, (ProtectionDomain) current2.removeFirst());
        }
    }

    /**
     * It forwards to the four-argument hook with a null context, so the acceleration and boot
     * checks are made there.
     */
    @MethodHookFor(override = false, method = "java/security/AccessController.doPrivileged(Ljava/security/PrivilegedExceptionAction;)Ljava/lang/Object;", os =
            {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static <T> T doPrivileged(Tag tag, Class<?> caller, PrivilegedExceptionAction<T> pa) throws PrivilegedActionException {
        if (pa == null) {
            throw new NullPointerException();
        }

        return doPrivileged(tag, caller, pa, null);
    }

    @MethodHookFor(override = false, method = "java/security/AccessController.doPrivileged(Ljava/security/PrivilegedExceptionAction;Ljava/security/AccessControlContext;)Ljava/lang/Object;", os =
            {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static <T> T doPrivileged(Tag tag, Class<?> caller,
                                     PrivilegedExceptionAction<T> pa,
                                     AccessControlContext acc1)
            throws PrivilegedActionException {

        // This test is the inverse of the fast-path test in the other hooks: the worker runs only
        // when booted and not accelerated.
        if (!ACCELERATE_PRIVILEGED_ACTIONS && AccessControllerHooks.isBooted()) {
            return doPrivileged(DoPrivilegedCallerHooks.getDoPrivilegedCallerClass(pa), pa, acc1);
        }

        // RuntimeExceptions pass through unwrapped and only checked exceptions are wrapped; Errors
        // are not caught at all.
        try {
            return pa.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new PrivilegedActionException(e);
        }
    }

    /**
     * Worker for PrivilegedExceptionAction with the same push, authorize and pop steps as the
     * PrivilegedAction worker, plus exception wrapping.
     */
    static <T> T doPrivileged(Class caller, PrivilegedExceptionAction<T> pa, AccessControlContext acc1)
            throws PrivilegedActionException {
        if (pa == null) {
            throw new NullPointerException();
        }

        LinkedList current1 = AccessControllerHooks.lookupPrivilegedContextStack(true);
        LinkedList current2 = AccessControllerHooks.lookupProtectionDomainStack(true);
        ProtectionDomain pd = ClassHandle.getProtectionDomainUnsafe(caller);

        // A context the caller is not authorized to use is replaced by one
        // holding only an empty protection domain.
        if (acc1 != null && !isAuthorized(acc1, caller)) {
            acc1 = AccessControlContextImpl.newAccessControlContext(new ProtectionDomain[]{new ProtectionDomain(null, null)}, false);
        }

        current1.addFirst(acc1);
        current2.addFirst(pd);

        // The inner finally pops both stacks before the outer catch runs, so the stacks are
        // already restored when a checked exception is wrapped.
        try {
            try {
                return pa.run();
            } finally {
                AccessControllerHooks.checkPrivilegedContextStack(acc1, (AccessControlContext) current1.removeFirst());
                AccessControllerHooks.checkProtectionDomainStack(pd, (ProtectionDomain) current2.removeFirst());
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new PrivilegedActionException(e);
        }
    }

    /**
     * The stack context is captured with the hook's tag and caller. A null capture runs a plain
     * doPrivileged; otherwise the capture's assigned combiner is kept in a context built for the
     * action's caller class.
     */
    @MethodHookFor(method = "java/security/AccessController.doPrivilegedWithCombiner(Ljava/security/PrivilegedAction;)Ljava/lang/Object;")
    public static Object doPrivilegedWithCombiner(Tag tag, Class caller, PrivilegedAction pa) {

        if (ACCELERATE_PRIVILEGED_ACTIONS || !AccessControllerHooks.isBooted()) {
            return pa.run();
        }

        AccessControlContext capture = AccessControllerHooks.getStackAccessControlContext(tag, caller);
        if (capture == null) {
            return AccessController.doPrivileged(pa);
        } else {
            return AccessController.doPrivileged(pa, AccessControllerImpl.preserveCombiner(AccessControlContextImpl.getAssignedCombiner(capture), DoPrivilegedCallerHooks.getDoPrivilegedCallerClass(pa)));
        }
    }

    /**
     * Here the null-permissions check comes after the fast path, so in accelerated or pre-boot
     * mode a null array is not rejected.
     */
    @MethodHookFor(method = "java/security/AccessController.doPrivileged(Ljava/security/PrivilegedAction;Ljava/security/AccessControlContext;[Ljava/security/Permission;)Ljava/lang/Object;")
    public static Object doPrivileged(Tag tag, Class caller, PrivilegedAction pa, AccessControlContext acc1, Permission[] permissions) {

        if (ACCELERATE_PRIVILEGED_ACTIONS || !AccessControllerHooks.isBooted()) {
            return pa.run();
        }

        // The current context is captured before the permissions check and passed to createWrapper
        // together with acc1 and the permissions.
        AccessControlContext capture = AccessController.getContext();

        if (null == permissions) {
            throw new NullPointerException("null permissions parameter");
        }

        // A null combiner is passed; the WithCombiner variants pass the combiner they found
        // instead.
        return AccessController.doPrivileged(pa, AccessControllerImpl.createWrapper(null, DoPrivilegedCallerHooks.getDoPrivilegedCallerClass(pa), capture, acc1, permissions));
    }

    @MethodHookFor(method = "java/security/AccessController.doPrivilegedWithCombiner(Ljava/security/PrivilegedAction;Ljava/security/AccessControlContext;[Ljava/security/Permission;)Ljava/lang/Object;")
    public static Object doPrivilegedWithCombiner(Tag tag, Class caller, PrivilegedAction pa, AccessControlContext context, Permission[] perms) {

        if (ACCELERATE_PRIVILEGED_ACTIONS || !AccessControllerHooks.isBooted()) {
            return pa.run();
        }

        AccessControlContext capture = AccessController.getContext();

        // The combiner is looked up on the current context first. The supplied context's combiner
        // is used only when the current one has none and context is not null. If both lack one, dc
        // stays null.
        DomainCombiner dc = AccessControlContextImpl.getCombiner(capture);

        if (dc == null && context != null) {
            dc = AccessControlContextImpl.getCombiner(context);
        }

        if (null == perms) {
            throw new NullPointerException("null permissions parameter");
        }

        return AccessController.doPrivileged(pa, AccessControllerImpl.createWrapper(dc, DoPrivilegedCallerHooks.getDoPrivilegedCallerClass(pa), capture, context, perms));
    }

    /**
     * Exception-action form of the single-argument combiner hook; the accelerated path wraps
     * checked exceptions the same way as the other exception hooks.
     */
    @MethodHookFor(method = "java/security/AccessController.doPrivilegedWithCombiner(Ljava/security/PrivilegedExceptionAction;)Ljava/lang/Object;")
    public static Object doPrivilegedWithCombiner(Tag tag, Class caller, PrivilegedExceptionAction pa)
            throws PrivilegedActionException {

        if (ACCELERATE_PRIVILEGED_ACTIONS || !AccessControllerHooks.isBooted()) {
            try {
                return pa.run();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new PrivilegedActionException(e);
            }
        }

        AccessControlContext capture = AccessControllerHooks.getStackAccessControlContext(tag, caller);
        if (capture == null) {
            return AccessController.doPrivileged(pa);
        } else {
            return AccessController.doPrivileged(pa, AccessControllerImpl.preserveCombiner(AccessControlContextImpl.getAssignedCombiner(capture), DoPrivilegedCallerHooks.getDoPrivilegedCallerClass(pa)));
        }
    }

    /**
     * Same steps as the PrivilegedAction permissions hook, with checked exceptions wrapped on the
     * fast path.
     */
    @MethodHookFor(method = "java/security/AccessController.doPrivileged(Ljava/security/PrivilegedExceptionAction;Ljava/security/AccessControlContext;[Ljava/security/Permission;)Ljava/lang/Object;")
    public static Object doPrivileged(Tag tag, Class caller, PrivilegedExceptionAction pa, AccessControlContext acc1, Permission[] permissions)
            throws PrivilegedActionException {

        if (ACCELERATE_PRIVILEGED_ACTIONS || !AccessControllerHooks.isBooted()) {
            try {
                return pa.run();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new PrivilegedActionException(e);
            }
        }

        AccessControlContext capture = AccessController.getContext();

        if (null == permissions) {
            throw new NullPointerException("null permissions parameter");
        }

        return AccessController.doPrivileged(pa, AccessControllerImpl.createWrapper(null, DoPrivilegedCallerHooks.getDoPrivilegedCallerClass(pa), capture, acc1, permissions));
    }

    /**
     * Combines the combiner choice of the PrivilegedAction combiner hook with exception wrapping
     * on the fast path.
     */
    @MethodHookFor(method = "java/security/AccessController.doPrivilegedWithCombiner(Ljava/security/PrivilegedExceptionAction;Ljava/security/AccessControlContext;[Ljava/security/Permission;)Ljava/lang/Object;")
    public static Object doPrivilegedWithCombiner(Tag tag, Class caller, PrivilegedExceptionAction pa, AccessControlContext context, Permission[] permissions)
            throws PrivilegedActionException {

        if (ACCELERATE_PRIVILEGED_ACTIONS || !AccessControllerHooks.isBooted()) {
            try {
                return pa.run();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new PrivilegedActionException(e);
            }
        }

        AccessControlContext capture = AccessController.getContext();

        DomainCombiner dc = AccessControlContextImpl.getCombiner(capture);

        if (dc == null && context != null) {
            dc = AccessControlContextImpl.getCombiner(context);
        }

        if (null == permissions) {
            throw new NullPointerException("null permissions parameter");
        }

        return AccessController.doPrivileged(pa, AccessControllerImpl.createWrapper(dc, DoPrivilegedCallerHooks.getDoPrivilegedCallerClass(pa), capture, context, permissions));
    }

    /**
     * It returns true when the flag is off, when the field is unsupported or no security manager
     * is installed, when AccessControllerHooks accepts acc, or when the caller has a null domain.
     * Otherwise the caller's domain must imply CREATE_ACC_PERMISSION. For example, with a security
     * manager present and acc not accepted, a domain lacking that permission gives false.
     */
    private static boolean isAuthorized(AccessControlContext acc, Class caller) {
        if (!isAuthorizedEnabled) {
            return true;
        } else if (AccessControllerHooks.isAuthorizedFieldSupported() && (System.getSecurityManager() != null)) {
            if (AccessControllerHooks.isAuthorized(acc)) {
                return true;
            }

            ProtectionDomain pd = ClassHandle.getProtectionDomainUnsafe(caller);

            if (pd != null) {
                return pd.implies(AccessControlContextImpl.CREATE_ACC_PERMISSION);
            }
        }

        return true;
    }
}
