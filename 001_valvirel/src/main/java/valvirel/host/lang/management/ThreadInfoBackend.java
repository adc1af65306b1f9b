/*
 * Holds one host ThreadInfo plus a depth limit and answers guest queries from it. Lock and monitor
 * info are turned into LockInfoBackend and MonitorInfoBackend objects, each given this instance.
 * The guest stack trace is decoded, trimmed once and cached, while getStackTraceForHost returns
 * the raw host trace.
 */
package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.ThreadInfo;
import java.util.Arrays;

import valvirel.host.HostThread;
import valvirel.host.lang.ThrowableBackend;
import valvirel.host.zones.NSLRManager;

/**
 * Wraps a host <tt>ThreadInfo</tt> and translates thread names, lock names and stack traces for the guest.
 */
@Inaccessible
public final class ThreadInfoBackend
{
	// JVMTI thread state flags
	private static final int JVMTI_THREAD_STATE_ALIVE = 0x0001;

	private static final int JVMTI_THREAD_STATE_TERMINATED = 0x0002;

	private static final int JVMTI_THREAD_STATE_RUNNABLE = 0x0004;

	private static final int JVMTI_THREAD_STATE_BLOCKED_ON_MONITOR_ENTER = 0x0400;

	// This flag is set when thread is waiting without timeout
	private static final int JVMTI_THREAD_STATE_WAITING_INDEFINITELY = 0x0010;

	// This flag is set when thread is waiting with timeout
	private static final int JVMTI_THREAD_STATE_WAITING_WITH_TIMEOUT = 0x0020;

	// JMM thread state flags
	private static final int JMM_THREAD_STATE_FLAG_MASK = 0xFFF00000;

	/**
	 * The mask covers the top twelve bits; the SUSPENDED and NATIVE flags sit inside it, clear of
	 * the low JVMTI bits.
	 */
	private static final int JMM_THREAD_STATE_FLAG_SUSPENDED = 0x00100000;

	private static final int JMM_THREAD_STATE_FLAG_NATIVE = 0x00400000;

	private final ThreadInfo hostInfo;

	private final int maxDepth;

	/**
	 * Null until the first getStackTraceForGuest call, then reused by every later call.
	 */
	private StackTraceElement[] stackTraceForGuest;

	/**
	 * A negative maxDepth means no trimming, as the check in getStackTraceForGuest shows.
	 */
	ThreadInfoBackend(ThreadInfo hostInfo, int maxDepth)
	{
		// Rejecting null here lets every other method dereference hostInfo without checks.
		if (hostInfo == null)
			throw new NullPointerException();

		this.hostInfo = hostInfo;
		this.maxDepth = maxDepth;
	}

	final StackTraceElement[] getStackTraceForHost()
	{
		return hostInfo.getStackTrace();
	}

	public long getThreadId()
	{
		return hostInfo.getThreadId();
	}

	public String getThreadName()
	{
		return HostThread.getGuestThreadNameFromHostThreadName(hostInfo.getThreadName());
	}

	public String getThreadState()
	{
		// A null state gives null rather than the text of an enum constant.
		Thread.State threadState = hostInfo.getThreadState();
		if (threadState != null)
			return threadState.toString();
		else
			return null;
	}

	public boolean isSuspended()
	{
		return hostInfo.isSuspended();
	}

	public boolean isInNative()
	{
		return hostInfo.isInNative();
	}

	public long getBlockedTime()
	{
		return hostInfo.getBlockedTime();
	}

	public long getBlockedCount()
	{
		return hostInfo.getBlockedCount();
	}

	public long getWaitedTime()
	{
		return hostInfo.getWaitedTime();
	}

	public long getWaitedCount()
	{
		return hostInfo.getWaitedCount();
	}

	public LockInfoBackend getLockInfo()
	{
		return LockInfoBackend.getBackend(this, hostInfo.getLockInfo());
	}

	public String getLockName()
	{
		return NSLRManager.decodeName(hostInfo.getLockName());
	}

	public long getLockOwnerId()
	{
		return hostInfo.getLockOwnerId();
	}

	public String getLockOwnerName()
	{
		String lockOwnerName = hostInfo.getLockOwnerName();
		// Checked first so a thread that is not blocked gives null instead of reaching the name
		// translation.
		if (lockOwnerName == null)
			return null;
		else
			return HostThread.getGuestThreadNameFromHostThreadName(lockOwnerName);
	}

	public StackTraceElement[] getStackTraceForGuest()
	{
		if (stackTraceForGuest != null)
			return stackTraceForGuest;

		StackTraceElement[] stackTrace = hostInfo.getStackTrace();
		// An empty trace skips decoding. Otherwise the decoder works on a clone, not on the array
		// taken from the host ThreadInfo.
		if (stackTrace.length > 0) {
			StackTraceElement[] elements = stackTrace.clone();
			stackTrace = ThrowableBackend.getBackend().decodeStackTraceForGuest(elements);
		}

		// Trimming follows decoding. With maxDepth 3 and a 10-frame decoded trace, the first 3
		// frames are kept; with maxDepth -1, or with maxDepth 12 and 10 frames, the trace is kept
		// whole.
		if (maxDepth >= 0 && maxDepth < stackTrace.length)
			stackTrace = Arrays.copyOf(stackTrace, maxDepth);

		// Cached even when empty, since the array is never null at this point.
		stackTraceForGuest = stackTrace;
		return stackTrace;
	}

	public MonitorInfoBackend[] getLockedMonitors()
	{
		return MonitorInfoBackend.getBackends(this, hostInfo.getLockedMonitors());
	}

	public LockInfoBackend[] getLockedSynchronizers()
	{
		return LockInfoBackend.getBackends(this, hostInfo.getLockedSynchronizers());
	}
}
