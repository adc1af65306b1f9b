package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.spi.AsynchronousChannelProvider;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.nio.channels.AsynchronousChannelGroupBackend;
import valvirel.host.nio.channels.AsynchronousChannelUtils;
import valvirel.host.nio.channels.AsynchronousServerSocketChannelBackend;
import valvirel.host.nio.channels.AsynchronousSocketChannelBackend;

/**
 * The method hooks for the Linux, Solaris and AIX <code>AsynchronousChannelProvider</code> implementations
 * are defined in this class. Platform specific parts are supplied by the subclasses.
 *
 * @see valvirel.handle.nio.channels.UnixAsynchronousChannelGroupHooks
 */
@Inaccessible
public abstract class UnixAsynchronousChannelProviderHooks {

	/** Return the platform specific provider hook.  */
	static UnixAsynchronousChannelProviderHooks getProviderHook() {
		// The platform is detected on first use and then cached, checking Solaris, then Linux,
		// then AIX. On an unsupported provider the field stays null, so every call throws again.
		if (providerHook == null) {
			if (AsynchronousChannelUtils.isSolarisChannelProvider()) {
				providerHook = new SolarisAsynchronousChannelProviderHooks();
			} else if (AsynchronousChannelUtils.isLinuxChannelProvider()) {
				providerHook = new LinuxAsynchronousChannelProviderHooks();
			} else if (AsynchronousChannelUtils.isAixChannelProvider()) {
				providerHook = new AixAsynchronousChannelProviderHooks();
			} else
				throw new IllegalStateException(
						"Unsupported channel provider: " + AsynchronousChannelUtils.getHostProviderName());
		}

		// Once set, the same subclass instance serves all hooks for the rest of the run.
		return providerHook;
	}

	/**
	 * This must be the fully qualified class name, because checkDefaultProvider compares it with
	 * provider.getClass().getName().
	 */
	abstract String getGuestProviderName();

	/**
	 * getBackendFromPort must invert this method. Every hook that receives a group looks up its
	 * backend this way, including the default group.
	 */
	abstract AsynchronousChannelGroup newUnixPort(AsynchronousChannelProvider guest, AsynchronousChannelGroupBackend backend);

	abstract AsynchronousChannelGroupBackend getBackendFromPort(AsynchronousChannelGroup port);


	/*
	 * The tag of each opened channel carries the channel backend as its reference.
	 */


	/** The platform provider. */
	private static UnixAsynchronousChannelProviderHooks providerHook;

	/** Default global channel provider shared by all channels. */
	static AsynchronousChannelProvider defaultChannelProvider;


	/**
	 * Ensures that the given provider is the single guest default provider, recording it on first use.
	 *
	 * @throws IOException If the provider has an unsupported type or is a different instance.
	 */
	private static synchronized void checkDefaultProvider(AsynchronousChannelProvider provider) throws IOException {
		// Identity fast path: every call after the first accepted provider returns here without
		// touching the name check.
		if (provider == defaultChannelProvider)
			return;

		// The type check comes before the instance check, so a provider of a foreign class is
		// reported as unsupported even when no default has been recorded yet.
		if (!provider.getClass().getName().equals(getProviderHook().getGuestProviderName())) {
			throw new IOException("Unsupported AsynchronousChannelProvider type");
		}

		// Only one instance of the guest provider class is ever accepted. A second, distinct
		// instance of the same class is rejected rather than replacing the first.
		if (defaultChannelProvider != null) {
			throw new IOException("Invalid AsynchronousChannelProvider instance");
		} else {
			// The first accepted provider stays recorded for good; nothing here resets it.
			defaultChannelProvider = provider;
		}
	}

	/**
	 * Enter hook for <code>group()</code>; the original method runs unchanged.
	 */
	@EnterHookFor(
			override = false,
			method = "sun/nio/ch/UnixAsynchronousSocketChannelImpl.group()Lsun/nio/ch/AsynchronousChannelGroupImpl;",
			os = {OSInfo.LINUX, OSInfo.SOLARIS},
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static Action group(Tag tag, AsynchronousSocketChannel channel) {
		// group is not replaced
		return Action.NOP;
	}

	/** Access to {@link java.nio.channels.AsynchronousSocketChannel#provider}. */
	private static FieldAccess socketProviderFieldAccess;

	/**
	 * Return new asynchronous socket channel.
	 * The guest channel is allocated without running its constructor, gets the provider set
	 * and is tagged with the backend.
	 *
	 * @param provider
	 * @param backend
	 * @return Native channel.
	 */
	static AsynchronousSocketChannel newSocketChannel(AsynchronousChannelProvider provider, AsynchronousSocketChannelBackend backend) {
		// allocate instance
		if (asyncSocketChannelAccess == null)
			asyncSocketChannelAccess = new ObjectAccess<AsynchronousSocketChannel>(BuiltInSelfTest.IO,
					"sun.nio.ch.UnixAsynchronousSocketChannelImpl");
		// With the constructor skipped, every field of the channel keeps its default value until
		// set below. The tag reference is the only link from the guest channel to its backend.
		AsynchronousSocketChannel channel = asyncSocketChannelAccess.allocateInstance();

		// set the provider field
		if (socketProviderFieldAccess == null)
			socketProviderFieldAccess = new FieldAccess(BuiltInSelfTest.IO,
					"java/nio/channels/AsynchronousSocketChannel.provider");
		// AsynchronousChannel.provider() reads this field, so without this write it would return
		// null.
		socketProviderFieldAccess.setObject(channel, provider);

		// set tag content
		TagAccessor.getTag(channel).reference = backend;

		// return instance
		return channel;
	}

	/** Allocator for <code>sun.nio.ch.UnixAsynchronousSocketChannelImpl</code>. */
	private static ObjectAccess<AsynchronousSocketChannel> asyncSocketChannelAccess;


	/**
	 * Enter hook for <code>group()</code>; the original method runs unchanged.
	 */
	@EnterHookFor(
			override = false,
			method = "sun/nio/ch/UnixAsynchronousServerSocketChannelImpl.group()Lsun/nio/ch/AsynchronousChannelGroupImpl;",
			os = {OSInfo.LINUX, OSInfo.SOLARIS},
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static Action group(Tag tag, AsynchronousServerSocketChannel channel) {
		// group is not replaced
		return Action.NOP;
	}

	/** Access to {@link java.nio.channels.AsynchronousServerSocketChannel#provider}. */
	private static FieldAccess serverSocketProviderFieldAccess;

	/**
	 * Return a new asynchronous server socket channel.
	 * @param group
	 * @param backend
	 * @return Native socket.
	 */
	static AsynchronousServerSocketChannel newServerSocketChannel(AsynchronousChannelGroup group, AsynchronousServerSocketChannelBackend backend) {
		// allocate instance
		if (asyncServerSocketAccess == null)
			asyncServerSocketAccess = new ObjectAccess<AsynchronousServerSocketChannel>(BuiltInSelfTest.IO,
					"sun.nio.ch.UnixAsynchronousServerSocketChannelImpl");
		AsynchronousServerSocketChannel channel = asyncServerSocketAccess.allocateInstance();

		// set provider
		if (serverSocketProviderFieldAccess == null)
			serverSocketProviderFieldAccess = new FieldAccess(BuiltInSelfTest.IO,
					"java/nio/channels/AsynchronousServerSocketChannel.provider");
		// Unlike newSocketChannel, the provider comes from the group rather than being passed in.
		// For a null group argument, that is the provider of the default group.
		serverSocketProviderFieldAccess.setObject(channel, group.provider());

		// set tag content
		TagAccessor.getTag(channel).reference = backend;

		// return instance
		return channel;
	}

	/** Allocator for <code>sun.nio.ch.UnixAsynchronousServerSocketChannelImpl</code>. */
	private static ObjectAccess<AsynchronousServerSocketChannel> asyncServerSocketAccess;


	/**
	 * checkDefaultProvider runs first, so a foreign or second provider fails with IOException
	 * before the factory is checked or any backend is opened. nThreads is passed on unchanged.
	 */
	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/LinuxAsynchronousChannelProvider.openAsynchronousChannelGroup(ILjava/util/concurrent/ThreadFactory;)Ljava/nio/channels/AsynchronousChannelGroup;",
			os = OSInfo.LINUX,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static AsynchronousChannelGroup openAsynchronousChannelGroup(Tag tag, AsynchronousChannelProvider $instance,
	                                                                    int nThreads, ThreadFactory factory)
			throws IOException {
		// do checks on default provider
		checkDefaultProvider($instance);

		// do null check on factory
		if (factory == null)
			throw new NullPointerException();

		// initialize group backend
		AsynchronousChannelGroupBackend backend = AsynchronousChannelGroupBackend.openChannelGroup(nThreads,
				new ThreadFactoryGuestAccessorImpl(factory));

		// port the backend
		return getProviderHook().newUnixPort($instance, backend);
	}

	/**
	 * The guest executor is wrapped in an accessor before it reaches the backend. initialSize is
	 * passed on unchanged, and a null executor is rejected only after the provider check.
	 */
	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/LinuxAsynchronousChannelProvider.openAsynchronousChannelGroup(Ljava/util/concurrent/ExecutorService;I)Ljava/nio/channels/AsynchronousChannelGroup;",
			os = OSInfo.LINUX,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static AsynchronousChannelGroup openAsynchronousChannelGroup(Tag tag, AsynchronousChannelProvider $instance,
	                                                                    ExecutorService executor, int initialSize)
			throws IOException {
		// do checks on default provider
		checkDefaultProvider($instance);

		// do null check on executor service
		if (executor == null)
			throw new NullPointerException();

		// initialize group backend
		AsynchronousChannelGroupBackend backend = AsynchronousChannelGroupBackend.openChannelGroup(
				ExecutorServiceGuestAccessorImpl.getGuestAccessor(executor), initialSize);

		// port the backend
		return getProviderHook().newUnixPort($instance, backend);
	}

	/**
	 * Opens a socket channel backend in the given group (or the default group) and wraps it in a guest channel.
	 *
	 * @param $instance <code>LinuxAsynchronousChannelProvider</code> instance.
	 * @param group <code>AsynchronousChannelGroupImpl</code> instance, or null for the default group.
	 * @return Native asynchronous socket channel.
	 * @throws IOException If any I/O error occurs.
	 */
	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/LinuxAsynchronousChannelProvider.openAsynchronousSocketChannel(Ljava/nio/channels/AsynchronousChannelGroup;)Ljava/nio/channels/AsynchronousSocketChannel;",
			os = OSInfo.LINUX,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static AsynchronousSocketChannel openAsynchronousSocketChannel(Tag tag1, AsynchronousChannelProvider $instance,
	                                                                       AsynchronousChannelGroup group)
			throws IOException {
		// do checks on default provider
		checkDefaultProvider($instance);

		// sanity check
		if (group == null)
			group = UnixAsynchronousChannelGroupHooks.getDefaultGroup();

		// create the socket channel backend and wrap it in a guest channel
		AsynchronousSocketChannelBackend backend =
				AsynchronousSocketChannelBackend.openSocketChannel(getProviderHook().getBackendFromPort(group));
		// The group backend must exist before the socket backend is opened inside it. A null group
		// has already been replaced by the shared default group, which is created on first use.
		return newSocketChannel($instance, backend);
	}

	/**
	 * @param $instance Instance <code>LinuxAsynchronousChannelProvider</code> instance.
	 * @param group Instance of <code>AsynchronousChannelGroupImpl</code> instance, or null for the default group.
	 * @return Native asynchronous server channel.
	 * @throws IOException If any I/O error occurs.
	 */
	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/LinuxAsynchronousChannelProvider.openAsynchronousServerSocketChannel(Ljava/nio/channels/AsynchronousChannelGroup;)Ljava/nio/channels/AsynchronousServerSocketChannel;",
			os = OSInfo.LINUX,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static AsynchronousServerSocketChannel openAsynchronousServerSocketChannel(Tag tag, AsynchronousChannelProvider $instance, AsynchronousChannelGroup group) throws IOException {
		// do checks on default provider
		checkDefaultProvider($instance);

		// sanity check
		if (group == null)
			group = UnixAsynchronousChannelGroupHooks.getDefaultGroup();

		// create the server socket channel backend and wrap it in a guest channel
		AsynchronousServerSocketChannelBackend backend =
				AsynchronousServerSocketChannelBackend.openServerSocketChannel(getProviderHook().getBackendFromPort(group));
		// The group is passed instead of $instance, so the server channel's provider field is
		// whatever group.provider() returns.
		return newServerSocketChannel(group, backend);
	}

	/** Wrapper for {@link #openAsynchronousChannelGroup(Tag, AsynchronousChannelProvider, int, java.util.concurrent.ThreadFactory)}. */
	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/SolarisAsynchronousChannelProvider.openAsynchronousChannelGroup(ILjava/util/concurrent/ThreadFactory;)Ljava/nio/channels/AsynchronousChannelGroup;",
			os = OSInfo.SOLARIS,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static AsynchronousChannelGroup Solaris_openAsynchronousChannelGroup(Tag tag, AsynchronousChannelProvider $instance,
	                                                                            int nThreads, ThreadFactory factory) throws IOException {
		// The Solaris hooks reuse the Linux bodies, so they share the same provider, null and
		// default-group rules.
		return openAsynchronousChannelGroup(tag, $instance, nThreads, factory);
	}

	/** Wrapper for {@link #openAsynchronousChannelGroup(Tag, AsynchronousChannelProvider, java.util.concurrent.ExecutorService, int)}. */
	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/SolarisAsynchronousChannelProvider.openAsynchronousChannelGroup(Ljava/util/concurrent/ExecutorService;I)Ljava/nio/channels/AsynchronousChannelGroup;",
			os = OSInfo.SOLARIS,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static AsynchronousChannelGroup Solaris_openAsynchronousChannelGroup(Tag tag, AsynchronousChannelProvider $instance,
	                                                                            ExecutorService executor, int initialSize) throws IOException {
		// Same ordering as the Linux version: provider check, then null check, then backend
		// creation.
		return openAsynchronousChannelGroup(tag, $instance, executor, initialSize);
	}

	/** Wrapper for {@link #openAsynchronousSocketChannel(Tag, AsynchronousChannelProvider, java.nio.channels.AsynchronousChannelGroup)}. */
	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/SolarisAsynchronousChannelProvider.openAsynchronousSocketChannel(Ljava/nio/channels/AsynchronousChannelGroup;)Ljava/nio/channels/AsynchronousSocketChannel;",
			os = OSInfo.SOLARIS,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static AsynchronousSocketChannel Solaris_openAsynchronousSocketChannel(Tag tag, AsynchronousChannelProvider $instance,
	                                                                    AsynchronousChannelGroup group)
			throws IOException {
		// A null group is resolved to the default group inside the delegate.
		return openAsynchronousSocketChannel(tag, $instance, group);
	}

	/** Wrapper for {@link #openAsynchronousServerSocketChannel(Tag, AsynchronousChannelProvider, java.nio.channels.AsynchronousChannelGroup)}.  */
	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/SolarisAsynchronousChannelProvider.openAsynchronousServerSocketChannel(Ljava/nio/channels/AsynchronousChannelGroup;)Ljava/nio/channels/AsynchronousServerSocketChannel;",
			os = OSInfo.SOLARIS,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static AsynchronousServerSocketChannel Solaris_openAsynchronousServerSocketChannel(Tag tag, AsynchronousChannelProvider $instance,
	                                                                                          AsynchronousChannelGroup group) throws IOException {
		// The provider field is taken from the group here too, as in the Linux version.
		return openAsynchronousServerSocketChannel(tag, $instance, group);
	}

	/** AIX counterpart of {@link #openAsynchronousChannelGroup(Tag, AsynchronousChannelProvider, int, java.util.concurrent.ThreadFactory)}. */
	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/AixAsynchronousChannelProvider.openAsynchronousChannelGroup(ILjava/util/concurrent/ThreadFactory;)Ljava/nio/channels/AsynchronousChannelGroup;",
			os = OSInfo.AIX,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static AsynchronousChannelGroup Aix_openAsynchronousChannelGroup(Tag tag, AsynchronousChannelProvider $instance,
	                                                                            int nThreads, ThreadFactory factory) throws IOException {
		// do checks on default provider
		checkDefaultProvider($instance);

		// do null check on factory
		if (factory == null)
			throw new NullPointerException();

		// initialize group backend
		AsynchronousChannelGroupBackend backend = AsynchronousChannelGroupBackend.openChannelGroup(nThreads,
				new ThreadFactoryGuestAccessorImpl(factory));

		// port the backend
		return getProviderHook().newUnixPort($instance, backend);
	}

	/** AIX counterpart of {@link #openAsynchronousChannelGroup(Tag, AsynchronousChannelProvider, java.util.concurrent.ExecutorService, int)}. */
	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/AixAsynchronousChannelProvider.openAsynchronousChannelGroup(Ljava/util/concurrent/ExecutorService;I)Ljava/nio/channels/AsynchronousChannelGroup;",
			os = OSInfo.AIX,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static AsynchronousChannelGroup Aix_openAsynchronousChannelGroup(Tag tag, AsynchronousChannelProvider $instance,
	                                                                            ExecutorService executor, int initialSize) throws IOException {
		// do checks on default provider
		checkDefaultProvider($instance);

		// do null check on executor service
		if (executor == null)
			throw new NullPointerException();

		// initialize group backend
		AsynchronousChannelGroupBackend backend = AsynchronousChannelGroupBackend.openChannelGroup(
				ExecutorServiceGuestAccessorImpl.getGuestAccessor(executor), initialSize);

		// port the backend
		return getProviderHook().newUnixPort($instance, backend);
	}

	/** AIX counterpart of {@link #openAsynchronousSocketChannel(Tag, AsynchronousChannelProvider, java.nio.channels.AsynchronousChannelGroup)}. */
	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/AixAsynchronousChannelProvider.openAsynchronousSocketChannel(Ljava/nio/channels/AsynchronousChannelGroup;)Ljava/nio/channels/AsynchronousSocketChannel;",
			os = OSInfo.AIX,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static AsynchronousSocketChannel Aix_openAsynchronousSocketChannel(Tag tag, AsynchronousChannelProvider $instance,
	                                                                    AsynchronousChannelGroup group)
			throws IOException {
		// do checks on default provider
		checkDefaultProvider($instance);

		// sanity check
		if (group == null)
			group = UnixAsynchronousChannelGroupHooks.getDefaultGroup();

		// create the socket channel backend and wrap it in a guest channel
		AsynchronousSocketChannelBackend backend =
				AsynchronousSocketChannelBackend.openSocketChannel(getProviderHook().getBackendFromPort(group));
		// The AIX hooks repeat the Linux bodies instead of delegating, so any change to the Linux
		// versions has to be copied here as well.
		return newSocketChannel($instance, backend);
	}

	/** AIX counterpart of {@link #openAsynchronousServerSocketChannel(Tag, AsynchronousChannelProvider, java.nio.channels.AsynchronousChannelGroup)}. */
	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/AixAsynchronousChannelProvider.openAsynchronousServerSocketChannel(Ljava/nio/channels/AsynchronousChannelGroup;)Ljava/nio/channels/AsynchronousServerSocketChannel;",
			os = OSInfo.AIX,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static AsynchronousServerSocketChannel Aix_openAsynchronousServerSocketChannel(Tag tag, AsynchronousChannelProvider $instance,
	                                                                                          AsynchronousChannelGroup group) throws IOException {
		// do checks on default provider
		checkDefaultProvider($instance);

		// sanity check
		if (group == null)
			group = UnixAsynchronousChannelGroupHooks.getDefaultGroup();

		// create the server socket channel backend and wrap it in a guest channel
		AsynchronousServerSocketChannelBackend backend =
				AsynchronousServerSocketChannelBackend.openServerSocketChannel(getProviderHook().getBackendFromPort(group));
		// As on Linux, the server channel's provider comes from the group, not from $instance.
		return newServerSocketChannel(group, backend);
	}

}
