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

/**
 * The method hooks for <code>AsynchronousChannelGroupImpl</code> are defined in this class.
 * Each hook delegates to the host group backend that belongs to the guest group.
 *
 * @see valvirel.handle.nio.channels.UnixAsynchronousChannelProviderHooks
 */
@Inaccessible
public final class UnixAsynchronousChannelGroupHooks {

	/** Default global channel group */
	private static volatile AsynchronousChannelGroup defaultChannelGroup;

	/**
	 * Returns the default global channel group, creating it on first use.
	 *
	 * @return Default global channel group.
	 * @throws java.io.IOException If an I/O error occurs.
	 */
	static AsynchronousChannelGroup getDefaultGroup() throws IOException {
		// Read the volatile field once so the check and the return see the same value. Once the
		// group exists, this path takes no lock.
		AsynchronousChannelGroup group = defaultChannelGroup;
		if (group != null)
			return group;
		else {
			// The slow path runs under the class lock, so concurrent first callers all receive the
			// same group.
			return initDefaultGroup();
		}
	}

	/**
	 * Creates the default global channel group if it does not exist yet.
	 *
	 * @return Default global channel group.
	 * @throws java.io.IOException If an I/O error occurs.
	 */
	private static synchronized AsynchronousChannelGroup initDefaultGroup() throws IOException {
		// Checked again under the lock because another thread may have created the group after the
		// unlocked read. Without this, a second group would be opened and the first one dropped.
		if (defaultChannelGroup == null) {
			// Get the default thread pool
			ExecutorService executorService = PrivilegedAccessor.getDefaultGroupExecutor();
			// The default group reuses the executor and pool size of the platform's default
			// ThreadPool.
			int poolSize = PrivilegedAccessor.getDefaultGroupSize();
			// Open the default channel group (Port)
			defaultChannelGroup = AsynchronousChannelProvider
					.provider()
					.openAsynchronousChannelGroup(executorService, poolSize);
		}
		// The field is written only while holding the lock. Being volatile, it publishes the fully
		// opened group to readers on the unlocked path.
		return defaultChannelGroup;
	}

	/**
	 * Each group hook finds its backend through the provider hook, so on an unsupported provider
	 * every hook throws IllegalStateException.
	 */
	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/AsynchronousChannelGroupImpl.isShutdown()Z",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static boolean isShutdown(Tag tag, AsynchronousChannelGroup $this$) {
		// get group backend for provided group port tag
		AsynchronousChannelGroupBackend backend = UnixAsynchronousChannelProviderHooks
				.getProviderHook()
				.getBackendFromPort($this$);
		return backend.isShutdown();
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/AsynchronousChannelGroupImpl.isTerminated()Z",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static boolean isTerminated(Tag tag, AsynchronousChannelGroup $this$) {
		// get group backend for provided group port tag
		AsynchronousChannelGroupBackend backend = UnixAsynchronousChannelProviderHooks
				.getProviderHook()
				.getBackendFromPort($this$);
		return backend.isTerminated();
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/AsynchronousChannelGroupImpl.shutdown()V",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static void shutdown(Tag tag, AsynchronousChannelGroup $this$) {
		// get group backend for provided group port tag
		AsynchronousChannelGroupBackend backend = UnixAsynchronousChannelProviderHooks
				.getProviderHook()
				.getBackendFromPort($this$);
		backend.shutdown();
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/AsynchronousChannelGroupImpl.shutdownNow()V",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static void shutdownNow(Tag tag, AsynchronousChannelGroup $this$) throws IOException {
		// get group backend for provided group port tag
		AsynchronousChannelGroupBackend backend = UnixAsynchronousChannelProviderHooks
				.getProviderHook()
				.getBackendFromPort($this$);
		backend.shutdownNow();
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/AsynchronousChannelGroupImpl.awaitTermination(JLjava/util/concurrent/TimeUnit;)Z",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static boolean awaitTermination(Tag tag, AsynchronousChannelGroup $this$, long timeout, TimeUnit unit)
			throws InterruptedException {
		// deduce timeoutMillis
		long timeoutMillis = TimeUnit.MILLISECONDS.convert(timeout, unit);
		// get group backend for provided group port tag
		AsynchronousChannelGroupBackend backend = UnixAsynchronousChannelProviderHooks
				.getProviderHook()
				.getBackendFromPort($this$);
		// TimeUnit.convert truncates: 1500 microseconds becomes 1 ms, and anything below 1 ms
		// becomes 0. Values too large for milliseconds saturate at Long.MAX_VALUE.
		return backend.awaitTermination(timeoutMillis);
	}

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
