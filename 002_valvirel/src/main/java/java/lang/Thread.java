/*
 * Implements java.lang.Thread for a guest runtime by pairing each guest Thread object with a
 * host-side ThreadBackend, to which it forwards start, sleep, interrupt, priority, naming, stack
 * traces and state queries. Constructors attach a backend through ThreadBackend.attachToPrime with
 * a ThreadHandler proxy. Host threads that reach currentThread without a guest object are attached
 * instead through attachToCurrentThread. The backend later calls invokeRun on the handler, which
 * runs begin, then run, then detach. Detach marks the thread dead, wakes joiners and exits the VM
 * once no alive non-daemon thread remains in the static globalThreadList.
 */
package java.lang;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;
import sylara.unsafe.Interrupt;

import java.security.AccessControlContext;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.KeepClassMember;
import valvirel.core.jaf.deserial.DeserialAccessController;
import valvirel.core.utils.MethodAccess;
import valvirel.handle.VC;
import valvirel.handle.harmony.lang.RuntimePermissionCollection;
import valvirel.handle.harmony.vm.VMStack;
import valvirel.handle.jaf.deserial.DeserialHandle;
import valvirel.host.io.ConsoleBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.NeverCatchException;
import valvirel.host.lang.ThreadBackend;
import valvirel.host.lang.ThreadProxy;

import sun.misc.Contended;
import sun.nio.ch.Interruptible;
import sun.reflect.CallerSensitive;
import sun.security.util.SecurityConstants;

public class Thread implements Runnable {

    /**
     * Reflective handle to Interruptible.interrupt. The static block picks the signature that
     * takes a Thread on Java 7 or later and the no-argument one otherwise, and interrupt() passes
     * arguments to match.
     */
    @Inaccessible
    private static final MethodAccess<Void> INTERRUPT;
    /**
     * Set by detach when the main thread ends. isAlive reports it alive, isDaemon reports it
     * non-daemon, and detach's scan skips it explicitly so it never holds the VM open.
     */
    @Inaccessible
    private static Thread destroyJavaVMThread;

    static {
        INTERRUPT = BootInfo.getJRE().isJava7Plus()
                ? new MethodAccess<Void>(BuiltInSelfTest.REFLECTION, "sun/nio/ch/Interruptible.interrupt(Ljava/lang/Thread;)V")
                : new MethodAccess<Void>(BuiltInSelfTest.REFLECTION, "sun/nio/ch/Interruptible.interrupt()V");
    }

    /**
     * Host thread this object forwards to, assigned once in each constructor. In the general
     * constructor a failed attach leaves it null while the constructor throws.
     */
    @Inaccessible
    public final ThreadBackend attachedBackend;

    @Inaccessible
    static class ThreadHandler implements ThreadProxy {
        Thread thread_obj;

        ThreadHandler(Thread thread) {
            if (thread == null) {
                VMLog.__assert(false, "when creating a ThreadHandler, Thread cannot be null");
            }
            this.thread_obj = thread;
        }
        
        public void invokeRun() throws Throwable {
        	thread_obj.invokeRun();
        }
    }

    @Inaccessible
    @KeepClassMember
    public static void __init_class() {
        // Returning early once the system group exists makes repeated calls harmless; the attach
        // constructor calls this when it finds the group still null.
        if (systemThreadGroup != null) {
            return;
        }
        globalThreadList = new LinkedList();
        
        // The system group is built first because the main group is created as its child.
        systemThreadGroup = new ThreadGroup();
        mainThreadGroup = new ThreadGroup(systemThreadGroup, "main");
        
        // create an Interrupt once during class initialization
        new Interrupt();

        // short sleep during class initialization
        try {
            // An interrupt during this short sleep is discarded so the setup still completes.
            sleep(1);
        } catch (InterruptedException ex) {
            //swallow
        }
    }
    /**
     * Set by stop0 and detach; begin skips run when it is already set, so a thread stopped before
     * it begins never runs its body.
     */
    @Inaccessible
    private boolean destroyed = false;
    /**
     * Set to true in detach under this object's monitor together with notifyAll, so the wait loops
     * in join0 observe it; isAlive, getStackTrace and getState read it.
     */
    @Inaccessible
    private volatile boolean dead = false;
    /**
     * Marks the thread whose end makes detach create the DestroyJavaVM thread; set by the
     * main-thread constructor and by startNoTracking.
     */
    @Inaccessible
    private boolean isMainThread = false;

    public Thread() {
        // Unnamed threads take the next counter value, so the first gets "Thread-0" and the next
        // "Thread-1"; the counter advances even if construction later fails.
        this(null, null, "Thread-" + nextThreadNum(), 0);
    }

    public Thread(Runnable target) {
        this(null, target, "Thread-" + nextThreadNum(), 0);
    }

    public Thread(Runnable target, String name) {
        this(null, target, name, 0);
    }

    public Thread(String name) {
        this(null, null, name, 0);
    }

    public Thread(ThreadGroup group, Runnable target) {
        this(group, target, "Thread-" + nextThreadNum(), 0);
    }

    public Thread(ThreadGroup group, Runnable target, String name) {
        this(group, target, name, 0);
    }

    /**
     * Runs the Runnable constructor first, then records the given access control context on the
     * new thread.
     */
    Thread(Runnable r, AccessControlContext succAcc) {
        this(r);
        setAccessControlContext(succAcc);
    }

    /**
     * Creates the Thread object for a host thread that has none yet and
     * attaches it to the current thread.
     */
    private Thread(boolean allowed, String name) {

        // Only currentThreadSlow passes true; false is reported through the self-test hook and
        // then rejected with an exception.
        if (!allowed) {
            BuiltInSelfTest.REFLECTION.failIfEnabled("invalid thread state");
            throw new IllegalThreadStateException("invalid thread state");
        }

        // The host thread is already running, so the object is marked started without start() and
        // made a daemon.
        this.daemon = true;
        this.started = true;
        priority = 5;
        this.contextClassLoader = ClassLoader.systemClassLoader;
        
        // Attaching comes before choosing a group because the backend's isSystemThread answer
        // decides between the system and main groups.
        attachedBackend = ThreadBackend.attachToCurrentThread(new ThreadHandler(this), VC.getContainerReference());
        
        // Static groups are set up lazily when a host thread arrives before class setup has run.
        if (systemThreadGroup == null) {
            __init_class();
        }
        
        if (attachedBackend.isSystemThread()) {
            this.group = systemThreadGroup;
        } else {
            this.group = mainThreadGroup;
        }
        
        // setName0 pushes the name to the backend, so it must follow the attach.
        setName0(name);
        group.add(this);
        
        // tid and uniqueId are copied from the backend id only on Java 8 or later; otherwise they
        // stay 0, though getId still asks the backend.
        if(BootInfo.getJRE().isJava8Plus()){
        	tid = attachedBackend.getId();
        	uniqueId = tid;
        }
    }

    /**
     * Builds the main thread or the DestroyJavaVM thread: marked started without start(), always
     * in mainThreadGroup, which must already exist. The list lock keeps group add, attach and list
     * insert together.
     */
    public Thread(final boolean isMainThread, boolean verbose, String name) {
        synchronized (globalThreadList) {
            // The flag is only ever raised here, never lowered.
            if(isMainThread){
            	this.isMainThread = isMainThread; // Distinguish the main thread in the list of threads
            }
            
            this.started = true;
            group = mainThreadGroup;
            
            VMLog.__assert(group != null, "group can't be null");

            this.daemon = false;
            contextClassLoader = ClassLoader.systemClassLoader;
            this.priority = 5;

            group.add(this);
            attachedBackend = ThreadBackend.attachToPrime(new ThreadHandler(this), priority, VC.getContainerReference());

            setName0(name);

            // Only verbose construction enters globalThreadList; detach builds DestroyJavaVM with
            // verbose true, which is why its scan must skip that thread.
            if (verbose)
                globalThreadList.addFirst(this);
        }
        
        if(BootInfo.getJRE().isJava8Plus()){
    		tid = attachedBackend.getId();
    		uniqueId = tid;
        }
    }

    @Inaccessible
    private static synchronized int nextThreadNum() {
        return threadNumber++;
    }
    @Inaccessible
    volatile boolean started = false;
    public Runnable target;

    /**
     * Picks the group in order: the given group after an access check, then the security manager's
     * group, then the creator's group or the main group. Daemon status, priority, context loader
     * and inheritable thread locals are copied from the creating thread.
     */
    public Thread(ThreadGroup group, Runnable target, String name,
            long stackSize) {
        Thread currentThread = Thread.currentThread();
        SecurityManager security = System.getSecurityManager();

        ThreadGroup targetGroup = null;
        if (group != null) {
            //if there is a group specified, and a security manager installed
            //then perform the security check on the group
            if (security != null){
            	security.checkAccess(group);
            }
            //and finally we will work with the specified group
            targetGroup = group;
        } else if (security != null){
        	//if no group specified, use the security manager to find the group
        	targetGroup = security.getThreadGroup();
        }

        //if still null then use the current thread group
        if (targetGroup == null) {
        	targetGroup = currentThread == null ? mainThreadGroup : currentThread.group;
        }  
        
        // A destroyed group is rejected before the idle count is raised, so nothing needs undoing.
        if (targetGroup.isDestroyed()) {
            throw new IllegalThreadStateException();
        }

        // Paired with removeIdleThreadCount on both later failure paths, the null name and the
        // failed attach.
        targetGroup.addIdleThreadCount();
        this.group = targetGroup;

        VMLog.__assert(this.group != null, "group cannot be null");

        this.daemon = currentThread == null ? false : currentThread.daemon;
        if (currentThread != null) {
            // Without a security manager the getter is used; with one the field is read directly,
            // so the getter's caller permission check is not applied to this internal copy.
            if (security == null) {
                // if there is no security manager then call the method
                // instead of direct access
                contextClassLoader = currentThread.getContextClassLoader();
            } else {
                contextClassLoader = currentThread.contextClassLoader;
            }
        } else {
            VMLog.__assert(false, "this shouldn't happen");
            contextClassLoader = ClassLoader.systemClassLoader;
        }

        this.target = target;
        this.stackSize = stackSize;
        // The creator's priority is inherited as is, without clamping to the group's maximum.
        this.priority = currentThread == null ? Thread.NORM_PRIORITY
                : currentThread.priority;

        // Copy over InheritableThreadLocal values
        if (currentThread.inheritableThreadLocals != null) {
            // The child's map is built from the creator's map by ThreadLocal.createInheritedMap.
            this.inheritableThreadLocals = ThreadLocal.createInheritedMap(
                    currentThread.inheritableThreadLocals);
        }

        // name null pointer check
        if (name == null) {
            targetGroup.removeIdleThreadCount(this);
            throw new NullPointerException("name cannot be null");
        }

        // create a new thread on the host side and attach to this object
        ThreadBackend tmp = null;
        
        // A RuntimeException from attaching is rethrown. Any other throwable is reported through
        // the assertion and then rethrown, wrapped in a RuntimeException unless it is an Error.
        try {
            // The backend receives the inherited priority at attach time.
            tmp = ThreadBackend.attachToPrime(new ThreadHandler(this), this.priority, VC.getContainerReference());
        } catch (Throwable t) {
            targetGroup.removeIdleThreadCount(this);
            if (t instanceof RuntimeException) {
                RuntimeException e = (RuntimeException) t;
                throw e;
            } else {
                VMLog.__assert(false, t);
                if (t instanceof Error) {
                    throw (Error) t;
                }
                throw new RuntimeException(t);
            }
        } finally {
            // The finally block assigns the final field on every path out, including the
            // exceptional ones, so a failed attach leaves it null.
            this.attachedBackend = tmp;
        }
        // The name is applied only after a successful attach, since setName0 needs the backend.
        setName0(name);
        
        if(BootInfo.getJRE().isJava8Plus()){
        	tid = attachedBackend.getId();
        	uniqueId = tid;
        }
    }

    public Thread(ThreadGroup group, String name) {
        this(group, null, name, 0);
    }

    /**
     * Counts only within the caller's own thread group, as computed by that group.
     */
    public static int activeCount() {
        return currentThread().group.activeCount();
    }

    public static Thread currentThread() {
        // A null proxy means the host thread has no guest object yet, so the slow path creates and
        // attaches one.
        ThreadHandler proxy = (ThreadHandler) ThreadBackend.currentGuestThread();
        return proxy != null ? proxy.thread_obj : currentThreadSlow();
    }

    /**
     * Creates the guest Thread object for a current thread that has none yet.
     *
     * @return The newly created guest thread.
     */
    @Inaccessible
    private static Thread currentThreadSlow() {
        // Uses the private attach constructor, named after the host thread's current name.
        return new Thread(true, ThreadBackend.getCurrentThreadName());
    }

    public static void dumpStack() {
        // Both outputs may happen: a copy sent to the host console when enabled, and a printed
        // trace when System.err exists.
        if (ConsoleBackend.isCopyToHost()) {
            ConsoleBackend.dumpStackFromGuest();
        }
        if (System.err != null) {
            new Exception("Stack trace").printStackTrace();
        }
    }

    public static int enumerate(Thread[] tarray) {
        Thread currentThread = currentThread();
        return currentThread.group.enumerate(tarray);
    }

    /**
     * Null is rejected before the backend is asked.
     */
    public static boolean holdsLock(Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return ThreadBackend.holdsLock(object);
    }

    public static void sleep(long timeout) throws InterruptedException {
        sleep(timeout, 0);
    }

    public static void sleep(long timeout, int nanos) throws InterruptedException {
        // The deserialization guard is consulted with whether this duration is allowed, before the
        // range check.
        DeserialHandle.checkAccess("java.lang.Thread.sleep()",
                DeserialAccessController.isSleepAllowed(timeout));

        
        // Valid input is timeout at least 0 and nanos from 0 to 999999, so sleep(5, 1000000)
        // throws.
        if (timeout < 0l | nanos < 0 | nanos > 999999) {
            throw new IllegalArgumentException(
                    "Arguments don't match the expected range!");
        }
        ThreadBackend.sleep(timeout, nanos);
    }

    public static void yield() {
        ThreadBackend.yield();
       
    }

    public final void checkAccess() {
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkAccess(this);
        }
    }

    @Deprecated
    public int countStackFrames() {
        // Always reports zero frames.
        return 0;
    }

    @Deprecated
    public void destroy() {
        // Always throws.
        throw new NoSuchMethodError();
    }

    /**
     *
     * @return a map from Threads to arrays of StackTraceElements
     */
    public static Map<Thread, StackTraceElement[]> getAllStackTraces() {

        SecurityManager security = System.getSecurityManager();
        if (security != null) {

            security.checkPermission(RuntimePermissionCollection.GET_STACK_TRACE_PERMISSION);
            security.checkPermission(RuntimePermissionCollection.MODIFY_THREAD_GROUP_PERMISSION);
        }

        // A throwaway child of the current group is created only to read its parent and is then
        // destroyed; the loop below climbs getParent to the root.
        ThreadGroup group = new ThreadGroup(
                currentThread().getThreadGroup(), "Temporary");
        ThreadGroup root = group.getParent();
        group.destroy();
        // Find the root of thread group of which the current thread is in
        while (root != null) {
            group = root;
            root = group.getParent();
        }

        // account for an active thread we don't know about
        int count = group.activeCount() + 1;
        Thread[] allThreads;
        int n;

        // A full array may mean more threads exist, so the size doubles and enumeration repeats.
        // With activeCount 3, count is 4; if enumerate returns 4 it retries with 8, and a return
        // of 5 ends the loop with n = 5.
        while (true) {
            allThreads = new Thread[count];
            n = group.enumerate(allThreads); //get all the threads in a group
            if (n != count) {
                break;
            }
            count *= 2;
        }

        Map<Thread, StackTraceElement[]> map = new HashMap<Thread, StackTraceElement[]>(n + 1);
        for (int i = 0; i < n; ++i) {
            Thread t = allThreads[i];

            StackTraceElement el[] = t.getStackTrace();

            // Threads not started or already dead yield empty traces and are left out of the map.
            if (el.length == 0) {
                continue;
            }
            //add the info into the map
            map.put(allThreads[i], el);
        }
        return map;
    }

    @CallerSensitive
    public ClassLoader getContextClassLoader() {

        // quick check
        if (contextClassLoader == null) {
            return null;
        }

        // second check, security related
        SecurityManager security = System.getSecurityManager();
        if (security != null) {

            // Permission is needed only when the caller's loader is non-null, differs from the
            // context loader and fails the context loader's isAncestor check; a caller with a null
            // loader is never checked.
            Class<?> caller = VMStack.getCallerClass(0);
            ClassLoader callerLoader = caller.getClassLoader();

            if (callerLoader != null && callerLoader != contextClassLoader
                    && !contextClassLoader.isAncestor(callerLoader)) {
                security.checkPermission(SecurityConstants.GET_CLASSLOADER_PERMISSION);
            }
        }

        return contextClassLoader;
    }

    public final String getName() {
        return name;
    }

    public final int getPriority() {
        return priority;
    }

    public StackTraceElement[] getStackTrace() {

        // Reading one's own trace needs no permission.
        if (currentThread() != this) {
            SecurityManager security = System.getSecurityManager();
            if (security != null) {
                security.checkPermission(RuntimePermissionCollection.GET_STACK_TRACE_PERMISSION);
            }
        }

        // Unstarted or dead threads return an empty array without asking the backend.
        if (!started || dead) {
            return new StackTraceElement[0];
        }

        return attachedBackend.getStackTraceForGuest();
    }

    public final ThreadGroup getThreadGroup() {
        return group;
    }

    /**
     * Asks the backend every time instead of using the cached tid.
     */
    public long getId() {
        return attachedBackend.getId();
    }

    @Deprecated
    public final void stop() {
        // Always raises ThreadDeath through stop0, even on Java 8 or later where stop(Throwable)
        // throws UnsupportedOperationException.
        stop0(new ThreadDeath());
    }

    @Deprecated
    public final void stop(Throwable toRaise) {
        if (BootInfo.getJRE().isJava8Plus()) {
            throw new UnsupportedOperationException();
        }
        stop0(toRaise);
    }

    private void stop0(Throwable toRaise) {
        DeserialHandle.checkAccess("java.lang.Thread.stop()");

        SecurityManager security = System.getSecurityManager();

        if (security != null) {
            // check access
            security.checkAccess(this); //check if the currently running thread is allowed to modify this thread

            // check stop permission
            // if the thread which invokes stop is a totally different one
            // or throwable is not a ThreadDeath object
            if (!(currentThread() == this
                    && (toRaise instanceof ThreadDeath))) {
                security.checkPermission(RuntimePermissionCollection.STOP_THREAD_PERMISSION);
            }
        }
        // throw null pointer exception
        if (toRaise == null) {
            throw new NullPointerException("The argument is null!");
        }
        // destroyed is set even when the thread is not alive, so a thread stopped before it begins
        // skips run in begin.
        synchronized (lock) {
            // the thread is still running
            if (this.isAlive()) {
                // the host vm handles this request
                attachedBackend.stop(toRaise);
            }

            this.destroyed = true;
        }
    }

    public void interrupt() {
        // A thread interrupting itself needs no access check.
        if (currentThread() != this) {
            checkAccess();
        }

        // A thread that is not alive is left alone, and no interrupt status is recorded.
        if (!isAlive()) {
            return;
        }

        // Holding blockerLock keeps blockedOn from swapping the blocker mid-interrupt. With a
        // blocker present, the backend interrupt is followed by the Interruptible callback, whose
        // signature matches INTERRUPT.
        synchronized (blockerLock) {

            Interruptible intr = blocker;
            if (intr != null) {
                attachedBackend.interrupt();
                if (BootInfo.getJRE().isJava7Plus()) {
                    INTERRUPT.invoke(intr, this);
                } else {
                    INTERRUPT.invoke(intr);
                }
                return;
            }
        }
        attachedBackend.interrupt(); //default
    }

    @Inaccessible
    void blockedOn(Interruptible b) {
        synchronized (blockerLock) {
            blocker = b;
        }
    }

    public static boolean interrupted() {
        // true clears the flag while reading it; isInterrupted passes false to only read.
        return currentThread().attachedBackend.isHostInterrupted(true);
    }

    public boolean isInterrupted() {
        return this.attachedBackend.isHostInterrupted(false);
    }

    public final boolean isAlive() {
        // If this Thread is DestroyJavaVM, return true
        if (this == destroyJavaVMThread) {
            return true;
        }

        // Alive means started and not yet marked dead by detach.
        if (started) {
            return !dead;
        }

        return false;
    }

    public final boolean isDaemon() {

        // If this Thread is DestroyJavaVM, return false
        if (this == destroyJavaVMThread) {
            return false;
        }

        return daemon;
    }

    /**
     * Synchronized on this, so wait releases the monitor that detach's notifyAll uses. nanos of
     * 500000 or more add a millisecond, and any nonzero nanos with 0 millis becomes 1 ms so it
     * does not wait forever: join(2, 600000) waits 3 ms, join(2, 400000) waits 2 ms and join(0, 1)
     * waits 1 ms.
     */
    private synchronized void join0(long millis, final int nanos) throws InterruptedException {
    	DeserialHandle.checkAccess("java.lang.Thread.join()");
    	// Round the nanos up to one more millisecond
        if (nanos >= 500000 || (nanos != 0 && millis == 0)) {
            millis++;
        }
        if (millis != 0) {
        	// While timeout not reached...
            long now = System.currentTimeMillis();
            long startTime = now;
            long timeToWait = millis;
            // The remaining time is recomputed after each wakeup; with millis 100 and a wakeup
            // after 30 ms, the next wait is 70.
            while (isAlive() && timeToWait > 0) {
                wait(timeToWait);
                now = System.currentTimeMillis();
                timeToWait = millis - (now - startTime);
            }

        } else {
        	// With no timeout specified, wait for the Thread ends its run() method
            while (isAlive()) {
                // wait(0) blocks until notified, in practice by detach.
                wait(0);
            }
        }

        // If join is with no timeout specified, also wait for the backend
        // thread to finish
        if (millis == 0) {
            while (attachedBackend.isAlive()) {
                wait(10);
            }
        }
    }

    public final void join() throws InterruptedException {
        join0(0, 0);
    }

    public final synchronized void join(final long millis) throws InterruptedException {
        if (millis < 0) {
            throw new IllegalArgumentException("timeout value is negative");
        }
        join0(millis, 0);
    }

    public final synchronized void join(final long millis, final int nanos) throws InterruptedException {

        // Same ranges as sleep: millis at least 0 and nanos from 0 to 999999.
        if (millis < 0l || nanos < 0 || nanos > 999999) {
            throw new IllegalArgumentException();
        }

        join0(millis, nanos);

    }

    @Override
    public void run() {
        // A thread built without a target does nothing here unless run is overridden.
        if (target != null) {
            target.run();
        }
    }

    @Deprecated
    public final void resume() {

    	// Resume is forwarded only to a live thread, after the deserialization guard and access
    	// check.
    	DeserialHandle.checkAccess("java.lang.Thread.resume()");
        checkAccess();

        if (isAlive()) {
            attachedBackend.resume();
        }
    }

    public void setContextClassLoader(ClassLoader cl) {
        // Shares the lock monitor with start, stop0 and setDaemon.
        synchronized (lock) {
                        
            SecurityManager security = System.getSecurityManager();
            
            if (security != null) {
                security.checkPermission(RuntimePermissionCollection.SET_CONTEXT_CLASS_LOADER_PERMISSION);
            }

            contextClassLoader = cl;
        }
    }

    public final void setDaemon(boolean isDaemon) {
    	synchronized (lock) {
            checkAccess();

            // Daemon status can change only before the thread is alive; the backend is updated
            // along with the field.
            if (isAlive()) {
                throw new IllegalThreadStateException();
            }
            
            this.daemon = isDaemon;
            attachedBackend.setDaemon(daemon);
        }
    }

    public final void setName(String name) {
        checkAccess();
        setName0(name);
    }
    private void setName0(String name) {
        // toString() throws on a null name before the backend sees it; the field is set before the
        // host copy is updated.
        this.name = name.toString();
        attachedBackend.updateGuestThreadNameInHost(name);
    }

    public final void setPriority(int p) {

        checkAccess();

        if (p > MAX_PRIORITY || p < MIN_PRIORITY) {
            throw new IllegalArgumentException(
                    "Wrong Thread priority value");
        }
        ThreadGroup pg = group;
        // The value is clamped to the group maximum, so setPriority(8) in a group with maxPriority
        // 6 stores 6.
        this.priority = p > pg.maxPriority ? pg.maxPriority : p;
        // The backend priority is pushed only for threads started by the guest; otherwise only the
        // field changes.
        if (attachedBackend.isThreadStartedByGuest()) {
            attachedBackend.setGuestPriority(priority);
        }
    }

    @Inaccessible
    public void startNoTracking()
    {
        this.started = true;
        this.isMainThread = true;
        attachedBackend.start();
    }
    
    /**
     * Rejects a second start, then adds the thread to its group and to globalThreadList before the
     * backend starts, so detach's scan can see it. A failed backend start rolls all three back.
     */
    public void start() {
        synchronized (lock) {
            if (this.started) {
                throw new IllegalThreadStateException();
            }
            this.group.add(this);
            // This local shadows the field and becomes true only if the backend start returns
            // normally.
            boolean started = false;
            //Add guest thread to thread list before it begins execution
            synchronized (globalThreadList) {
            	globalThreadList.addFirst(this);
            }
            try {
                this.started = true;
                this.attachedBackend.start();
                started = true;
            } finally {
                try {
                    if (!started) {
                        this.started = false;
                        this.group.removeFailedStart(this);
                        synchronized (globalThreadList) {
                        	globalThreadList.remove(this);
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @Override
    public String toString() {
        // The group is read once into a local; a null group prints as an empty name.
        ThreadGroup group = this.group;
        return "Thread[" + name + "," + priority + ","
                + (group == null ? "" : group.name) + "]";
    }
    ThreadGroup group;

    private ClassLoader contextClassLoader;
    @Inaccessible
    private boolean daemon;
    @Inaccessible
    private String name;
    @Inaccessible
    private int priority;

    @Inaccessible
    private long stackSize;
    @Inaccessible
    private UncaughtExceptionHandler exceptionHandler = null;
    @Inaccessible
    private static UncaughtExceptionHandler defaultExceptionHandler;
    /**
     * Monitor for start, stop0, setContextClassLoader, setDaemon and detach's destroyed update; it
     * is separate from this object's monitor, which join and detach use for death notification.
     */
    Object lock = new Object();
    @Inaccessible
    private static final String THREAD = "Thread-";
    public static final int MAX_PRIORITY = 10;
    public static final int MIN_PRIORITY = 1;
    public static final int NORM_PRIORITY = 5;
    @Inaccessible
    public static ThreadGroup systemThreadGroup;
    @Inaccessible
    static ThreadGroup mainThreadGroup;
    /**
     * Raw list of tracked guest threads, newest first; every access synchronizes on the list
     * itself.
     */
    @Inaccessible
    private static LinkedList globalThreadList;

    @Inaccessible
    private static int threadNumber = 0;
    @Inaccessible
    ThreadLocal.ThreadLocalMap localValues;
    ThreadLocal.ThreadLocalMap threadLocals;
    ThreadLocal.ThreadLocalMap inheritableThreadLocals;
    public AccessControlContext inheritedAccessControlContext;

    volatile Object parkBlocker;

    /**
     * A lock object used to synchronize access to the {@code blocker} field.
     */
    @Inaccessible
    private Object blockerLock = new Object();

    /*
     * The object in which this thread is blocked in an interruptible I/O
     * operation, if any.
     */
    @Inaccessible
    private volatile Interruptible blocker;
    /**
     * Copies of the backend id, set only on Java 8 or later.
     */
    private long tid;  
    private long uniqueId;

    // Special field used by j.u.c.ThreadLocalRandom
    @Contended("tlr")
    long threadLocalRandomSeed;

    @Contended("tlr")
    int threadLocalRandomProbe;

    @Contended("tlr")
    int threadLocalRandomSecondarySeed;

    /**
     * Returns the backend attached to this thread.
     */
    @Inaccessible
    public ThreadBackend getAttachedBackend() {
        return attachedBackend;
    }
    
    public enum State {
        NEW, RUNNABLE, BLOCKED, WAITING, TIMED_WAITING, TERMINATED
    }

	/**
	 * A dead thread reports TERMINATED without asking the backend; otherwise the backend's state
	 * name must match a constant exactly, or valueOf throws IllegalArgumentException.
	 */
	public State getState() {
		if(dead){
			return State.TERMINATED;
		}
		String stateName = this.attachedBackend.getStateName();
		return Enum.valueOf(Thread.State.class, stateName);
	}
    
    /**
     * Calls the main thread's detach from a shutdown hook; begin installs it when the flag is set
     * for the main thread.
     */
    static final class ShutdownMainTask implements Runnable {

        private Thread mainThread;

        ShutdownMainTask(Thread mainCheck) {
            this.mainThread = mainCheck;
        }


        @Override
        public void run() {
            mainThread.detach(null);
        }
    }

    /**
     * Marks this thread dead, reports an uncaught throwable and exits the VM
     * once no alive non-daemon thread remains.
     *
     * @param t Throwable
     */
    @Inaccessible
    void detach(Throwable t) {
         // A VM interrupt or an Interrupt throwable returns at once: the thread is not marked dead
         // and joiners are not woken.
         if (attachedBackend.isVmInterrupted() || t instanceof Interrupt) {
            return;
        }

        // NeverCatchException is neither logged nor handed to the handler.
        if (t != null && !(t instanceof NeverCatchException)) {
        	VMLog.warn(t);
        }
        synchronized (lock) {
            this.destroyed = true;
        }
        try {
            if (t != null && !(t instanceof NeverCatchException)) {
                //get the uncaught exception handler
                UncaughtExceptionHandler eh = getUncaughtExceptionHandler();
                // The handler is the thread's own or else its group.
                if (eh != null) {
                    eh.uncaughtException(this, t);
                } else {
                    VMLog.__assert(false, "shouldn't happen");
                }
            }
        } finally {
            // The finally block still removes the thread from its group, sets dead and wakes
            // joiners when the handler throws.
            if (group != null) {
                group.remove(this);
            }
            //complete the task of the thread
            synchronized (this) {
                dead = true;
                //notify others about the thread death
                notifyAll();
            }
            //Remove completed thread from the thread list
            try {
                synchronized (globalThreadList) {
                	globalThreadList.remove(this);
                    // The main thread's end creates DestroyJavaVM, which then reports itself
                    // alive.
                    if (isMainThread) {
                        destroyJavaVMThread = new Thread(false, true, "DestroyJavaVM");
                    }

                    // Any other alive non-daemon thread returns here and leaves the VM running;
                    // otherwise control falls through to exit.
                    for (Thread thread : (LinkedList<Thread>)globalThreadList) {
                        //skip the DestroyJavaVM thread
                        if (destroyJavaVMThread != null && thread == destroyJavaVMThread) {
                            continue;
                        }
                        //return if thread is alive and non-daemon
                        if (!thread.isDaemon() && thread.isAlive()) {
                            return;
                        }
                    }
                }
            } catch (Throwable throwable) {
            }

            //then, terminate VM
            if (t instanceof NeverCatchException) {
                return;
            }
            // Exit code 0 after a normal end, 1 after an uncaught throwable.
            System.exit(t == null ? 0 : 1);
        }
    }

	@Deprecated
	public final void suspend() {
		
		DeserialHandle.checkAccess("java.lang.Thread.suspend()");
		
		checkAccess();
		attachedBackend.suspend();
	}
	

    @Inaccessible
    final void invokeRun() throws Throwable {
       begin();
    }

    @Inaccessible
    final void begin() throws Throwable {
        try { 
        	
            //create a thread proxy to wrap the backend
            createThreadHandlerNoTraps(this);
            // A thread stopped before it began skips run and goes straight to detach.
            if (!destroyed) {
                run();
                // When the flag is set for the main thread, detach is deferred to a shutdown hook,
                // so the end of run does not reach the exit logic here.
                if (Flag.getBoolean("com.obnonex.jnimode") && isMainThread) {
                    //add our task to the Shutdown hook
                    Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownMainTask(this)));
                    // the main thread is detached from the shutdown hook instead
                    return;
                }
            }
            detach(null);
        } catch (Throwable t) {
            // A throwable from run goes to detach unless the thread is already dead, which avoids
            // a second detach.
            if (!dead) {
                detach(t);
            }
        }
    }

    @Inaccessible
    private ThreadHandler createThreadHandlerNoTraps(Thread thisThread) {
        return new ThreadHandler(thisThread);
    }

    public static interface UncaughtExceptionHandler {

        public void uncaughtException(Thread t, Throwable e);
    }

    /**
     * @see java.lang.ThreadGroup#uncaughtException(java.lang.Thread,
     * java.lang.Throwable)
     */
    public static UncaughtExceptionHandler getDefaultUncaughtExceptionHandler() {
        return defaultExceptionHandler;
    }

    public static void setDefaultUncaughtExceptionHandler(
            java.lang.Thread.UncaughtExceptionHandler handler) {
        SecurityManager smgr = System.getSecurityManager();
        if (smgr != null) {
            smgr.checkPermission(RuntimePermissionCollection.SET_DEFAULT_UNCAUGHT_EXCEPTION_HANDLER_PERMISSION);
        }
        defaultExceptionHandler = handler;
    }

    public UncaughtExceptionHandler getUncaughtExceptionHandler() {
        // Falls back to the thread group as handler; the default handler is not consulted here.
        if (exceptionHandler != null) {
            return exceptionHandler;
        }

        return getThreadGroup();
    }

    public void setUncaughtExceptionHandler(
            UncaughtExceptionHandler handler) {

        SecurityManager smgr = System.getSecurityManager();
        if (smgr != null) {
            smgr.checkPermission(RuntimePermissionCollection.MODIFY_THREAD_PERMISSION);
        }

        exceptionHandler = handler;
    }

    @Inaccessible
    void setAccessControlContext(AccessControlContext c) {
        this.inheritedAccessControlContext = c;
    }

    @Inaccessible
    AccessControlContext getAccessControlContext() {
        return inheritedAccessControlContext;
    }

}
