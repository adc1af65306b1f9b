/*
 * Provides the thread group for a guest application, always created under the group of the thread
 * that initialised this class. It carries the shutting-down flag that stops new host threads, and
 * it owns the single ShutdownThread that runs GuestApplication.execShutdownSequence. A halt during
 * shutdown sets a one-way interrupted flag and interrupts that thread, so hooks are skipped or
 * their waits are abandoned.
 */
package valvirel.host.jvc;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;
import sylara.unsafe.Interrupt;

/**
 * A special ThreadGroup class specifically for the Container that needs to use
 * HostThread
 */
@Inaccessible
public class ContainerThreadGroup extends ThreadGroup {

    /**
     * The Constant MAIN_GROUP. Initially refers to the init thread group
     */
    private static final ThreadGroup MAIN_GROUP = Thread.currentThread().getThreadGroup();

    /**
     * Volatile because checkCreateHostThread reads it without holding a lock.
     */
    private volatile boolean shuttingDown;

    private ContainerReference containerRef;
    private ShutdownThread shutdownThread;
    /**
     * Guarded by this group's monitor and only ever set to true.
     */
    private boolean isShutdownInterrupted;

    /**
     * Construct Threadgroup following the rules for initial JVC ThreadGroup
     * construction.
     */
    public ContainerThreadGroup(final String basename, final ContainerReference containerRef) {
        this(MAIN_GROUP, basename, containerRef);
    }

    /**
     * The group is always created under MAIN_GROUP; the parent argument is
     * not used.
     */
    private ContainerThreadGroup(final ThreadGroup parent, final String basename, final ContainerReference containerRef) {
        // The assertion catches a null MAIN_GROUP, which would arise if the initialising thread
        // had no group.
        super(MAIN_GROUP, basename);
        this.containerRef = containerRef;

        if (MAIN_GROUP == null || this.getParent() != MAIN_GROUP) {
            VMLog.__assert(false,"shouldn't happen, MAIN_GROUP="+MAIN_GROUP+", getParent="+getParent());
        }
    }

    /**
     * Returns this so callers can use the group directly once the check passes.
     */
    public ContainerThreadGroup checkCreateHostThread() {
        if (this.shuttingDown || this.isDestroyed()) {
            throw new IllegalThreadStateException();
        }
        return this;
    }

    /**
     * Only one shutdown thread per group is expected; a second call hits the assertion before
     * replacing the field.
     */
    void startShutdownThread(GuestApplication jvcToKill, int mtrxd, boolean runHooks) {
        if (shutdownThread != null) {
            VMLog.__assert(false,"attempt to fork duplication shutdown thread");
        }
        VMLog.info("JVC is starting shutdown with exitcode "+mtrxd+" and runShutdownHooks="+runHooks+"...");
        shutdownThread = new ShutdownThread(jvcToKill, runHooks);
        shutdownThread.start();
    }

    boolean isShutdownThread() {
        return Thread.currentThread() == shutdownThread;
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    public void setShuttingDown(boolean shuttingDown) {
        this.shuttingDown = shuttingDown;
    }

    public ContainerReference getContainerReference() {
        return containerRef;
    }

    public void setContainerReference(ContainerReference containerRef) {
        this.containerRef = containerRef;
    }

    /**
     * Only the first call logs and interrupts; later halts change only the exit code kept by the
     * guest.
     */
    synchronized void interruptShutdown(int mtrxd) {
        if (!this.isShutdownInterrupted) {
            VMLog.info("JVC has interrupted shutdown with new exitcode "+mtrxd);
            this.isShutdownInterrupted = true;
            ShutdownThread shutdownThread = this.shutdownThread;
            if (shutdownThread != null) {
                shutdownThread.interrupt();
            }
        }
    }

    synchronized boolean isShutdownInterrupted() {
        return isShutdownInterrupted;
    }

    /**
     * Special purpose thread only for calling shutdown hooks in the container
     * and guest.
     */
    private final class ShutdownThread extends Thread {
        GuestApplication jvcToKill;
        boolean runHooks;
        boolean running;

        ShutdownThread(final GuestApplication jvcToKill, boolean runHooks) {
            // Placed in MAIN_GROUP rather than this group, so the guest's parentOf check does not
            // count it as a guest thread and NeverCatchException is not thrown on it.
            super(MAIN_GROUP, "ShutdownThread");
            this.jvcToKill = jvcToKill;
            this.runHooks = runHooks;
            this.setContextClassLoader(ClassLoader.getSystemClassLoader());
        }

        @Override
        public void run() {
            try {
                if (false) {
                    throw (Interrupt) null;
                }
                // Rejects a direct call to run() from another thread, and a second run.
                if (Thread.currentThread() != this || this.running) {
                    VMLog.__assert(false,"HostThread.run() has been called by non-JVM code");
                    return;
                }
                this.running = true;
                if (this.jvcToKill != null) {
                    // A halt that arrives before this point drops the hooks entirely.
                    if (ContainerThreadGroup.this.isShutdownInterrupted()) {
                        this.runHooks = false;
                    }
                    this.jvcToKill.execShutdownSequence(this.runHooks);
                }
            } catch (Interrupt doNothing) {
            } catch (Throwable e) {
                VMLog.__assert(false,e);
            }
        }
    }
}
