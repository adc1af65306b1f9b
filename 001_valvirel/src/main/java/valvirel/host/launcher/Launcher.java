/*
 * Creates the container from the program arguments and then runs it. In JNI mode the host start is
 * triggered and run() returns 0 once HostInit.start returns, without waiting for an exit status.
 * Otherwise the container is launched as a guest process and run() blocks until the container
 * reports its exit status. The constructor creates the container singleton that run() and the
 * shutdown hook later fetch. In the guest path, the launching thread, the container and the JVM
 * shutdown hook all meet on one GuestProcess monitor.
 */
package valvirel.host.launcher;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.Environment;
import valvirel.core.jaf.RulesUpdaterService;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.MethodAccess;
import valvirel.host.HostInit;
import valvirel.host.jvc.Container;

@Inaccessible
public class Launcher {

    /**
     * Resolved by internal name and descriptor, and invoked only on hosts that report Java 8 or
     * older.
     */
    private static final MethodAccess<Void> RUN_FINALIZERS_ON_EXIT =
            new MethodAccess<>(BuiltInSelfTest.REFLECTION, "java/lang/Runtime.runFinalizersOnExit(Z)V");

    Launcher(String[] args) throws Throwable {
        Container.createInstance(args);
        if (Flag.getBoolean("com.obnonex.rules.autoreload")) {
            RulesUpdaterService rulesUpdaterService = new RulesUpdaterService(Environment.getEnvironment().getJaf());
            rulesUpdaterService.start();
        }
    }

    public int run() throws Throwable {
        if (Flag.getBoolean("com.obnonex.run_finalizers_on_exit")) {
            if (JREInfo.getHostInfo().isJava8Minus()) { // is Java 8 and below
                RUN_FINALIZERS_ON_EXIT.invokeStatic(true);
            }
            VMLog.info(LogCategory.LAUNCHER, "Runtime.runFinalizersOnExit(boolean) set to TRUE");
        }

        if (Flag.getBoolean("com.obnonex.jnimode")) {
            HostInit.start(Container.instance());
            return 0;
        } else {
            // The status the container passes to containerExited becomes the result of run.
            GuestProcess p = GuestProcess.launch();
            return p.waitFor();
        }
    }

    public static abstract class Process {
        public abstract void containerExited(int status);
    }

    /**
     * exitStatus is written before the volatile exited flag, and both are written under the
     * monitor, so a waiter that sees exited also sees the status.
     */
    private static class GuestProcess extends Process {

        private int exitStatus;
        private volatile boolean exited;

        /**
         * Starts the container with this process registered as its launcher,
         * and installs a shutdown hook that stops the container.
         */
        public static GuestProcess launch() throws Throwable {
            final GuestProcess p = new GuestProcess();
            Runtime.getRuntime().addShutdownHook(p.new ShutdownGuestApplication());
            final Container c = Container.instance();
            c.setLauncherProcess(p);
            HostInit.start(c);
            return p;
        }

        public synchronized int waitFor() throws InterruptedException {
            // The loop covers spurious wakeups, and it skips waiting when the container already
            // exited before waitFor was called.
            while (!exited) {
                wait();
            }
            return exitStatus;
        }

        // called by the Container when it exits
        @Override
        public synchronized void containerExited(int status) {
            exitStatus = status;
            exited = true;
            notifyAll();
        }

        private class ShutdownGuestApplication extends Thread {

            public void run() {

                final Container container = Container.instance();

                // Only a live container is told to exit with -1. The hook then blocks until
                // containerExited is called, so it does not return before the container has
                // stopped.
                if (!container.containerIsDead()) {
                    container.doExit(-1);
                    try {
                        waitFor();
                    } catch (InterruptedException ie) {
                        VMLog.error("Host shutdown hook was interrupted? This should never happen!");
                    }
                }
            }
        }
    }
}
