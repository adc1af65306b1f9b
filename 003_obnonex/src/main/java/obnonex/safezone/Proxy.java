/*
 * Entry class whose agent hooks do nothing; main sends the program start to Container.main, or,
 * after a completed boot in JNI mode, straight to the configured application's main method.
 */
package obnonex.safezone;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Arrays;

import obnonex.Container;
import obnonex.Messages;

public final class Proxy {
   
    /**
     * Initialized with the class, so loading Proxy creates the shared Logger.
     */
    private final static Logger logger = Logger.getInstance();
    
    private static Method mainMethod = null;

    // Intentionally empty agent entry point
    public static synchronized void premain(String agentArgs, Instrumentation instrumentation) throws Exception {
    }

    // Intentionally empty agent entry point
    public static void premain(String agentArgs) throws Exception {
    }

    // Intentionally empty agent entry point
    public static void agentmain(String agentArgs, Instrumentation instrumentation) throws Exception {
    }

    // Intentionally empty agent entry point
    public static void agentmain(String agentArgs) throws Exception {
    }

    public static void main(String[] args) throws Exception {
        final boolean isBooted = Loader.BootSequence.BOOTED.isCurrent();

        // If not booted yet, delegate to the Container
        if (!isBooted) {
            Container.main(args);

        } else if (Configuration.isJNIMode()) {

            logger.warning(Messages.warnReentryToMain(Arrays.toString(args)));

            if (mainMethod == null) {
                mainMethod = getMainMethod();
            }

            // The array is wrapped so invoke passes it as the single String[] argument rather than
            // spreading it as varargs.
            mainMethod.invoke(null, new Object[] { args });
        } else {
            Container.main(args);
        }
    }

    /**
     * Loads the launcher through the bootstrap loader, takes its initial class loader and loads
     * the configured main class there; getDeclaredMethod finds main(String[]) only when that class
     * declares it itself.
     */
    private static Method getMainMethod() throws Exception {
        final Class<?> mainClass = Class.forName("valvirel.host.launcher.Main", true, null);
        final Method getInitialClassLoader = mainClass.getDeclaredMethod("getSystemClassLoader");

        ClassLoader initialClassLoader = (ClassLoader) getInitialClassLoader.invoke(null);
        
        final Class cls = initialClassLoader.loadClass(Configuration.getMainClass());
        return cls.getDeclaredMethod("main", new Class[] { String[].class });
    }
}
