/*
 * Keeps one lazily created default AsynchronousChannelGroup and sends group status and shutdown
 * calls to the AsynchronousChannelGroupBackend stored in each group's Tag. getDefaultGroup reads
 * the volatile field without a lock and enters the synchronized initDefaultGroup only while it is
 * still null, so at most one default group is opened. That group is opened through the system
 * default AsynchronousChannelProvider, using the executor and pool size of the JRE's default
 * ThreadPool, which the nested PrivilegedAccessor fetches. The hook methods ignore their instance
 * argument and use only the tag's backend.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.spi.AsynchronousChannelProvider;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.nio.channels.AsynchronousChannelGroupBackend;

import sun.nio.ch.ThreadPool;

@Inaccessible
public final class WindowsAsynchronousChannelGroupHooks {
    // The default asynchronous channel group for the system default asynchronous channel provider.
    private static volatile AsynchronousChannelGroup
        defaultChannelGroup;

    // Returns the default AsynchronousChannelGroup, creating it if necessary.
    static AsynchronousChannelGroup getDefaultGroup() throws IOException {
        // The volatile field is read once into a local so that the null test and the returned
        // value come from the same read; once the group exists, later calls return it without
        // taking the lock.
        AsynchronousChannelGroup group =
            defaultChannelGroup;
        return (group != null) ? group : initDefaultGroup();
    }

    private static synchronized AsynchronousChannelGroup initDefaultGroup() throws IOException {
        // Checked again under the class lock because two threads can both see null in
        // getDefaultGroup; without this check the second thread would open another group and
        // overwrite the first.
        if (defaultChannelGroup == null) {
            // Executor and size are read before the group is opened, so an exception from
            // ThreadPool leaves the field null and a later call tries again.
            ExecutorService pool = PrivilegedAccessor.getDefaultGroupExecutor();
            int poolSize = PrivilegedAccessor.getDefaultGroupSize();

            // The field is assigned only after openAsynchronousChannelGroup returns, so if opening
            // throws IOException, no half-made group is published.
            defaultChannelGroup = AsynchronousChannelProvider.provider().
                openAsynchronousChannelGroup(pool, poolSize);
        }

        return defaultChannelGroup;
    }

    /**
     * The cast assumes the tag's reference was set to an AsynchronousChannelGroupBackend; any
     * other type throws ClassCastException, and a null reference throws NullPointerException in
     * the calling hook.
     */
    private static AsynchronousChannelGroupBackend getBackend(final Tag tag) {
        return (AsynchronousChannelGroupBackend)tag.reference;
    }

    @MethodHookFor(override = false, jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}, method = "sun/nio/ch/AsynchronousChannelGroupImpl.isShutdown()Z")
    public static boolean isShutdown(final Tag tag, final AsynchronousChannelGroup instance) {
        return getBackend(tag).isShutdown();
    }

    @MethodHookFor(override = false, jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}, method = "sun/nio/ch/AsynchronousChannelGroupImpl.isTerminated()Z")
    public static boolean isTerminated(final Tag tag, final AsynchronousChannelGroup instance) {
        return getBackend(tag).isTerminated();
    }

    @MethodHookFor(override = false, jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}, method = "sun/nio/ch/AsynchronousChannelGroupImpl.shutdown()V")
    public static void shutdown(final Tag tag, final AsynchronousChannelGroup instance) {
        getBackend(tag).shutdown();
    }

    @MethodHookFor(override = false, jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}, method = "sun/nio/ch/AsynchronousChannelGroupImpl.shutdownNow()V")
    public static void shutdownNow(final Tag tag, final AsynchronousChannelGroup instance) throws IOException {
        getBackend(tag).shutdownNow();
    }

    @MethodHookFor(override = false, jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}, method = "sun/nio/ch/AsynchronousChannelGroupImpl.awaitTermination(JLjava/util/concurrent/TimeUnit;)Z")
    public static boolean awaitTermination(final Tag tag,
                                           final AsynchronousChannelGroup instance,
                                           final long timeout,
                                           final TimeUnit unit) throws InterruptedException {
        // The backend takes a timeout in milliseconds; TimeUnit.convert truncates, so 1500
        // microseconds becomes 1 ms and 999 microseconds becomes 0, and values that would overflow
        // saturate at Long.MAX_VALUE.
        return getBackend(tag).
            awaitTermination(TimeUnit.MILLISECONDS.convert(timeout, unit));
    }

    /**
     * Holds the calls into the JRE's internal ThreadPool, which supplies the executor and size for
     * the default group.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static ExecutorService getDefaultGroupExecutor() {
            return ThreadPool.getDefault().executor();
        }

        static int getDefaultGroupSize() {
            return ThreadPool.getDefault().poolSize();
        }
    }
}
