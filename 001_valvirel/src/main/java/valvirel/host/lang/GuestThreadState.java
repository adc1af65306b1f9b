package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import valvirel.host.HostThread;
import valvirel.host.jvc.ContainerReference;

/**
 * Holds the {@link ThreadBackend} a host Thread is currently running, together
 * with a weak list of the thread's ThreadBackends in other containers.
 */
@Inaccessible
public final class GuestThreadState {

    /**
     * Only threads that are not HostThreads are kept here. Keys are weak, so an entry goes once
     * its thread is collected. The map is not thread-safe, so every access locks on it.
     */
    private static final WeakHashMap<Thread, GuestThreadState> THREAD_MAP =
            new WeakHashMap<Thread, GuestThreadState>();
    /**
     * These flags are passed to the list walks. When true, stale entries are unlinked and a found
     * entry moves to the front. When false, entries are only cleared and no links change.
     */
    private static final boolean CALLED_FROM_CURRENT_THREAD = true;
    private static final boolean CALLED_FROM_OTHER_THREAD = false;

    // thread backend the host thread is currently running
    private ThreadBackend runningThreadBackend;
    // head of the weak list of ThreadBackends of other containers
    private StateReference cacheOfOtherThreadBackends;
    private Thread hostThread;
    // host thread of a map-held state, kept weak so the map entry can go
    private WeakReference<Thread> weakHostThread;

    /**
     * Creates a new instance of GuestThreadState for the host thread.
     *
     * @param threadBackend the ThreadBackend we are to attach to the thread, or null
     */
    public GuestThreadState(Thread hostThread, ThreadBackend threadBackend) {
        this.hostThread = hostThread;
        this.runningThreadBackend = threadBackend;
    }

    /**
     * Returns the host thread to which the thread state belongs
     *
     * @return the host thread of this state
     */
    public Thread getThread() {
        if (hostThread != null) return hostThread;
        return weakHostThread == null ? null : weakHostThread.get();
    }

    /**
     * Returns the GuestThreadState for the currently running thread.
     *
     * @return the GuestThreadState for the currently running thread
     */
    public static GuestThreadState currentThreadState() {
        // A HostThread carries its state in a field and skips the locked map. Any other thread
        // gets a state created on first use, so this never returns null.
        final Thread threadBackend = Thread.currentThread();
        if (threadBackend instanceof HostThread) return ((HostThread) threadBackend).GUEST_THREAD_STATE;
        return currentThreadStateFromThreadMap(threadBackend);
    }

    /**
     * Returns the running ThreadBackend of the currently running thread.
     */
    public static ThreadBackend currentThreadBackend() {
        // This may be null, because map-created states start without a running backend and detach
        // clears it.
        return currentThreadState().runningThreadBackend;
    }

    /**
     * Returns the GuestThreadState for a given thread
     *
     * @return the GuestThreadState for a given thread, or null if it has none
     */
    public static GuestThreadState getThreadState(Thread hostThread) {
        // quick access through the host thread itself
        if (hostThread instanceof HostThread) return ((HostThread) hostThread).GUEST_THREAD_STATE;
        // slow access through the thread map
        return getThreadStateFromThreadMap(hostThread);
    }

    /**
     * Returns the ThreadBackend for the given host Thread.
     *
     * @param hostThread the Thread which associated GuestThreadState we want
     * @param containerReference the ContainerReference which attached
     *     ThreadBackend we want
     * @return null or the attached ThreadBackend
     */
    public static ThreadBackend getThreadBackend(Thread hostThread,
                                                 ContainerReference containerReference) {
        // A cleared container cannot own a backend, so the thread state is not looked up.
        if (containerReference.dereference() == null) return null; // container already cleared
        final GuestThreadState guestThreadState = getThreadState(hostThread);
        // Unlike currentThreadState, getThreadState never creates a state, so a thread that has
        // none yields null here.
        return guestThreadState == null ? null : guestThreadState.getThreadBackend(containerReference);
    }

    /**
     * Sets the given ThreadBackend as the running ThreadBackend of the current thread.
     *
     * @param threadBackend the ThreadBackend we are to attach to the thread
     * @return the GuestThreadState associated to the thread
     */
    public static GuestThreadState attachToCurrentThreadState(ThreadBackend threadBackend) {
        // For a thread not yet in the map, this registers a fresh state first.
        final GuestThreadState guestThreadState = currentThreadState();
        guestThreadState.runningThreadBackend = threadBackend;
        return guestThreadState;
    }

    /**
     * Clears the running ThreadBackend of the current thread.
     *
     * @param threadBackend the ThreadBackend we have to detach from our associated thread
     */
    public static void detachFromCurrentThreadState(ThreadBackend threadBackend) {
        // The argument is not compared; whatever backend is running is cleared.
        currentThreadState().runningThreadBackend = null;
    }

    /**
     * Returns this thread's ThreadBackend attached for the given container.
     *
     * @param containerReference the ContainerReference which attached
     *     ThreadBackend we want
     * @return null or the attached ThreadBackend
     */
    public ThreadBackend getThreadBackend(ContainerReference containerReference) {
        return containerReference.dereference() == null
                ? null : getThreadBackendFromStateList(containerReference, CALLED_FROM_OTHER_THREAD);
    }

    /**
     * Removes the given ThreadBackend from the list of other ThreadBackends.
     */
    public void detachThreadBackend(ThreadBackend threadBackend) {
        // This path leaves the running backend untouched and only clears entries; the list links
        // stay as they are.
        detachThreadBackend(threadBackend, CALLED_FROM_OTHER_THREAD);
    }

    /**
     * Returns the ThreadBackend currently running on this thread.
     */
    public final ThreadBackend getRunningThreadBackend() {
        return runningThreadBackend;
    }

    /**
     * Detaches the given ThreadBackend. When called from the current thread it is also
     * cleared as running ThreadBackend and cleared entries are unlinked from the list.
     */
    private void detachThreadBackend(ThreadBackend threadBackend, boolean calledFromCurrentThread) {
        // Matching is by identity and stops at the first entry for the backend. Entries whose
        // backend was collected are cleared on the way. On the current-thread path they are also
        // unlinked, so previousStateReference only moves past live entries.
        if (threadBackend == null) return; // nothing to detach
        if (calledFromCurrentThread && runningThreadBackend == threadBackend) runningThreadBackend = null;
        StateReference myStateReference = cacheOfOtherThreadBackends;
        if (myStateReference == null) return;
        StateReference previousStateReference = null;
        Object result = myStateReference.get();
        while (result != threadBackend) {
            if (result == null) {
                if (calledFromCurrentThread)
                    myStateReference = clearStateAndGetNextForCurrentThread(previousStateReference, myStateReference);
                else {
                    myStateReference.clear();
                    myStateReference = myStateReference.next;
                }
            } else {
                previousStateReference = myStateReference;
                myStateReference = myStateReference.next;
            }
            // The end of the list was reached without a match, so there is nothing else to detach.
            if (myStateReference == null) return;
            result = myStateReference.get();
        }
        if (calledFromCurrentThread)
            clearStateAndGetNextForCurrentThread(previousStateReference, myStateReference);
        else myStateReference.clear();
    }

    /**
     * Called by currentThreadState for threads that are not HostThreads.
     */
    private static GuestThreadState currentThreadStateFromThreadMap(Thread hostThread) {
        // The lookup and the put run under one lock, so a thread never ends up with two states.
        synchronized (THREAD_MAP) {
            GuestThreadState guestThreadState = THREAD_MAP.get(hostThread);
            if (guestThreadState != null) return guestThreadState;
            // create and register a state for a thread not yet known
            guestThreadState = new GuestThreadState(null, null);
            guestThreadState.weakHostThread = new WeakReference<Thread>(hostThread);
            // weak keys let the entry go once the thread is collected
            THREAD_MAP.put(hostThread, guestThreadState);
            return guestThreadState;
        }
    }

    private static GuestThreadState getThreadStateFromThreadMap(Thread hostThread) {
        synchronized (THREAD_MAP) {
            // null for threads without a registered state
            return THREAD_MAP.get(hostThread);
        }
    }

    /**
     * Called by getThreadBackend
     */
    private ThreadBackend getThreadBackendFromStateList(ContainerReference containerReference, boolean calledFromCurrentThread) {
        // Entries are matched by ContainerReference identity. A cleared entry has a null
        // containerReference and never matches. A matching entry whose backend was collected but
        // not yet cleared returns null.
        StateReference myStateReference = cacheOfOtherThreadBackends;
        StateReference previousStateReference = null;
        while (myStateReference != null) {
            if (myStateReference.containerReference == containerReference) {
                if (previousStateReference == null) return (ThreadBackend)myStateReference.get();
                if (calledFromCurrentThread) {
                    // The found entry moves to the front on the owning thread, so the next lookup
                    // for this container finds it at the head.
                    previousStateReference.next = myStateReference.next;
                    myStateReference.next = cacheOfOtherThreadBackends;
                    cacheOfOtherThreadBackends = myStateReference;
                }
                return (ThreadBackend)myStateReference.get();
            }
            // previousStateReference stays put when a stale entry is removed, since the entry
            // before the next one is unchanged.
            if (myStateReference.get() == null) {
                if (calledFromCurrentThread) myStateReference = clearStateAndGetNextForCurrentThread(previousStateReference, myStateReference);
                else {
                    myStateReference.clear();
                    myStateReference = myStateReference.next;
                }
            } else {
                previousStateReference = myStateReference;
                myStateReference = myStateReference.next;
            }
        }
        return null;
    }

    /**
     * Pushes a new state reference for the given ThreadBackend onto the list.
     */
    private StateReference attachThreadBackend(ThreadBackend threadBackend) {
        // New entries go to the head. The backend and its container reference must be non-null, or
        // a NullPointerException is thrown.
        final StateReference newStateReference = new StateReference(cacheOfOtherThreadBackends, threadBackend, threadBackend.getContainerReference());
        return cacheOfOtherThreadBackends = newStateReference;
    }

    /**
     * Called by getThreadBackendFromStateList and detachThreadBackend from the current thread.
     */
    private StateReference clearStateAndGetNextForCurrentThread(StateReference previousStateReference, StateReference myStateReference) {
        // A null previousStateReference means the entry is the head. Returning the next entry lets
        // callers continue the walk without advancing previousStateReference.
        final StateReference nextStateReference = myStateReference.next;
        if (previousStateReference == null) cacheOfOtherThreadBackends = nextStateReference;
        else previousStateReference.next = nextStateReference;
        myStateReference.clear();
        return nextStateReference;
    }

    // weak list entry referring to a ThreadBackend of another container
    final static class StateReference extends WeakReference {

        // next entry of the list
        StateReference next;
        // container of the referenced ThreadBackend; null once cleared
        ContainerReference containerReference;

        StateReference(StateReference next,
                              ThreadBackend threadBackend,
                              ContainerReference containerReference) {
            // Java requires the super call first, so the null checks follow it. A null
            // containerReference is reserved to mark a cleared entry.
            super(threadBackend);
            if (threadBackend == null) throw new NullPointerException();
            if (containerReference == null) throw new NullPointerException();
            this.next = next;
            this.containerReference = containerReference;
        }

        /**
         * The garbage collector clears the referent without calling this method. Entries found
         * with a null get() therefore still hold their containerReference, and the walks call
         * clear() on them. Repeated calls do nothing.
         */
        @Override
        public void clear() {
            // clears if not already cleared
            if (containerReference != null) {
                containerReference = null;
                super.clear();
            }
        }
    }
}
