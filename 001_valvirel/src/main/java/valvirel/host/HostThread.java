/*
 * Host thread that runs one guest thread's backend inside a container thread group. newInstance
 * creates it while holding the group's monitor and hands an Interrupt to ThrowableUtils instead
 * when the group is shutting down. run executes the backend at most once, only on this thread
 * itself and only while its container is alive; in every case its finally block removes the thread
 * from the container if that container is still alive. ThreadState is read and written through
 * accessors that, in reflection self-test mode, fail unless called from this same thread. Guest
 * thread names are wrapped as "ContainerThread[name]" and can be unwrapped again.
 */
package valvirel.host;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;
import sylara.unsafe.Interrupt;

import valvirel.core.cache.ThreadState;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ThrowableUtils;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.jvc.ContainerThreadGroup;
import valvirel.host.lang.GuestThreadState;
import valvirel.host.lang.ThreadBackend;

@Inaccessible
public final class HostThread extends Thread {
	private static final boolean TEST_THREAD_STATE = BuiltInSelfTest.REFLECTION.isEnabled();
	
	public static HostThread newInstance(ContainerThreadGroup tg, ThreadBackend hostThread) {
		if (tg == null) {
			VMLog.__assert(false, "shouldn't happen, tg="+tg);
		}
		// The shutdown check and the construction both run while holding tg's monitor.
		synchronized (tg) {
			if (tg.isShuttingDown()) {
				ThrowableUtils.rethrowAsUncheckedException(new Interrupt());
			}
			return new HostThread(tg, hostThread);
		}	
	}
	private final static String HOST_THREAD_NAME_PREFIX = "ContainerThread[";
	private final static String HOST_THREAD_NAME_SUFFIX = "]";
	public final GuestThreadState GUEST_THREAD_STATE;
	
	/**
	 * Touched only through getThreadState and setThreadState, which check the caller in self-test
	 * mode.
	 */
	private ThreadState threadState;
	private ContainerReference containerReference;
	private int attachedToContainerID;
	/**
	 * Set when run starts, so a second call to run is rejected.
	 */
	private boolean running;
	
	/**
	 * Example: group name "pool-3" and backend hash 255 give the initial name
	 * "ContainerThread-3@ff", since the substring keeps the last '-'. The priority is then raised
	 * to the maximum.
	 */
	private HostThread(ContainerThreadGroup tg, ThreadBackend hostThread) {
		super(
				/* group */ tg.checkCreateHostThread(),
				/* target */ null,
				/* name */ 
				"ContainerThread" + 
				tg.getName().substring(tg.getName().lastIndexOf("-")) +
				"@" + Integer.toHexString(hostThread.hashCode())
		);
		this.GUEST_THREAD_STATE = new GuestThreadState(this, hostThread);		
		this.containerReference = tg.getContainerReference();
		super.setPriority(Thread.MAX_PRIORITY);
	}
	
	public ThreadState getThreadState() {
		if (TEST_THREAD_STATE) {
			// Paranoia check that we all have caller access.
			assertCurrentThread();
		}
		return threadState;
	}

	public void setThreadState(final ThreadState threadState) {
		if (TEST_THREAD_STATE) {
			// Paranoia check that we all have caller access.
			assertCurrentThread();
		}		
		this.threadState = threadState;
	}
	
	/**
	 * Reports a self-test failure when called from any thread other than this one.
	 */
	private void assertCurrentThread() {
		if (!TEST_THREAD_STATE || Thread.currentThread() != this) {
			BuiltInSelfTest.REFLECTION.fail("Invalid caller for this method");
		}
	}
	
	/**
	 * Example: "worker" becomes "ContainerThread[worker]", which
	 * getGuestThreadNameFromHostThreadName turns back into "worker".
	 */
	public void setGuestThreadName(final String name) {
		super.setName(HOST_THREAD_NAME_PREFIX + name + HOST_THREAD_NAME_SUFFIX);
	}
	
	public static String getGuestThreadNameFromHostThreadName(String name) {
		// Null names, and names lacking either the prefix or the suffix, are returned unchanged.
		if (name != null &&
				name.startsWith(HOST_THREAD_NAME_PREFIX) &&
				name.endsWith(HOST_THREAD_NAME_SUFFIX)) {
			name = name.substring(HOST_THREAD_NAME_PREFIX.length(),
					name.length() - HOST_THREAD_NAME_SUFFIX.length());
		}
		return name;
	}
		
	@Override
	public void run() {
		try {
			// Rejects run being invoked from another thread or for a second time.
			if (Thread.currentThread() != this || running) {
				VMLog.__assert(false, "HostThread.run() has been called by non-JVM code");
				return;
			}
		
			this.running = true;
			// A missing or dead container ends the thread without running the backend; the finally
			// block still runs.
			if (this.containerReference.dereference() == null ||
					this.containerReference.dereference().containerIsDead()) {
				return;
			}
			
			try {
				// Lets the compiler accept the Interrupt handler below
				if (false) {
					throw (Interrupt) null;
				}
				this.GUEST_THREAD_STATE.getRunningThreadBackend().run();
			} catch (final Interrupt e) {
				// Interrupted threads end silently
			} catch (final Throwable t) {
				VMLog.error(t);
			}
		} finally {			
			// Cleanup failures are logged here so no exception escapes run.
			try {
				if (this.containerReference.dereference() != null &&
						!this.containerReference.dereference().containerIsDead()) { 
					this.containerReference.dereference().removeActiveThread(this.getId(), 0);
				}
			} catch(final Throwable t) {
				VMLog.error(
						"HostThread unexpectedly failed in finally block that should not fail");
				VMLog.error(t);
			}
		}
	}
	
	public void setContainerId(int attachedToContainerID) {
		this.attachedToContainerID = attachedToContainerID;
	}
	
	public int getContainerId() {
		return this.attachedToContainerID;
	}
	
	@Override
	public String toString() {
		// Prefixes Thread's own description with "Host", for example "HostThread[...]".
		return "Host" + super.toString();
	}
}
