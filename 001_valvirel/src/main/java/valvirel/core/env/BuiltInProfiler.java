package valvirel.core.env;

import java.lang.instrument.Instrumentation;

import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.DebugOptions;

/**
 * A small profiler of the agent's own start-up, switched on by the system property
 * {@link DebugOptions#BUILT_IN_PROFILER}. It measures from initialize to showNow.
 */
public final class BuiltInProfiler {

    /** Start time in nanoseconds; 0 while the profiler is off. */
    private static long startNanos;

    private BuiltInProfiler() {
    }

    public static void initialize(Instrumentation instrumentation) {
        if (Boolean.getBoolean(DebugOptions.BUILT_IN_PROFILER)) {
            startNanos = System.nanoTime();
        }
    }

    /**
     * Logs the time since initialize, when the profiler is on.
     */
    public static void showNow() {
        if (startNanos != 0) {
            long millis = (System.nanoTime() - startNanos) / 1000000L;
            ConsoleLogger.info("Built-in profiler: " + millis + " ms since agent start");
        }
    }
}
