package valvirel.host.jvc;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import valvirel.core.config.Flag;
import valvirel.core.utils.PathUtils;
import valvirel.core.utils.ThrowableUtils;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.HostThread;
import valvirel.host.ThreadPriority;
import valvirel.host.awt.CMMBackend;
import valvirel.host.cartridges.RuntimeEnvironment;
import valvirel.host.io.ConsoleBackend;
import valvirel.host.lang.AgentGuestAccessor;
import valvirel.host.lang.NeverCatchException;
import valvirel.host.lang.reflect.ReflectBackend;
import valvirel.host.launcher.Main;

/**
 * Java Container - Implementation of container.
 */
@Inaccessible
public class GuestApplication {
    private static final LogCategory LOG_CATEGORY = LogCategory.GUEST_APPLICATION;

    private final Container container;

    private volatile boolean shuttingDown = false;

    private volatile int exitCode = 0;
    /**
     * Shutdown progress: 0 idle, 1 shutdown thread started, 2 hooks running with registration
     * closed, 3 hooks finished. It only changes while hooksList is locked.
     */
    private volatile int VCState = 0;

    private ArrayList<HostThread> hooksList = new ArrayList<>();

    private final ContainerThreadGroup threadGroup;
    private BootstrapClassLoader bootstrapClassLoader;
    private ConsoleBackend consoleBackend;
    private ReflectBackend reflectBackend;
    private CMMBackend cmmBackend;
    private AgentGuestAccessor agentGuestAccessor;
    private Properties jvcProperties;
    private BootInfo bootInfo;
    private BootHelper bootHelper;
    private final ThreadPriority threadPriority;

    /**
     * Creates the Guest Application
     *
     * @param containerRef
     */
    private GuestApplication(final Container container, final ContainerReference containerRef) {
        // Registers itself with the container first. From here on containerIsDead returns false
        // and the delegate methods reach this object.
        this.container = container;
        this.container.setGuestApplication(this);
        threadPriority = new ThreadPriority(containerRef);

        ContainerThreadGroup createdThreadGroup = null;
        try {
            createdThreadGroup = new ContainerThreadGroup(BASE_JVC_THREAD_GROUP_NAME, containerRef);
        } catch (final Exception e) {
            VMLog.debugWithTrace(e);
            ThrowableUtils.rethrowAsUncheckedException(e);
        }
        threadGroup = createdThreadGroup;
    }

    static synchronized ContainerReference createInstance(Container container) {
            ContainerReference containerRef = new ContainerReference(container);
            new GuestApplication(container, containerRef);
            return containerRef;
    }

    /**
     * @return Thread priority control guest object
     */
    public ThreadPriority getThreadPriorityControl() {
        return threadPriority;
    }

    /**
     * Starts shutdown with the shutdown hooks run.
     *
     * @param exitStatus
     * @param exitcode
     */
    void doExit(Container.ContainerExitStatus exitStatus, final int exitcode) {
        startShutdownSequence(exitStatus, exitcode, true);
    }

    /**
     * Starts shutdown without running the shutdown hooks.
     *
     * @param exitStatus
     * @param exitcode
     */
    void doHalt(Container.ContainerExitStatus exitStatus, int exitcode) {
        startShutdownSequence(exitStatus, exitcode, false);
    }

    /**
     * Checks whether the calling thread belongs to this container.
     *
     * @return True iff the current thread belongs to this guest.
     */
    private boolean doesCallerBelongToThisJvc() {
        final Thread callerThread = Thread.currentThread();
        return doesThreadBelongToThisJvc(callerThread);
    }

    /**
     * Checks whether the given thread is in this container's thread group or
     * one of its subgroups.
     *
     * @param thread The thread to check.
     * @return True iff the thread belongs to this guest.
     */
    private boolean doesThreadBelongToThisJvc(final Thread thread) {
        final ThreadGroup ourThreadGroup = threadGroup;
        if (ourThreadGroup == null) {
            return false;
        }

        return ourThreadGroup.parentOf(thread.getThreadGroup());
    }

    /**
     * Initialize shutdown sequence from doExit/doHalt
     *
     * @param exitStatus Either SUCCESS or ORDERED_DESTROY
     * @param mtrxd Exitcode to be returned
     * @param runHooks Whether the shutdown hooks are run
     */
    private void startShutdownSequence(Container.ContainerExitStatus exitStatus, final int mtrxd, final boolean runHooks) {
        // The first caller wins: it records the exit code and starts the shutdown thread. A later
        // halt overrides the code and interrupts the running shutdown, while a later exit is
        // ignored. E.g. exit(1) then halt(2) ends with code 2, and halt(2) then exit(1) also ends
        // with 2.
        boolean started = false;
        synchronized (this) {
            if (!shuttingDown()) {
                exitCode = mtrxd;
                started = true;
                setShuttingDown(true);
            } else if (exitStatus == Container.ContainerExitStatus.ORDERED_DESTROY) {
                exitCode = mtrxd;
                threadGroup.interruptShutdown(mtrxd);
            }
        }

        if (started) {
            synchronized (hooksList) {
                // VCState prevents the shutdown thread from being started twice. It is checked
                // under the same lock that addShutdownHook takes.
                if (VCState == 0) {
                    VCState = 1;
                    VMLog.debug(LOG_CATEGORY,"Exiting with status="+exitStatus+" and exitcode="+mtrxd);
                    VMLog.dumpStack("Exiting with status="+exitStatus+" and exitcode="+mtrxd);
                    threadGroup.startShutdownThread(this, mtrxd, runHooks);
                }
            }
        }

        // a calling guest thread does not return from here
        if (doesCallerBelongToThisJvc()) {
            // Threads outside this container's group, such as host threads, return normally.
            throw new NeverCatchException();
        }
    }

    /**
     * Executes shutdown hooks for container
     *
     * @param runHooks Whether the shutdown hooks are run
     */
    void execShutdownSequence(final boolean runHooks) throws SecurityException, IllegalThreadStateException {

        final ContainerThreadGroup ourThreadGroup = threadGroup;
        if (!ourThreadGroup.isShutdownThread()) {
            VMLog.__assert(false,"should not be called by this thread");
        }

        // Moving to state 2 closes hook registration, and a second call returns at once.
        final List<? extends Thread> hooks = hooksList;
        if (hooks != null) {
            synchronized (hooks) {
                if (VCState > 1) {
                    return;
                }
                VCState = 2;
            }
        }

        /* The following code can be interrupted by a halt. */
        if (runHooks && hooks != null) {
            try {
                // All hooks are started before any is waited for, so they run concurrently. After
                // a halt, no further hooks are started.
                for (final Thread hookInstance : hooks) {
                    if (!ourThreadGroup.isShutdownInterrupted()) {
                        hookInstance.start();
                    }
                }
                for (Thread hookInstance : hooks) {
                    try {
                        // Joins in 100 ms slices, so a halt is noticed within about 100 ms instead
                        // of waiting on a hook that never ends.
                        while ( hookInstance.isAlive() && !ourThreadGroup.isShutdownInterrupted()) {
                            hookInstance.join(100);
                        }
                    } catch (InterruptedException hookInterrupted) {
                        VMLog.info(LOG_CATEGORY, "ShutdownThread interrupted for immediate doHalt()");
                    }
                }
            } catch (Throwable e) {
                // A failure in the hook loop does not stop shutdown, and completion still follows.
                VMLog.error(LOG_CATEGORY, e); // but continue for now
            }
        }

        synchronized (hooks) {
            if (VCState < 3) {
                VCState = 3;
            }
        }

        // Nulling the list makes later addShutdownHook and removeShutdownHook calls fail with
        // IllegalStateException.
        hooks.clear();
        hooksList = null;
        completeShutdownSequence();
    }

    /**
     * Hands control back to the host to finish the shutdown.
     */
    private synchronized void completeShutdownSequence() {
        final ContainerThreadGroup shutdownThreadGroup = threadGroup;
        if (shutdownThreadGroup == null) {
            VMLog.error(LOG_CATEGORY, "Suspected duplicate call to completeShutdownSequence?");
            return;
        }
        if (!shutdownThreadGroup.isShutdownThread()) {
            VMLog.__assert(false,"The current thread is NOT a legal thread for executing this method!!");
        }

        // Read only now, so a halt that arrived while the hooks ran supplies its code.
        final int mtrxd = exitCode;
        VMLog.info(LOG_CATEGORY,"Starting completeShutdownSequence(" + mtrxd + ")");

        final BootHelper bootHelper = this.bootHelper;
        if (bootHelper != null) {
            bootHelper.notifyLauncherToComplete();
        }
        
        VMLog.info(LOG_CATEGORY,"SingleTenantLauncher detected, deferring shutdown to host JVM");
        VMLog.dumpStack("SingleTenantLauncher detected, deferring shutdown to host JVM");

        // When the JNI-mode flag is set, the host JVM itself is shut down with the exit code.
        // Otherwise the launcher process, if any, is told that the container exited.
        if (Flag.getBoolean("com.obnonex.jnimode")) {
            Main.shutdownJVM(mtrxd);
        } else {
            // not JNI mode
            notifyExited(mtrxd);
        }
    }
    
    private void notifyExited(int exitCode) {
        this.container.notifyExited(exitCode);		
    }

    /**
     * Registers a guest shutdown hook.
     *
     * @param hookInstance
     * @throws IllegalStateException If the VM is shutting down
     * @throws IllegalArgumentException If hook has been registered already; OR
     * not a valid Thread object
     */
    void addShutdownHook(final Thread hookInstance) {
        final List<HostThread> hooks = hooksList;
        if (hooks == null) {
            throw new IllegalStateException("Shutdown in progress");
        }
        synchronized (hooks) {
            if (VCState >= 2) {
                throw new IllegalStateException("Shutdown in progress");
            }
            // Accepts only an unstarted HostThread of this container, and only once. It is
            // rejected after shutdown reaches state 2.
            if (hookInstance.getState() != Thread.State.NEW || !(hookInstance instanceof HostThread)
                    || !doesThreadBelongToThisJvc(hookInstance)) {
                throw new IllegalArgumentException();
            }
            if (hooks.contains(hookInstance)) {
                throw new IllegalArgumentException("Hook previously registered");
            }
            hooks.add((HostThread) hookInstance);
        }
    }

    boolean removeShutdownHook(final Thread hookThread) {
        final ArrayList<HostThread> hooks = hooksList;
        if (hooks == null) {
            throw new IllegalStateException("Shutdown in progress");
        }
        synchronized (hooks) {
            if (VCState >= 2) {
                throw new IllegalStateException("Shutdown in progress");
            }
            // Returns false when the hook was not registered.
            if (hookThread == null)
			 {
                throw new NullPointerException("null is not allowed here");
            }
			return hooksList.remove(hookThread);
        }
    }

    /**
	 * returns a string representation of an Object.
	 * 
	 * @see java.lang.Object#toString()
	 */
    @Override
	@Deprecated
    public String toString() {
		// Delegates to the container, so the text identifies the container rather than this
		// object.
		return this.container.toString();
    }

    boolean shuttingDown() {
        return shuttingDown;
    }

    private void setShuttingDown(boolean shuttingDown) {
        this.shuttingDown = shuttingDown;
    }

    ContainerThreadGroup getThreadGroup() {
        return threadGroup;
    }

    BootstrapClassLoader getBootstrapClassLoader() {
        return bootstrapClassLoader;
    }

    void setBootstrapClassLoader(BootstrapClassLoader bootstrapClassLoader) {
        this.bootstrapClassLoader = bootstrapClassLoader;
    }

    ConsoleBackend getConsoleBackend() {
        return consoleBackend;
    }

    void setConsoleBackend(ConsoleBackend consoleBackend) {
        this.consoleBackend = consoleBackend;
    }

    Properties getJvcProperties() {
        return jvcProperties;
    }

    void setJvcProperties(Properties jvcProperties) {
        this.jvcProperties = jvcProperties;
    }

    ReflectBackend getReflectBackend() {
        return reflectBackend;
    }

    void setReflectBackend(ReflectBackend reflectBackend) {
        this.reflectBackend = reflectBackend;
    }

    CMMBackend getCMMBackend() {
        return cmmBackend;
    }

    void setCMMBackend(CMMBackend cMMBackend) {
        // Expected to be set once, and a second set is reported through the assertion.
        if (this.cmmBackend != null) {
            VMLog.__assert(false,"resetting singleton cmmBackend field");
        }
        this.cmmBackend = cMMBackend;
    }

    /**
     * Gets the agent guest accessor.
     *
     * @return the agent guest accessor
     */
    public AgentGuestAccessor getAgentGuestAccessor() {
        return agentGuestAccessor;
    }

    /**
     * Sets the agent guest accessor.
     *
     * @param agentGuestAccessor the new agent guest accessor
     */
    public void setAgentGuestAccessor(AgentGuestAccessor agentGuestAccessor) {
        // Set-once: a second call is reported and fails with InternalError.
        if (this.agentGuestAccessor != null) {
            VMLog.__assert(false,"resetting singleton agentGuestAccessor field");
            throw new InternalError("Agent error");
        }
        this.agentGuestAccessor = agentGuestAccessor;
    }

    /**
     * Requires the jvc properties to be set. Example with home /h on a colon-separated system:
     * sun.boot.class.path lib/rt.jar:/opt/x.jar and user boot path a.jar give /h/lib/rt.jar,
     * /opt/x.jar, then a.jar as resolved by PathUtils, all as URLs.
     */
    URL[] getBootstrapClassPath() throws IOException {
        // The boot class path is sun.boot.class.path from jvc.properties
        // followed by the user boot class path from the command line

        File Home = RuntimeEnvironment.getInstance().getContainerHome();

        String bootClassPathJVC = getJvcProperties().getProperty("sun.boot.class.path");
        if (bootClassPathJVC == null) {
            VMLog.error("sun.boot.class.path does not exist in jvc.properties");
            throw new IllegalArgumentException("Property sun.boot.class.path does not exist in "
                    + new File(Home, "jvc.properties").getPath());
        }

        String[] bootPaths = expandJvcRuntimePaths(Home, bootClassPathJVC);

        //handle User boot class path by adding additional paths passed from command line
        String userBootPaths = container.getUserBootClassPath();

        String[] cmdlineExtensionPaths = new String[0];
        String filteredCmdlineExtensionPaths = PathUtils.filterEmptyPaths(userBootPaths);
        if (!filteredCmdlineExtensionPaths.isEmpty()) {
            //These are relatives paths and need to be resolved
            cmdlineExtensionPaths = PathUtils.resolvePaths(filteredCmdlineExtensionPaths);
        }

        String[] combinedExtensionPaths = new String[bootPaths.length + cmdlineExtensionPaths.length];
        System.arraycopy(bootPaths, 0, combinedExtensionPaths, 0, bootPaths.length);
        System.arraycopy(cmdlineExtensionPaths, 0, combinedExtensionPaths, bootPaths.length, cmdlineExtensionPaths.length);

        URL[] bootclasspathURLs = PathUtils.convertIntoURLs(combinedExtensionPaths);

        return bootclasspathURLs;
    }

    /**
     * Expand all relative boot paths specified in configuration
     *
     * @param obnonexHome directory relative paths are resolved against
     * @param paths path-separator separated list of paths
     */
    private static String[] expandJvcRuntimePaths(File obnonexHome,String paths) {
        if (paths != null) {
            // split takes a regex, and the platform separators : and ; have no special meaning in
            // one. Absolute entries are kept as given, and relative ones are placed under the home
            // directory.
            String[] splitPaths = paths.split(File.pathSeparator);
            for (int i = 0; i < splitPaths.length; i++) {
                if (!Paths.get(splitPaths[i]).isAbsolute()) {
                    splitPaths[i] = new File(obnonexHome,splitPaths[i]).getPath();
                }
            }
            return splitPaths;
        }

        // Null gives an empty array instead of failing.
        return new String[0];
    }

    BootInfo getBootInfo() {
        return bootInfo;
    }

    void setBootInfo(BootInfo bootInfo) {
        this.bootInfo = bootInfo;
    }

    BootHelper getBootHelper() {
        return bootHelper;
    }


    void setBootHelper(BootHelper bootHelper) {
        this.bootHelper = bootHelper;
    }

    private static final String BASE_JVC_THREAD_GROUP_NAME = "ContainerGroup-";

}
