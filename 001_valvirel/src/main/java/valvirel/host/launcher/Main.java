/*
 * Entry point called with the JVM's Instrumentation and the program arguments. It sets up
 * profiling, the self-test flags, exception tracing and the host environment, then either runs the
 * host unit tests and exits, or starts the host and runs the container through Launcher. The order
 * matters: the self-test properties and the XML parser choice are set before the host environment
 * and host startup read them. Outside JNI mode, once the launcher has been tried, the JVM is ended
 * here with the launcher's status, or with 1 if launching threw.
 */
package valvirel.host.launcher;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.instrument.Instrumentation;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.env.BuiltInProfiler;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.TraceExceptions;
import valvirel.core.env.TraceExceptionsTransformer;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.host.ContainerInitException;
import valvirel.host.HostInit;
import valvirel.host.ProxyCallbackClassLoader;
import valvirel.host.env.HostEnvironment;
import valvirel.host.misc.HostTestRunner;

@Inaccessible
@KeepClass
public class Main {

    // Compile all classes unless configured otherwise.
    static {
        if (System.getProperty("com.obnonex.CompileAllClasses") == null) {
            System.setProperty("com.obnonex.CompileAllClasses", "true");
        }
    }

    @KeepClassMember
    public static void main(final Instrumentation inst, final String[] args)
            throws Exception {

        // A null or empty argument array is rejected before anything is initialized.
        if (args == null || args.length == 0) {
            throw new IllegalArgumentException("Cannot start the plugin without args");
        }

        BuiltInProfiler.initialize(inst);
        BuiltInSelfTest.checkFlags();

        if (TraceExceptions.ENABLED) {
            TraceExceptionsTransformer.initialize(inst);
        }

        if (Flag.getBoolean("com.obnonex.RunSelfTests")) {
            BuiltInSelfTests.enableAllSelfTests();
        }

        // use the DocumentBuilderFactoryImpl shipped with the JDK
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");

        // init host env
        HostEnvironment.init(inst);

        // In unit-test mode the helper calls System.exit, so HostInit.main and the launcher are
        // never reached.
        if (Flag.getBoolean("com.obnonex.debug.unittest")) {
            runHostUnitTestsAndExit();
        }

        HostInit.main(inst, args);

        // Stays 1 when the Launcher constructor or run throws, so a failed launch ends the JVM
        // with status 1.
        int exit = 1;
        try {
            Launcher launcher = new Launcher(args);
            exit = launcher.run();
            if (Flag.getBoolean("com.obnonex.jnimode"))
                VMLog.info(LogCategory.MAIN_LAUNCHER, "JVM has been launched through JNI");

        } catch (Throwable t) {
            VMLog.error(t);
            // A ContainerInitException is unwrapped to its cause so that the underlying failure is
            // reported. An InvalidRuleException prints only its message rather than the whole
            // throwable.
            if (t instanceof ContainerInitException && t.getCause() != null) {
                t = t.getCause();
            }
            if (t instanceof InvalidRuleException) {
                ConsoleLogger.severe(t.getMessage());
            } else {
                ConsoleLogger.severe(t);
            }
        } finally {
            // In JNI mode the host JVM is left running. Otherwise it is ended here, even after a
            // failure.
            if (!Flag.getBoolean("com.obnonex.jnimode"))
                shutdownJVM(exit);
        }
    }

    /**
     * Exits the host VM, running shutdown hooks only if configured to do so.
     */
    public static void shutdownJVM(int exit) {
        // Runtime.exit runs shutdown hooks, including the one Launcher registers to stop the
        // container. Runtime.halt skips every hook.
        if (Flag.getBoolean("com.obnonex.run_shutdown_hooks_on_exit")) {
            VMLog.info(LogCategory.MAIN_LAUNCHER, "Invoking Runtime.exit(" + exit + ") on host JVM...");
            Runtime.getRuntime().exit(exit);
        } else {
            VMLog.info(LogCategory.MAIN_LAUNCHER, "Invoking Runtime.halt(" + exit + ") on host JVM...");
            Runtime.getRuntime().halt(exit);
        }
    }

    private static void runHostUnitTestsAndExit() {
        DebugOptions.setHostUnitTestsRunAndExitMode();
        HostTestRunner hostTestRunner = new HostTestRunner();
        boolean allTestsSucceeded = hostTestRunner.run();
        System.exit(allTestsSucceeded ? 0 : 1);
    }

    /**
     * Delegates to the ProxyCallbackClassLoader#getSystemClassLoader() proxy.
     */
    @KeepClassMember
    public static ClassLoader getSystemClassLoader() {
        return ProxyCallbackClassLoader.getSystemClassLoader();
    }
}
