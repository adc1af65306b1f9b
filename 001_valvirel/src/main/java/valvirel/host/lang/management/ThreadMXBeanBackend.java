/*
 * Exposes host thread-management data to guest code, translating between guest thread IDs and host
 * threads through the container's ThreadImpl bean. Queries that return IDs take the host bean's
 * result and keep only IDs with a guest backend and a host thread. Per-thread time queries first
 * resolve the guest ID to its host Thread and return -1 when none exists. ThreadInfo results are
 * wrapped as ThreadInfoBackend, keeping slot positions for ID queries and compacting for dumps.
 * Allocated-memory calls go through reflectively found com.sun.management methods; native IDs and
 * lock queries use MethodAccess handles on the two named ThreadMXBeanImpl classes.
 */
package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.Arrays;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectionUtils;
import valvirel.host.jvc.Container;
import valvirel.host.lang.ThreadBackend;
import valvirel.host.management.impl.ThreadImpl;

/**
 * The {@link java.lang.management.ThreadMXBean} wrapper. {@code ThreadIDs}
 * passed as the method arguments are guest threads' IDs. Also, {@code
 * ThreadIDs} returned by the methods of this class are guest threads' IDs.
 */
@Inaccessible
public class ThreadMXBeanBackend {

    /**
     * Reflective handles into the com.sun.management extension of ThreadMXBean;
     * getThreadAllocatedBytes checks this handle for null and throws UnsupportedOperationException
     * in that case.
     */
    private static final Method GET_THREAD_ALLOCATED_BYTES =
            ReflectionUtils.getJvmMethod("com.sun.management.ThreadMXBean",
                    "getThreadAllocatedBytes", long.class);

    private static final Method IS_THREAD_ALLOCATED_MEMORY_SUPPORTED =
            ReflectionUtils.getJvmMethod("com.sun.management.ThreadMXBean",
                    "isThreadAllocatedMemorySupported");

    private static final Method IS_THREAD_ALLOCATED_MEMORY_ENABLED =
            ReflectionUtils.getJvmMethod("com.sun.management.ThreadMXBean",
                    "isThreadAllocatedMemoryEnabled");

    private static final Method SET_THREAD_ALLOCATED_MEMORY_ENABLED =
            ReflectionUtils.getJvmMethod("com.sun.management.ThreadMXBean",
                    "setThreadAllocatedMemoryEnabled", boolean.class);

    /**
     * Guest-side bean: it maps guest IDs to ThreadBackend instances and supplies the daemon and
     * live thread counts, while the peak and total-started counts come from the host bean.
     */
    private final ThreadImpl jvcBean = Container.instance().getThreadMXBean();
    /**
     * This is an actual object implementing {@link java.lang.management.ThreadMXBean}
     * on which methods are called.
     */
    private final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    private ThreadBackend getThreadBackend(long guestThreadID) {
        return this.jvcBean.getThreadBackend(guestThreadID);
    }

    private Thread getHostThreadForGuest(long guestThreadID) {
        // Rejecting IDs of zero or below here means every caller, including checkHostThreadIDs and
        // the array variants, throws IllegalArgumentException for such an ID instead of returning
        // -1.
        if (guestThreadID <= 0) {
            throw new IllegalArgumentException();
        }
        final ThreadBackend guestThread = getThreadBackend(guestThreadID);
        // No registered backend yields null; otherwise the result is the backend's local thread.
        if (guestThread != null) {
            return guestThread.getLocalThread();
        }
        return null;
    }


    /**
     * Destructive algorithm of filtering IDs. Removes all the IDs that are not
     * accessible in the current context.
     *
     * @param ids the source array of IDs
     * @return filtered version of the array of IDs passed as an argument which
     * contains only accessible IDs.
     */
    private long[] checkHostThreadIDs(long[] ids) {
        if (ids == null) {
            return null;
        }
        // Compacts in place: for [5, 9, 12] where only 9 resolves, slot 0 becomes 9, count ends at
        // 1 and the result is [9], so the caller's array is overwritten.
        int count = 0;
        for (int i = 0; i < ids.length; i++) {
            long id = ids[i];
            Thread hostThread = getHostThreadForGuest(id);
            if (hostThread != null) {
                ids[count] = id;
                count++;
            }
        }
        // Trims to the kept entries; an empty input or no matches gives an empty array.
        return Arrays.copyOf(ids, count);
    }

    public long[] findMonitorDeadlockedThreads() {
        // The host bean returns null when no threads are deadlocked, and checkHostThreadIDs passes
        // that null straight through.
        long[] threadIDs = this.threadMXBean.findMonitorDeadlockedThreads();
        return checkHostThreadIDs(threadIDs);
    }

    public long[] getAllThreadIds() {
        long[] threadIDs = this.threadMXBean.getAllThreadIds();
        return checkHostThreadIDs(threadIDs);
    }

    public int getDaemonThreadCount() {
        return this.jvcBean.getDaemonThreadCount();
    }

    public int getThreadCount() {
        return this.jvcBean.getThreadCount();
    }

    public int getPeakThreadCount() {
        return this.threadMXBean.getPeakThreadCount();
    }

    /**
     * Returns total CPU time that has been spent by a thread.
     *
     * @param guestThreadID CPU time spent by this guest thread
     * @return CPU time spent by a thread
     */
    public long getThreadCpuTime(long guestThreadID) {
        // CPU time is read for the host thread's own ID, not the guest ID; -1 signals that the
        // guest ID has no host thread.
        Thread hostThread = getHostThreadForGuest(guestThreadID);
        if (hostThread == null) {
            return -1;
        }
        return this.threadMXBean.getThreadCpuTime(hostThread.getId());
    }

    /**
     * Returns total CPU time spent in user mode by a thread.
     *
     * @param guestThreadID time spent by this guest thread
     * @return time spent in user mode by a thread
     */
    public long getThreadUserTime(long guestThreadID) {
        Thread hostThread = getHostThreadForGuest(guestThreadID);
        if (hostThread == null) {
            return -1;
        }
        return this.threadMXBean.getThreadUserTime(hostThread.getId());
    }

    public long getTotalStartedThreadCount() {
        return this.threadMXBean.getTotalStartedThreadCount();
    }

    public boolean isCurrentThreadCpuTimeSupported() {
        return this.threadMXBean.isCurrentThreadCpuTimeSupported();
    }

    public boolean isThreadContentionMonitoringSupported() {
        return this.threadMXBean.isThreadContentionMonitoringSupported();
    }

    public boolean isThreadContentionMonitoringEnabled() {
        return this.threadMXBean.isThreadContentionMonitoringEnabled();
    }

    public boolean isThreadCpuTimeEnabled() {
        return this.threadMXBean.isThreadCpuTimeEnabled();
    }

    public boolean isThreadCpuTimeSupported() {
        return this.threadMXBean.isThreadCpuTimeSupported();
    }

    public void resetPeakThreadCount() {
        this.threadMXBean.resetPeakThreadCount();
    }

    public void setThreadContentionMonitoringEnabled(boolean enable) {
        this.threadMXBean.setThreadContentionMonitoringEnabled(enable);
    }

    public void setThreadCpuTimeEnabled(boolean enable) {
        this.threadMXBean.setThreadCpuTimeEnabled(enable);
    }

    public boolean isObjectMonitorUsageSupported() {
        return this.threadMXBean.isObjectMonitorUsageSupported();
    }

    public boolean isSynchronizerUsageSupported() {
        return this.threadMXBean.isSynchronizerUsageSupported();
    }

    public long[] findDeadlockedThreads() {
        long[] threadIDs = this.threadMXBean.findDeadlockedThreads();
        return checkHostThreadIDs(threadIDs);
    }

    public long getCurrentThreadCpuTime() {
        return this.threadMXBean.getCurrentThreadCpuTime();
    }

    public long getCurrentThreadUserTime() {
        return this.threadMXBean.getCurrentThreadUserTime();
    }

    public ThreadInfoBackend[] getThreadInfo(long[] ids, int maxDepth) {
        // the host is asked for full stacks; the backends get the requested maxDepth
        int hostDepth = maxDepth > 0 ? Integer.MAX_VALUE : maxDepth;
        // A positive maxDepth still reaches ThreadInfoBackend so frames can be cut there, while
        // zero or a negative value is passed unchanged to the host, which throws
        // IllegalArgumentException for negatives.
        ThreadInfoBackend[] infos = newThreadInfoBackends(
                this.threadMXBean.getThreadInfo(ids, hostDepth), maxDepth, false);
        // The result keeps one slot per requested ID, so a length mismatch is reported to the JMX
        // self-test category.
        checkEqualSizes(infos, ids);
        return infos;
    }

    public ThreadInfoBackend[] getThreadInfo(long[] ids, boolean lockedMonitors,
                                             boolean lockedSynchronizers) {
        ThreadInfoBackend[] infos = newThreadInfoBackends(
                this.threadMXBean.getThreadInfo(ids, lockedMonitors, lockedSynchronizers),
                Integer.MAX_VALUE, false);
        checkEqualSizes(infos, ids);
        return infos;
    }

    public ThreadInfoBackend[] dumpAllThreads(boolean lockedMonitors,
                                              boolean lockedSynchronizers) {
        // Compressed mode drops threads without a guest backend, so the dump may be shorter than
        // the host's.
        return newThreadInfoBackends(
                this.threadMXBean.dumpAllThreads(lockedMonitors, lockedSynchronizers),
                Integer.MAX_VALUE, true);
    }

    /**
     * For host infos [A, null, B] where only A maps to a guest backend, compressed gives
     * [backendA] and uncompressed gives [backendA, null, null].
     */
    private ThreadInfoBackend[] newThreadInfoBackends(ThreadInfo[] infos,
                                                      int maxDepth, boolean compressed) {
        ThreadInfoBackend[] backends = new ThreadInfoBackend[infos.length];
        int count = 0;
        for (int i = 0; i < infos.length; i++) {
            ThreadInfo threadInfo = infos[i];
            if (threadInfo == null) {
                continue;
            }
            // The host ThreadInfo's thread ID is looked up directly as a guest ID in the container
            // bean.
            ThreadBackend threadBackend = getThreadBackend(threadInfo.getThreadId());
            //skip threads that have no guest backend
            if (threadBackend != null) {
                ThreadInfoBackend backend = new ThreadInfoBackend(threadInfo, maxDepth);
                if (compressed) {
                    backends[count] = backend;
                    count++;
                } else {
                    // Keeping index i aligns each result with its requested ID; unmapped or null
                    // entries stay null.
                    backends[i] = backend;
                }
            }
        }
        return compressed ? Arrays.copyOf(backends, count) : backends;
    }

    public long[] getThreadUserTime(long[] guestThreadIDs) {
        // One result per input position in order; a null array throws NullPointerException and any
        // ID of zero or below aborts the whole call.
        long[] times = new long[guestThreadIDs.length];
        for (int i = 0; i < guestThreadIDs.length; i++) {
            times[i] = getThreadUserTime(guestThreadIDs[i]);
        }
        return times;
    }

    public long[] getThreadCpuTime(long[] guestThreadIDs) {
        long[] times = new long[guestThreadIDs.length];
        for (int i = 0; i < guestThreadIDs.length; i++) {
            times[i] = getThreadCpuTime(guestThreadIDs[i]);
        }
        return times;
    }

    public long getThreadAllocatedBytes(long guestThreadID) {
        if (GET_THREAD_ALLOCATED_BYTES == null) {
            throw new UnsupportedOperationException();
        }
        // Unknown guest IDs give -1 before the reflective call; the guest ID itself, not the host
        // thread's ID, is what is passed on.
        if (getHostThreadForGuest(guestThreadID) == null) {
            return -1;
        }
        return ReflectionUtils.invokeLong(-1, GET_THREAD_ALLOCATED_BYTES,
                this.threadMXBean, guestThreadID);
    }

    public long[] getThreadAllocatedBytes(long[] guestThreadIDs) {
        long[] bytesAllocated = new long[guestThreadIDs.length];
        for (int i = 0; i < guestThreadIDs.length; i++) {
            bytesAllocated[i] = getThreadAllocatedBytes(guestThreadIDs[i]);
        }
        return bytesAllocated;
    }

    public boolean isThreadAllocatedMemorySupported() {
        return ReflectionUtils.invokeBoolean(false,
                IS_THREAD_ALLOCATED_MEMORY_SUPPORTED,
                this.threadMXBean);
    }

    public boolean isThreadAllocatedMemoryEnabled() {
        return ReflectionUtils.invokeBoolean(false,
                IS_THREAD_ALLOCATED_MEMORY_ENABLED,
                this.threadMXBean);
    }

    public void setThreadAllocatedMemoryEnabled(boolean enable) {
        ReflectionUtils.invoke(SET_THREAD_ALLOCATED_MEMORY_ENABLED,
                this.threadMXBean, enable);
    }

    /**
     * The mismatch is passed to SELF_TEST_CATEGORY.fail rather than thrown here.
     */
    private static void checkEqualSizes(ThreadInfoBackend[] infos, long[] ids) {
        if (ids.length != infos.length) {
            SELF_TEST_CATEGORY.fail("Sizes do not match; " + ids.length + " != " + infos.length);
        }
    }

    //Dependent methods
    private final static BuiltInSelfTest SELF_TEST_CATEGORY = BuiltInSelfTest.JMX;
    private static final String THREAD_MX_BEAN_IMPL_CLASS_STR =
            "com/ibm/lang/management/ThreadMXBeanImpl";
    private static final String THREAD_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9 =
            "com/ibm/java/lang/management/internal/ThreadMXBeanImpl";
    /**
     * Each handle is built from a JVM method descriptor and two candidate implementation class
     * names, under the JMX self-test category declared just above.
     */
    private static final MethodAccess<long[]> GET_NATIVE_THREAD_IDS =
            MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
                    "getNativeThreadIds([J)[J",
                    THREAD_MX_BEAN_IMPL_CLASS_STR,
                    THREAD_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess<Long> GET_NATIVE_THREAD_ID =
            MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
                    "getNativeThreadId(J)J",
                    THREAD_MX_BEAN_IMPL_CLASS_STR,
                    THREAD_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess<LockInfo[]> GET_LOCKED_SYNCHRONIZERS =
            MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
                    "getLockedSynchronizers(J)[Ljava/lang/management/LockInfo;",
                    THREAD_MX_BEAN_IMPL_CLASS_STR,
                    THREAD_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9
            );

    private static final MethodAccess<MonitorInfo[]> GET_LOCKED_MONITORS =
            MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
                    "getLockedMonitors(J)[Ljava/lang/management/MonitorInfo;",
                    THREAD_MX_BEAN_IMPL_CLASS_STR,
                    THREAD_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);


    //Dependent maintenance API
    public long[] getNativeThreadIds(long[] guestThreadIDs) {
        // Guest IDs are passed to the host implementation unchanged, with no filtering through the
        // guest backends.
        return GET_NATIVE_THREAD_IDS.invoke(this.threadMXBean, guestThreadIDs);
    }

    public long getNativeThreadID(long guestThreadID) {
        return GET_NATIVE_THREAD_ID.invokeLong(this.threadMXBean, guestThreadID);
    }

    public LockInfoBackend[] getLockedSynchronizers(long guestThreadID,
                                                    ThreadInfoBackend threadInfo) {
        // The raw host LockInfo array is wrapped per entry by LockInfoBackend, tied to the given
        // threadInfo.
        return LockInfoBackend.getBackends(threadInfo,
                GET_LOCKED_SYNCHRONIZERS.invoke(this.threadMXBean, guestThreadID));
    }

    public MonitorInfoBackend[] getLockedMonitors(long guestThreadID,
                                                  ThreadInfoBackend threadInfo) {
        return MonitorInfoBackend.getBackends(threadInfo,
                GET_LOCKED_MONITORS.invoke(this.threadMXBean, guestThreadID));
    }

}
