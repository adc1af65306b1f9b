package valvirel.host;

import sylara.unsafe.Inaccessible;

import valvirel.host.jvc.ContainerReference;
import valvirel.host.jvc.ContainerThreadGroup;
import valvirel.host.lang.GuestThreadState;
import valvirel.host.lang.ThreadBackend;

// Scales the host priorities of a container's guest threads relative to the highest guest priority in use.
// If the highest guest priority is demoted, all guest threads in all subgroups are rescaled.
@Inaccessible
public class ThreadPriority {

	/**
	 * Read once at class load. When true, every public priority method returns without touching
	 * host priorities.
	 */
	public static final boolean PRIORITY_DISABLED = Boolean.getBoolean("com.obnonex.disable.thread.priority");
	
	private int maxContainerPriority = 10;
	private float maxContainerPriorityMultiplier = 1f;
	private int highestThreadPriority = 1;
	private float highestThreadPriorityMultiplier = 1f;
	private ContainerReference containerReference;
	
	public ThreadPriority(ContainerReference containerReference) {
		this.containerReference = containerReference;
	}
	
	public synchronized void unsetGuestThreadPriority(ThreadBackend threadBackend) {
		if (PRIORITY_DISABLED) { // option to always disable thread priority
			return;
		}
		
		// If the highest priority of the running threads of current container doesn't demote, don't bother
		if (threadBackend.getGuestPriority() < highestThreadPriority) {
			return;
		}
		
		if (threadBackend.getContainerReference().dereference() != null) {
			int newPriority = scanForHighestThreadPriority(threadBackend.getContainerReference().dereference().getThreadGroup(),
					0, threadBackend.getLocalThread());
			if (newPriority < highestThreadPriority) {
				// demote priority
				highestThreadPriority = newPriority;
				// For example, the highest dropping from 8 to 4 gives a multiplier of 2.5, so
				// guest priority 2 becomes host priority 5.
				highestThreadPriorityMultiplier = 10.0F/newPriority;
				setScaledThreadPriorityRecursive(this, threadBackend.getContainerReference().dereference().getThreadGroup(), threadBackend.getLocalThread());
			}
		}
	}
	
	private void enforceMaxContainerPriority(ContainerThreadGroup group) {
		if (PRIORITY_DISABLED) { // option to always disable thread priority
			return;
		}
		if (group != null) { 
			setScaledThreadPriorityRecursive(this, group, null);
		}
	}
	
	
	public synchronized void setGuestThreadPriority(ThreadBackend threadBackend, int priority) {
		if (PRIORITY_DISABLED) {
			return; // option to always disable thread priority
		}
		
		// A priority not above the current highest only rescales this thread, and the multiplier
		// stays the same.
		if (priority <= highestThreadPriority) {
			setScaledThreadPriority(threadBackend.getLocalThread(), priority); // priority will only ever be as high as maxContainerPriority
			return;
		}
		
		highestThreadPriority = priority;
		// For example, a new highest guest priority of 5 gives a multiplier of 10/5 = 2.0. Every
		// guest thread is then rescaled, so the highest one lands on 10.
		highestThreadPriorityMultiplier = (Thread.MAX_PRIORITY+0f)/priority;
		// Will set thread priority for all threads
		enforceMaxContainerPriority(threadBackend.getContainerReference().dereference().getThreadGroup());
	}
	
	public int getContainerPriority() {
		return this.maxContainerPriority;
	}
	
	private int scanForHighestThreadPriority(ThreadGroup group, int highestPriority, Thread skipThread) {
		// activeCount is only an estimate, so twice as many slots are allocated. Unused slots stay
		// null and fail the instanceof check.
		int excess = group.activeCount() * 2;
		Thread[] array = new Thread[excess];
		group.enumerate(array, false);
		for (Thread t : array) {
			//TODO Thread.currentThread will not be equal to each of these threads so could we possibly add the current thread into the array?
			if (t != skipThread && t instanceof HostThread) { // only host threads
				ThreadBackend runningThreadBackend = GuestThreadState.getThreadBackend(t, this.containerReference);
				if (runningThreadBackend != null && runningThreadBackend.getContainerReference() == this.containerReference) {  // if runningThread is from the same container
					//TODO There is a race condition here where skipThread may not be the same as the calling thread.
					int priority = runningThreadBackend.getGuestPriority();
					// Once the current highest priority is found, no lower priority can change the
					// result.
					if (priority == highestThreadPriority) {
						return priority; //we don't care about any others
					}
					else if (priority > highestPriority) {
						highestPriority = priority;
					}
				}
			}
		}
		int nGroups = group.activeGroupCount();
		if (nGroups > 0) {
			ThreadGroup[] groupsArray = new ThreadGroup[2*nGroups];
			int n = group.enumerate(groupsArray, false);
			for (int i=0; i<n; i++) {
				highestPriority = scanForHighestThreadPriority(groupsArray[i], highestPriority, skipThread);
			}
		}
		return highestPriority;
	}
	
	// Sets the thread to an appropriate priority (capped at max container priority) 
	private void setScaledThreadPriority(Thread thread, int guestPriority) {
		// With a multiplier of 2.5, guest priority 3 gives round(7.5) = 8. Both steps are capped
		// at 10, and the second step uses the container multiplier, which is 1 by default.
		int scaledPriority = Math.round(guestPriority*highestThreadPriorityMultiplier);
		if (scaledPriority > 10) {
			scaledPriority = 10;
		}
		scaledPriority = Math.round(scaledPriority*maxContainerPriorityMultiplier);
		if (scaledPriority > 10) {
			scaledPriority = 10;
		}
		thread.setPriority(scaledPriority);
	}
	
	private static void setScaledThreadPriorityRecursive(ThreadPriority threadPriority, ThreadGroup group, Thread skipThread) {
		int excess = group.activeCount() * 2;
		Thread[] array = new Thread[excess];
		group.enumerate(array, false);
		for (Thread t : array) {
			if (t != skipThread) {
				ThreadBackend threadBackend = GuestThreadState.getThreadBackend(t, threadPriority.containerReference);
				if (threadBackend != null) {
					// A failing thread is skipped so that the remaining threads are still
					// rescaled.
					try {
						threadPriority.setScaledThreadPriority(t, threadBackend.getGuestPriority());
					}
					catch (Exception e) {
						// ignore threads whose priority cannot be set
					}
				}
			}
		}
		int nGroups = group.activeGroupCount();
		if (nGroups>0) {
			ThreadGroup[] groupsArray = new ThreadGroup[2*nGroups];
			int n = group.enumerate(groupsArray, false);
			for (int i=0; i<n; i++) {
				setScaledThreadPriorityRecursive(threadPriority, groupsArray[i], skipThread);
			}
		}
	}
	
	
}
