/*
 * Holds the limits applied while objects are deserialized, each exposed as a single comparison.
 * The limits are a byte-read cap read once from a flag at class load, a cap on method invocations
 * and a sleep cap. DeserialBackend and DeserialRule check counts against these and log the limits.
 */
package valvirel.core.jaf.deserial;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;

import valvirel.core.config.Flag;

public final class DeserialAccessController {
    private static final boolean DEBUG_BUILD;
    private static long MAX_BYTES;
    /**
     * 16 * 1024 * 1024 = 16777216 bytes, used when the flag is unset.
     */
    private static final long MAX_BYTES_DEFAULT = 16L * 1024L * 1024L;
    private static final int MAX_INVOCATIONS = 100000;
    private static final long MAX_SLEEP_MILLIS = 2500L;

    static {
        DEBUG_BUILD = BuildInfo.isDebugBuild();
        Integer bytes = Flag.getInteger("com.obnonex.DeserialMaxRead");
        if (bytes != null) {
            // A flag value of -1 raises the cap to Integer.MAX_VALUE; any other value, including
            // 0, is used as is.
            if (bytes == -1) {
                MAX_BYTES = Integer.MAX_VALUE;
            } else {
                MAX_BYTES = bytes;
            }
        } else {
            MAX_BYTES = MAX_BYTES_DEFAULT;
        }
        if (DEBUG_BUILD) {
            VMLog.debug(LogCategory.DESERIAL, "MAX_BYTES=" + MAX_BYTES);
        }
    }

    public static boolean isSleepAllowed(long millis) {
        // The check is strict, so 2499 ms is allowed and 2500 ms is not.
        return millis < MAX_SLEEP_MILLIS;
    }

    static boolean isMethodInvocationAllowed(int methodInvocations) {
        // The check is inclusive, so a count of 100000 passes and 100001 fails.
        return methodInvocations <= MAX_INVOCATIONS;
    }

    static int getMaxInvocationsLimit() {
        return MAX_INVOCATIONS;
    }

    public static boolean hasMaximumBytesReadReached(long bytesRead) {
        // The check is strict, so reading exactly MAX_BYTES bytes is still within the limit.
        return bytesRead > MAX_BYTES;
    }

    static long getMaxBytesLimit() {
        return MAX_BYTES;
    }
}
