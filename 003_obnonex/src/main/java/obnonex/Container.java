/*
 * Entry points for starting as a Java agent at JVM startup or as a main class; the first Container
 * constructed is kept in a static field, and main starts it only once it exists, otherwise it
 * prints agent information.
 */
package obnonex;

import java.lang.instrument.Instrumentation;

import obnonex.safezone.Help;
import obnonex.safezone.Loader;

public final class Container extends Loader {
    private static volatile Container LOADER;

    public Container(final ClassLoader parent) throws Exception {
        super(parent);
        // A second construction after one has registered fails.
        if (LOADER != null)
            throw new UnsupportedOperationException(Messages.AGENT_INITIALIZED_EXCEPTION);
        LOADER = this;
    }

    public static void install() {
        if (LOADER == null)
            Loader.bootVM();
    }

    public static void premain(final String args, final Instrumentation instrumentation) throws Exception {
        Loader.bootAgent(args, instrumentation);
    }

    public static void agentmain(final String args, final Instrumentation instrumentation) throws Exception {
        // Attaching after JVM startup is always refused.
        throw new UnsupportedOperationException(Messages.UNSUPPORTED_STARTUP_ORDER_EXCEPTION);
    }

    public static void main(final String[] args) {
        if (LOADER == null) {
            Help.showAgentInfo(args);
            return;
        }
        if (Help.showContainerInfo(args))
            return;

        LOADER.startContainer(args);
    }
}
