/*
 * Routes LockSupport's park, unpark and blocker calls to LockSupportBackend. Timing and blocker
 * arguments pass through unchanged. Thread arguments are first turned into the ThreadBackend
 * attached to that Thread, through the nested PrivilegedAccessor. The hooks keep no state of their
 * own, so every wait, wake-up and blocker lookup is decided by the backend.
 */
package valvirel.handle.util.concurrent.locks;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.lang.ThreadBackend;
import valvirel.host.util.concurrent.LockSupportBackend;

@Inaccessible
public final class LockSupportHooks
{
    @MethodHookFor(
            method = "java/util/concurrent/locks/LockSupport.unpark(Ljava/lang/Thread;)V")
    public static void unpark(Tag tag, Class<?> thiz, Thread thread)
    {
        // A null thread makes unpark a no-op. Otherwise the guest Thread is swapped for its
        // attached ThreadBackend, which is what LockSupportBackend operates on.
        if (thread != null)
            LockSupportBackend.unpark(PrivilegedAccessor.getBackend(thread));
    }

    @MethodHookFor(
            method = "java/util/concurrent/locks/LockSupport.park(Ljava/lang/Object;)V")
    public static void park(Tag tag, Class<?> thiz, Object blocker)
    {
        LockSupportBackend.park(blocker);
    }

    @MethodHookFor(
            method = "java/util/concurrent/locks/LockSupport.parkNanos(Ljava/lang/Object;J)V")
    public static void parkNanos(Tag tag, Class<?> thiz, Object blocker, long nanos)
    {
        // nanos and deadline are not range-checked here, so zero, negative or past values reach
        // LockSupportBackend as given.
        LockSupportBackend.parkNanos(blocker, nanos);
    }

    @MethodHookFor(
            method = "java/util/concurrent/locks/LockSupport.parkUntil(Ljava/lang/Object;J)V")
    public static void parkUntil(Tag tag, Class<?> thiz, Object blocker, long deadline)
    {
        LockSupportBackend.parkUntil(blocker, deadline);
    }

    @MethodHookFor(
            method = "java/util/concurrent/locks/LockSupport.getBlocker(Ljava/lang/Thread;)Ljava/lang/Object;")
    public static Object getBlocker(Tag tag, Class<?> thiz, Thread thread)
    {
        // Uses the same Thread-to-backend translation as unpark, but it has no null check in front
        // of it.
        return LockSupportBackend.getBlocker(PrivilegedAccessor.getBackend(thread));
    }

    @MethodHookFor(
            method = "java/util/concurrent/locks/LockSupport.park()V")
    public static void park(Tag tag, Class<?> thiz)
    {
        LockSupportBackend.park();
    }

    @MethodHookFor(
            method = "java/util/concurrent/locks/LockSupport.parkNanos(J)V")
    public static void parkNanos(Tag tag, Class<?> thiz, long nanos)
    {
        LockSupportBackend.parkNanos(nanos);
    }

    @MethodHookFor(
            method = "java/util/concurrent/locks/LockSupport.parkUntil(J)V")
    public static void parkUntil(Tag tag, Class<?> thiz, long deadline)
    {
        LockSupportBackend.parkUntil(deadline);
    }

    /**
     * Shortcut to {@link Thread#getAttachedBackend()}.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
    {
        /**
         * Reads the ThreadBackend attached to a Thread. unpark and getBlocker call it to convert
         * the guest thread into the handle the backend expects.
         */
        private static ThreadBackend getBackend(Thread thiz)
        {
            return thiz.getAttachedBackend();
        }
    }
}
