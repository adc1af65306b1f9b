/*
 * Opens asynchronous channel groups, socket channels and server socket channels for the Windows
 * provider. It allocates the JRE implementation objects without running their constructors, sets
 * their inherited provider field, and stores a host backend object in each instance's Tag. Every
 * open hook first passes the provider to checkDefaultProvider, which accepts only one instance of
 * the expected class and rejects all others. A socket channel or server socket channel opened with
 * a null group falls back to WindowsAsynchronousChannelGroupHooks.getDefaultGroup, and its backend
 * is opened on the backend taken from that group's tag. The ObjectAccess and FieldAccess helpers
 * are created on first use and reused after that.
 */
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
import valvirel.host.nio.channels.AsynchronousServerSocketChannelBackend;
import valvirel.host.nio.channels.AsynchronousSocketChannelBackend;

@Inaccessible
public final class WindowsAsynchronousChannelProviderHooks {
    /**
     * checkDefaultProvider compares this name by exact string equality, so a subclass of the
     * provider class, which has a different name, is rejected.
     */
    private static final String windowsAsynchronousChannelProviderName =
        "sun.nio.ch.WindowsAsynchronousChannelProvider";

    // The default asynchronous channel provider for the system.
    static AsynchronousChannelProvider defaultChannelProvider;

    /**
     * Each helper is built the first time its new... method runs and then kept for every later
     * allocation.
     */
    private static ObjectAccess<AsynchronousSocketChannel>
        winAsyncSocketChannel;
    private static ObjectAccess<AsynchronousServerSocketChannel>
        winAsyncServerSocketChannel;

    private static FieldAccess asyncSocketChannelProvider;
    private static FieldAccess asyncServerSocketChannelProvider;

    private static ObjectAccess<AsynchronousChannelGroup>
        winAsyncChannelGroup;

    private static FieldAccess asyncChannelGroupProvider;

    private static AsynchronousChannelGroupBackend getBackend(final Tag tag) {
        return (AsynchronousChannelGroupBackend)tag.reference;
    }

    /**
     * Example: the first call with provider A of the expected class stores A; a later call with A
     * returns at once; a call with another instance B of the same class throws "Invalid"; a
     * provider of any other class throws "Unsupported".
     */
    private static synchronized void checkDefaultProvider(final AsynchronousChannelProvider asynchronousChannelProvider)
            throws IOException {
        // Identity comparison: only the very instance that was stored passes here, not an equal
        // one.
        if (asynchronousChannelProvider == defaultChannelProvider) {
            return; // supported because already checked before
        } else if (!asynchronousChannelProvider.getClass().getName().
            equals(windowsAsynchronousChannelProviderName)) {
            // A null provider fails with NullPointerException at getClass, unless no provider has
            // been stored yet, since null == null returns early.
            throw new IOException("Unsupported AsynchronousChannelProvider type");
        } else if (defaultChannelProvider != null) {
            throw new IOException("Invalid AsynchronousChannelProvider instance");
        } else {
            defaultChannelProvider = asynchronousChannelProvider;
        }
    }

    @EnterHookFor(override = false, jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = OSInfo.WINDOWS, method = "sun/nio/ch/WindowsAsynchronousSocketChannelImpl.group()Lsun/nio/ch/AsynchronousChannelGroupImpl;")
    public static Action group(final Tag tag, final AsynchronousSocketChannel instance) {
        // Both group() enter hooks return Action.NOP for their channel type.
        return Action.NOP;
    }

    /**
     * The instance is created without a constructor, so the JRE implementation's own fields keep
     * their default values; only the provider field inherited from AsynchronousSocketChannel is
     * set, which provider() returns.
     */
    static AsynchronousSocketChannel newSocketChannel(final AsynchronousChannelProvider asynchronousChannelProvider,
                                                      final AsynchronousSocketChannelBackend channel) {
        if (winAsyncSocketChannel == null) {
            winAsyncSocketChannel = new ObjectAccess<AsynchronousSocketChannel>
                    (BuiltInSelfTest.IO, "sun.nio.ch.WindowsAsynchronousSocketChannelImpl");
        }

        final AsynchronousSocketChannel instance = winAsyncSocketChannel.allocateInstance();

        if (asyncSocketChannelProvider == null) {
            asyncSocketChannelProvider = new FieldAccess
                    (BuiltInSelfTest.IO, "java/nio/channels/AsynchronousSocketChannel.provider");
        }

        asyncSocketChannelProvider.setObject(instance, asynchronousChannelProvider);
        // The channel backend goes into the instance's tag, where other hooks read it through
        // tag.reference.
        TagAccessor.getTag(instance).reference = channel;

        return instance;
    }

    @EnterHookFor(override = false, jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = OSInfo.WINDOWS, method = "sun/nio/ch/WindowsAsynchronousServerSocketChannelImpl.group()Lsun/nio/ch/AsynchronousChannelGroupImpl;")
    public static Action group(final Tag tag, final AsynchronousServerSocketChannel instance) {
        return Action.NOP;
    }

    /**
     * Unlike newSocketChannel, this takes the group rather than a provider and copies
     * group.provider() into the new channel, so the group must not be null.
     */
    static AsynchronousServerSocketChannel newServerSocketChannel(final AsynchronousChannelGroup asynchronousChannelGroup,
                                                                  final AsynchronousServerSocketChannelBackend channel) {
        if (winAsyncServerSocketChannel == null) {
            winAsyncServerSocketChannel = new ObjectAccess<AsynchronousServerSocketChannel>
                    (BuiltInSelfTest.IO, "sun.nio.ch.WindowsAsynchronousServerSocketChannelImpl");
        }

        final AsynchronousServerSocketChannel instance = winAsyncServerSocketChannel.allocateInstance();

        if (asyncServerSocketChannelProvider == null) {
            asyncServerSocketChannelProvider = new FieldAccess
                    (BuiltInSelfTest.IO, "java/nio/channels/AsynchronousServerSocketChannel.provider");
        }

        asyncServerSocketChannelProvider.setObject(instance, asynchronousChannelGroup.provider());
        TagAccessor.getTag(instance).reference = channel;

        return instance;
    }

    @EnterHookFor(override = false, jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = OSInfo.WINDOWS, method = "sun/nio/ch/Iocp.supportsThreadAgnosticIo()Z")
    public static Action supportsThreadAgnosticIo(final Tag tag, final Class<?> clazz) {
        return Action.NOP;
    }

    /**
     * Allocates an instance of the JRE's Iocp group class without its constructor, sets the
     * provider field inherited from AsynchronousChannelGroup, and puts the group backend in its
     * tag; the group-hook class later reads that backend through tag.reference.
     */
    static AsynchronousChannelGroup newGroup(final AsynchronousChannelProvider asynchronousChannelProvider, final AsynchronousChannelGroupBackend group) {
        if (winAsyncChannelGroup == null) {
            winAsyncChannelGroup = new ObjectAccess<AsynchronousChannelGroup>
                (BuiltInSelfTest.IO, "sun.nio.ch.Iocp");
        }

        final AsynchronousChannelGroup instance = winAsyncChannelGroup.allocateInstance();

        if (asyncChannelGroupProvider == null) {
            asyncChannelGroupProvider = new FieldAccess
                (BuiltInSelfTest.IO, "java/nio/channels/AsynchronousChannelGroup.provider");
        }

        asyncChannelGroupProvider.setObject(instance, asynchronousChannelProvider);
        TagAccessor.getTag(instance).reference = group;

        return instance;
    }

    @MethodHookFor(override = false, jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS,
        method = "sun/nio/ch/WindowsAsynchronousChannelProvider.openAsynchronousChannelGroup(ILjava/util/concurrent/ThreadFactory;)Ljava/nio/channels/AsynchronousChannelGroup;")
    public static AsynchronousChannelGroup openAsynchronousChannelGroup(final Tag tag,
                                                                        final AsynchronousChannelProvider asynchronousChannelProvider,
                                                                        final int initialSize,
                                                                        final ThreadFactory threadFactory) throws IOException {
        // The provider check runs before the null check, so a valid provider is stored even when
        // the call then fails on a null thread factory.
        checkDefaultProvider(asynchronousChannelProvider);

        if (threadFactory == null) {
            throw new NullPointerException();
        }

        // The guest ThreadFactory is wrapped in ThreadFactoryGuestAccessorImpl before it goes to
        // the backend, and the backend group is then wrapped in a tagged Iocp instance.
        return newGroup(asynchronousChannelProvider,
            AsynchronousChannelGroupBackend.openChannelGroup(initialSize, new ThreadFactoryGuestAccessorImpl(threadFactory)));
    }

    @MethodHookFor(override = false, jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS,
        method = "sun/nio/ch/WindowsAsynchronousChannelProvider.openAsynchronousChannelGroup(Ljava/util/concurrent/ExecutorService;I)Ljava/nio/channels/AsynchronousChannelGroup;")
    public static AsynchronousChannelGroup openAsynchronousChannelGroup(final Tag tag,
                                                                        final AsynchronousChannelProvider asynchronousChannelProvider,
                                                                        final ExecutorService executor,
                                                                        final int initialSize) throws IOException {
        checkDefaultProvider(asynchronousChannelProvider);

        if (executor == null) {
            throw new NullPointerException();
        }

        // The guest executor is passed through ExecutorServiceGuestAccessorImpl.getGuestAccessor;
        // initialSize is passed unchanged after it.
        return newGroup(asynchronousChannelProvider,
            AsynchronousChannelGroupBackend.openChannelGroup(ExecutorServiceGuestAccessorImpl.getGuestAccessor(executor), initialSize));
    }

    @MethodHookFor(override = false, jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS,
        method = "sun/nio/ch/WindowsAsynchronousChannelProvider.openAsynchronousSocketChannel(Ljava/nio/channels/AsynchronousChannelGroup;)Ljava/nio/channels/AsynchronousSocketChannel;")
    public static AsynchronousSocketChannel openAsynchronousSocketChannel(final Tag tag,
                                                                          final AsynchronousChannelProvider asynchronousChannelProvider,
                                                                          final AsynchronousChannelGroup asynchronousChannelGroup) throws IOException {
        checkDefaultProvider(asynchronousChannelProvider);

        // A null group means the default group, which getDefaultGroup opens on first need and then
        // reuses.
        final AsynchronousChannelGroup asynchronousChannelGroupActual =
            (asynchronousChannelGroup != null) ? asynchronousChannelGroup : WindowsAsynchronousChannelGroupHooks.getDefaultGroup();

        // The group's tag must hold an AsynchronousChannelGroupBackend, as it does for groups
        // built by newGroup; otherwise the cast in getBackend fails.
        return newSocketChannel(asynchronousChannelProvider,
            AsynchronousSocketChannelBackend.openSocketChannel(getBackend(TagAccessor.getTag(asynchronousChannelGroupActual))));
    }

    @MethodHookFor(override = false, jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS,
        method = "sun/nio/ch/WindowsAsynchronousChannelProvider.openAsynchronousServerSocketChannel(Ljava/nio/channels/AsynchronousChannelGroup;)Ljava/nio/channels/AsynchronousServerSocketChannel;")
    public static AsynchronousServerSocketChannel openAsynchronousServerSocketChannel(final Tag tag,
                                                                                      final AsynchronousChannelProvider asynchronousChannelProvider,
                                                                                      final AsynchronousChannelGroup asynchronousChannelGroup) throws IOException {
        checkDefaultProvider(asynchronousChannelProvider);

        final AsynchronousChannelGroup asynchronousChannelGroupActual =
            (asynchronousChannelGroup != null) ? asynchronousChannelGroup : WindowsAsynchronousChannelGroupHooks.getDefaultGroup();

        // The resolved group, never null here, is passed on so that newServerSocketChannel can
        // take the provider from it.
        return newServerSocketChannel(asynchronousChannelGroupActual,
            AsynchronousServerSocketChannelBackend.openServerSocketChannel(getBackend(TagAccessor.getTag(asynchronousChannelGroupActual))));
    }
}
