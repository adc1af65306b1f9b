package valvirel.host.util.concurrent;

import sylara.unsafe.Inaccessible;

import java.util.concurrent.locks.LockSupport;

import valvirel.host.lang.ThreadBackend;

/**
 * Parks and unparks guest threads on the host threads that run them. The blocker of a parked
 * guest thread is kept by the host thread.
 */
@Inaccessible
public final class LockSupportBackend
{
    private LockSupportBackend()
    {
    }

    public static void unpark(ThreadBackend thread)
    {
        LockSupport.unpark(thread.getLocalThread());
    }

    public static void park(Object blocker)
    {
        LockSupport.park(blocker);
    }

    public static void parkNanos(Object blocker, long nanos)
    {
        LockSupport.parkNanos(blocker, nanos);
    }

    public static void parkUntil(Object blocker, long deadline)
    {
        LockSupport.parkUntil(blocker, deadline);
    }

    public static Object getBlocker(ThreadBackend thread)
    {
        return LockSupport.getBlocker(thread.getLocalThread());
    }

    public static void park()
    {
        LockSupport.park();
    }

    public static void parkNanos(long nanos)
    {
        LockSupport.parkNanos(nanos);
    }

    public static void parkUntil(long deadline)
    {
        LockSupport.parkUntil(deadline);
    }
}
