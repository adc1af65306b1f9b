/*
 * Binds one guest thread, seen through ThreadProxy, to a host Thread and the container that owns
 * it. attachToPrime creates a new host thread in the container's thread group that runs this
 * backend. attachToCurrentThread instead adopts the calling thread through GuestThreadState. For a
 * created thread, start registers it in the active count, applies its priority and launches it.
 * run then calls the guest's run and, on exit, undoes the priority and detaches. The remaining
 * methods forward to the host thread. daemon, suspend, resume and priority changes only take
 * effect for guest-started threads, and stop throws for the others.
 */
package valvirel.host.lang;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;
import sylara.unsafe.Interrupt;

import java.lang.reflect.Method;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.utils.MethodAccess;
import valvirel.host.HostThread;
import valvirel.host.jvc.Container;
import valvirel.host.jvc.ContainerReference;

import sun.nio.ch.Interruptible;

@Inaccessible
public final class ThreadBackend implements Runnable {

    /**
     * Depending on the host, blockedOn may be static or an instance method; IS_BLOCKED_ON_STATIC
     * picks the receiver in blockedOn below.
     */
    private static final MethodAccess BLOCKED_ON = new MethodAccess<Object>(BuiltInSelfTest.THREADING,
            "java/lang/Thread.blockedOn(Lsun/nio/ch/Interruptible;)V");

    private static final boolean IS_BLOCKED_ON_STATIC = BLOCKED_ON.isStatic();

    private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();
    
    private static final LogCategory LOG_CATEGORY = LogCategory.THREAD_BACKEND;

    /**
     * True only for backends made by attachToPrime; it gates stop, setDaemon, suspend, resume and
     * priority enforcement.
     */
    private boolean isThreadStartedByGuest;

    /**
     * Set to null on detach, which also turns later detach calls into no-ops.
     */
    private ThreadProxy guestThreadHandler;

    /**
     * Stays 1 for attached threads; only attachToPrime and setGuestPriority change it.
     */
    private int guestPriority = 1;

    private Thread localThread;

    /**
     * Set when run catches an Interrupt, since that exception is not rethrown.
     */
    private boolean vmInterrupted;

    private ContainerReference containerReference;

    /**
     * Looked up on the first non-ThreadDeath stop, then cached and shared by all backends.
     */
    private static Method NATIVE_STOP_METHOD;

    /**
     * Creates a new backend for a thread that is already running (i.e. the prime
     * thread of the Container).
     *
     * @param guestThreadProxy  guest thread running in the Container
     * @return backend object
     */
    public static ThreadBackend attachToPrime(ThreadProxy guestThreadProxy, int prio, ContainerReference containerReference) {
        ThreadBackend backend = new ThreadBackend();

        // Thread was started by guest
        backend.isThreadStartedByGuest = true;
        backend.guestThreadHandler = guestThreadProxy;
        backend.guestPriority = prio;
        backend.containerReference = containerReference;
        if (backend.containerReference == null) {
            VMLog.__assert(false, "should not happen containerReference == null, o=" + guestThreadProxy.getClass() + ", cl=" + guestThreadProxy.getClass().getClassLoader());
        }
        // grab thread from the right thread group
        backend.localThread = HostThread.newInstance(backend.containerReference.dereference().getThreadGroup(), backend);

        // Logging is skipped outside debug builds.
        if (DEBUG_BUILD) {
            VMLog.debug(LOG_CATEGORY, "Attached running ThreadBackend to new " + backend.localThread);
        }
        // backend ready to run
        return backend;
    }

    /**
     * Attaches current guest thread to running host thread.
     *
     * @param guestThreadProxy  guest thread proxy
     * @return backend object
     */
    public static ThreadBackend attachToCurrentThread(ThreadProxy guestThreadProxy, ContainerReference containerReference) {
        // An Interrupt reaches the caller; any other failure is logged as an assertion and null is
        // returned.
        try {
            if (containerReference == null) {
                VMLog.__assert(false, "should not happen containerReference == null, primeThread=" + guestThreadProxy.getClass() + ", cl=" + guestThreadProxy.getClass().getClassLoader());
            }
            ThreadBackend backend = new ThreadBackend();

            // Thread wasn't started by guest
            backend.isThreadStartedByGuest = false;
            backend.guestThreadHandler = guestThreadProxy;
            backend.containerReference = containerReference;
            Container con = backend.containerReference.dereference();
            // Refuses the attach when the container is gone, or when it is shutting down and the
            // jnimode flag is off.
            if (con == null || (!Flag.getBoolean("com.obnonex.jnimode") && con.shuttingDown())) {
                throw new Interrupt();
            }

            // No new thread is made; the host thread comes from the state registered for the
            // current thread.
            backend.localThread = GuestThreadState.attachToCurrentThreadState(backend).getThread();

            if (DEBUG_BUILD) {
                VMLog.debug(LOG_CATEGORY, "Attached ThreadBackend to current " + backend.localThread);
            }

            return backend;
        } catch (Interrupt e) {
            throw e;
        } catch (Throwable e) {
            VMLog.__assert(false, e);
        }
        return null;

    }

    /**
     * Detach current thread from host.
     */
    public void detachCurrentGuestThreadFromHost() {
        // Already detached, so the finally block in run and direct callers can both call this.
        if (guestThreadHandler == null) {
            return;
        }
        Thread currentThread = Thread.currentThread();
        // Only the backend's own thread may detach it; any other caller returns without change.
        if (localThread != currentThread) {
            if (DEBUG_BUILD) {
                VMLog.__assert(false, "detachCurrentGuestThreadFromHost called on non-current-thread");
            }
            return;
        }

        // Cleared before the state is released, so currentGuestThread sees null from here on.
        guestThreadHandler = null;

        GuestThreadState.detachFromCurrentThreadState(this);

        if (DEBUG_BUILD) {
            VMLog.debug(LOG_CATEGORY, "Detached running ThreadBackend from " + Thread.currentThread());
        }
    }


    private ThreadBackend() {
    }

    @Override
    public void run() {
        try {
            // Runs the guest code only when this backend is the one registered for the executing
            // thread.
            if (GuestThreadState.currentThreadState().getRunningThreadBackend() != this) {
                VMLog.__assert(false, "ThreadBackend.run() has been called by non-JVM code");
                return;
            }

            ThreadProxy primeThread = guestThreadHandler;
            if (primeThread == null) {
                VMLog.__assert(false, "shouldn't happen");
            }
            primeThread.invokeRun();

        } catch (Interrupt e) {
            // An Interrupt only records the flag and ends the thread normally.
            setVmInterrupted(true);
        } catch (Throwable e) {
            if (DEBUG_BUILD) {
                VMLog.warn(e);
            }
        } finally {
            // The priority is undone before detaching.
            if (containerReference.dereference() != null) {/*if container is not being shutdown*/
                containerReference.dereference().getThreadPriorityControl().unsetGuestThreadPriority(this);
            }
            detachCurrentGuestThreadFromHost();
        }
    }

    public long getId() {
        return localThread.getId();
    }

    /*
     * Accessors
     */

    public boolean isThreadStartedByGuest() {
        return isThreadStartedByGuest;
    }

    /**
     * Null when the current thread has no backend or its backend has been detached.
     */
    public static ThreadProxy currentGuestThread() {
        ThreadBackend backend = GuestThreadState.currentThreadBackend();
        if (backend != null) {
            return backend.guestThreadHandler;
        }

        return null;
    }

    /*/
// Static Hooks
//
/**/

    public static String getCurrentThreadName() {
        return Thread.currentThread().getName();
    }

    public static boolean holdsLock(Object object) {
        return Thread.holdsLock(object);
    }

    /**
     * Puts current thread to sleep on host.
     *
     * @param ms number of milliseconds to sleep for
     * @param ns number of nanoseconds to sleep for
     */
    public static void sleep(long ms, int ns) throws InterruptedException {
        Thread.sleep(ms, ns);
    }

    public static void yield() {
        Thread.yield();
    }

/*/
// Methods
//
/**/

    public void start() {
        // The count and priority are set before the host thread begins running guest code.
        addActiveThreadCount();
        enforceThreadPriority();
        localThread.start();
    }

    private void addActiveThreadCount() {
        containerReference.dereference().getThreadMXBean().addActiveThreadCount(this);
    }

    @SuppressWarnings("deprecation")
    public void stop(Throwable t) {
        // Attached threads cannot be stopped and throw UnsupportedOperationException.
        if (!isThreadStartedByGuest) {
            throw new UnsupportedOperationException();
        }

        // For ThreadDeath only the local stop runs; stop0 is not called afterwards.
        if (t instanceof ThreadDeath) {
            // Perform generic local stop.
            localThread.stop();
            return;
        }

        // Perform remote stop. Must reflect into private native method.
        try {
            if (NATIVE_STOP_METHOD == null) {
                NATIVE_STOP_METHOD = Thread.class.getDeclaredMethod("stop0", Object.class);
                NATIVE_STOP_METHOD.setAccessible(true);
            }
            // Invoking stop0() directly skips the checkAccess() security check.
            NATIVE_STOP_METHOD.invoke(localThread, t);

        } catch (Exception e) {
            // Lookup or invoke failures are logged as assertions and not rethrown.
            VMLog.__assert(false, e);
        }
    }

    private void enforceThreadPriority() {
        containerReference.dereference().getThreadPriorityControl().setGuestThreadPriority(this, guestPriority);
    }

/*/
// Deprecated Methods
//
/**/

    /**
     * Sets whether the underlying Thread is a Daemon.
     *
     * @param daemon boolean value to set Daemon property to
     */
    public void setDaemon(boolean daemon) {
        // Ignored for attached threads.
        if (isThreadStartedByGuest) {
            localThread.setDaemon(daemon);
        }
    }

    /**
     * Suspends the thread execution.
     */
    @SuppressWarnings("deprecation")
    public void suspend() {
        if (isThreadStartedByGuest) {
            localThread.suspend();
        }
    }

    /**
     * Resumes the thread execution.
     */
    @SuppressWarnings("deprecation")
    public void resume() {
        if (isThreadStartedByGuest) {
            localThread.resume();
        }
    }

    public StackTraceElement[] getStackTraceForGuest() {
        // The host stack trace is turned into the guest's form by ThrowableBackend.
        return ThrowableBackend.getBackend().decodeStackTraceForGuest(localThread.getStackTrace());
    }

/*/
// Proxy things to HostThread instance
//
/**/

    public final boolean isHostInterrupted(boolean clearInterrupt) {
        // Thread.interrupted tests and clears the calling thread's flag; without clearing,
        // localThread's flag is read and left as is.
        if (clearInterrupt) {
            return Thread.interrupted();

        } else {
            return localThread.isInterrupted();
        }
    }

    /**
     * Returns the flag as read right after setting it.
     */
    public synchronized boolean interrupt() {
        localThread.interrupt();
        return localThread.isInterrupted();
    }

    public boolean isAlive() {
        return localThread.isAlive();
    }

    /**
     * A null callBack passes a null Interruptible.
     */
    public void blockedOn(final InterruptibleCallBack callBack) {
        Interruptible interruptibleWrapper = null;
        if (callBack != null) {
            interruptibleWrapper = new Interruptible() {
                public void interrupt(Thread t) {
                    callBack.callback();
                }
            };
        }
        if (IS_BLOCKED_ON_STATIC) {
            BLOCKED_ON.invoke(null, interruptibleWrapper);
        } else {
            BLOCKED_ON.invoke(localThread, interruptibleWrapper);
        }
    }

    public String getStateName() {
        Thread.State state = localThread.getState();
        return state.name();
    }

    public void updateGuestThreadNameInHost(String name) {
        // The guest name is pushed only when the host thread is a HostThread.
        if (localThread instanceof HostThread) {
            ((HostThread) localThread).setGuestThreadName(name);
        }
    }

    public boolean isVmInterrupted() {
        return vmInterrupted;
    }

    public void setVmInterrupted(boolean vmInterrupted) {
        this.vmInterrupted = vmInterrupted;
    }

    public int getGuestPriority() {
        return guestPriority;
    }

    public void setGuestPriority(int guestPriority) {
        // Setting the same value again does nothing.
        if (guestPriority == this.guestPriority) {
            return;
        }

        this.guestPriority = guestPriority;

        if (isThreadStartedByGuest) {
            // we only ever allow threadPriority for threads that have been started from the guest
            enforceThreadPriority();
        }
    }

    public ContainerReference getContainerReference() {
        return containerReference;
    }

    public void setContainerReference(ContainerReference containerReference) {
        this.containerReference = containerReference;
    }

    public Thread getLocalThread() {
        return localThread;
    }
    
    public boolean isSystemThread() {
        // A system thread is one whose thread group has no parent, meaning it is in the root
        // group.
        return getLocalThread().getThreadGroup().getParent() == null;
    }
}
