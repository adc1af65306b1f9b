/*
 * Routes the JDK's internal asynchronous socket channel methods to an
 * AsynchronousSocketChannelBackend stored in the Tag given to each hook, in the same style as the
 * server-channel hooks. checkConnect validates and permission-checks connect addresses before
 * GuestChannelUtils.toStruct converts them. Guest ByteBuffers are swapped for their backend
 * counterparts through GuestChannelUtils.getBackend or getBackends, and timeouts are converted to
 * milliseconds. Calls that return a Future wrap the backend result with newPendingFuture, while
 * handler-based calls wrap the CompletionHandler in CompletionHandlerGuestAccessorImpl and return
 * nothing. bind, setOption and the two shutdown calls return the same channel object, and the Net
 * initializer and initIDs hooks are empty.
 */
package valvirel.handle.nio.channels;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static valvirel.core.recompiler.JREInfo.ORACLE_7;
import static valvirel.core.recompiler.JREInfo.ORACLE_8;
import static valvirel.core.recompiler.OSInfo.LINUX;
import static valvirel.core.recompiler.OSInfo.SOLARIS;
import static valvirel.core.recompiler.OSInfo.WINDOWS;
import static valvirel.handle.nio.channels.FutureHooks.newPendingFuture;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.nio.channels.AsynchronousSocketChannelBackend;

@Inaccessible
public final class AsynchronousSocketChannelHooks {
    /**
     * Checks run in order. Anything that is not an InetSocketAddress gives
     * UnsupportedAddressTypeException, and that includes null because null fails instanceof. An
     * unresolved name then gives UnresolvedAddressException. Last, and only when a SecurityManager
     * is installed, checkConnect is asked about the host and port.
     */
    private static void checkConnect (final SocketAddress address) {
        if (!(address instanceof InetSocketAddress)) {
            throw new UnsupportedAddressTypeException();
        }
        final InetSocketAddress inetAddress = (InetSocketAddress) address;
        if (inetAddress.isUnresolved()) {
            throw new UnresolvedAddressException();
        }

        final SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            // The permission check sees the numeric IP text from getHostAddress, not the host name
            // the caller may have used.
            sm.checkConnect(inetAddress.getAddress().getHostAddress(), inetAddress.getPort());
        }
    }

    /**
     * Casts tag.reference to the socket backend. A tag holding any other object type makes every
     * hook here fail with ClassCastException.
     */
    static AsynchronousSocketChannelBackend getBackend (final Tag tag) {
        return (AsynchronousSocketChannelBackend) tag.reference;
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousSocketChannelImpl.isOpen()Z", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static boolean isOpen (final Tag tag, final AsynchronousSocketChannel _this) {
        return getBackend(tag).isOpen();
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousSocketChannelImpl.close()V", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static void close (final Tag tag, final AsynchronousSocketChannel _this) throws IOException {
        getBackend(tag).close();
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousSocketChannelImpl.connect(Ljava/net/SocketAddress;)Ljava/util/concurrent/Future;", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static Future connect (final Tag tag, final AsynchronousSocketChannel _this, final SocketAddress remote) {
        // Validation runs before toStruct and before the backend is touched, so a bad or forbidden
        // address throws directly to the caller and no Future is created.
        checkConnect(remote);
        return newPendingFuture(getBackend(tag).connect(GuestChannelUtils.toStruct(remote)));
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousSocketChannelImpl.connect(Ljava/net/SocketAddress;Ljava/lang/Object;Ljava/nio/channels/CompletionHandler;)V", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static void connect (final Tag tag, final AsynchronousSocketChannel _this, final SocketAddress remote, final Object attachment, final CompletionHandler handler) {
        checkConnect(remote);
        // No AccessControlContext is captured here, unlike in the server accept hook; the wrapper
        // gets only the handler.
        getBackend(tag).connect(GuestChannelUtils.toStruct(remote), attachment, new CompletionHandlerGuestAccessorImpl(handler));
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousSocketChannelImpl.read(Ljava/nio/ByteBuffer;)Ljava/util/concurrent/Future;", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static Future read (final Tag tag, final AsynchronousSocketChannel _this, final ByteBuffer dst) {
        // The guest buffer is swapped for its backend buffer, and the backend's pending result is
        // wrapped in a Future; no timeout is passed in this form.
        return newPendingFuture(getBackend(tag).read(GuestChannelUtils.getBackend(dst)));
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousSocketChannelImpl.read(Ljava/nio/ByteBuffer;JLjava/util/concurrent/TimeUnit;Ljava/lang/Object;Ljava/nio/channels/CompletionHandler;)V", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static void read (final Tag tag, final AsynchronousSocketChannel _this, final ByteBuffer dst, final long timeout, final TimeUnit unit, final Object attachment, final CompletionHandler handler) {
        // MILLISECONDS.convert truncates and saturates on overflow. For example, 2 SECONDS becomes
        // 2000, 1500 MICROSECONDS becomes 1, and 999 MICROSECONDS becomes 0.
        getBackend(tag).read(
                GuestChannelUtils.getBackend(dst),
                MILLISECONDS.convert(timeout, unit),
                attachment,
                new CompletionHandlerGuestAccessorImpl(handler)
        );
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousSocketChannelImpl.read([Ljava/nio/ByteBuffer;IIJLjava/util/concurrent/TimeUnit;Ljava/lang/Object;Ljava/nio/channels/CompletionHandler;)V", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static void read (final Tag tag, final AsynchronousSocketChannel _this, final ByteBuffer[] dst, final int offset, final int length, final long timeout, final TimeUnit unit, final Object attachment, final CompletionHandler handler) {
        // offset and length go to getBackends, and the backend call is then given offset 0 with
        // the original length. The backend therefore indexes the array that getBackends returned,
        // not dst.
        getBackend(tag).read(
                GuestChannelUtils.getBackends(dst, offset, length),
                0,
                length,
                MILLISECONDS.convert(timeout, unit),
                attachment,
                new CompletionHandlerGuestAccessorImpl(handler)
        );
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousSocketChannelImpl.write(Ljava/nio/ByteBuffer;)Ljava/util/concurrent/Future;", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static Future write (final Tag tag, final AsynchronousSocketChannel _this, final ByteBuffer src) {
        // Writes mirror reads: the guest source buffer is swapped for its backend buffer, and the
        // pending result is wrapped as a Future.
        return newPendingFuture(getBackend(tag).write(GuestChannelUtils.getBackend(src)));
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousSocketChannelImpl.write(Ljava/nio/ByteBuffer;JLjava/util/concurrent/TimeUnit;Ljava/lang/Object;Ljava/nio/channels/CompletionHandler;)V", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static void write (final Tag tag, final AsynchronousSocketChannel _this, final ByteBuffer src, final long timeout, final TimeUnit unit, final Object attachment, final CompletionHandler handler) {
        // The timeout is truncated to milliseconds as in the timed read, so a sub-millisecond
        // timeout reaches the backend as 0.
        getBackend(tag).write(
                GuestChannelUtils.getBackend(src),
                MILLISECONDS.convert(timeout, unit),
                attachment,
                new CompletionHandlerGuestAccessorImpl(handler)
        );
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousSocketChannelImpl.write([Ljava/nio/ByteBuffer;IIJLjava/util/concurrent/TimeUnit;Ljava/lang/Object;Ljava/nio/channels/CompletionHandler;)V", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static void write (final Tag tag, final AsynchronousSocketChannel _this, final ByteBuffer[] srcs, final int offset, final int length, final long timeout, final TimeUnit unit, final Object attachment, final CompletionHandler handler) {
        // As in the scattering read, srcs, offset and length go through getBackends, and the
        // backend receives offset 0 with the original length.
        getBackend(tag).write(
                GuestChannelUtils.getBackends(srcs, offset, length),
                0,
                length,
                MILLISECONDS.convert(timeout, unit),
                attachment,
                new CompletionHandlerGuestAccessorImpl(handler)
        );
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousSocketChannelImpl.bind(Ljava/net/SocketAddress;)Ljava/nio/channels/AsynchronousSocketChannel;", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static AsynchronousSocketChannel bind (final Tag tag, final AsynchronousSocketChannel _this, final SocketAddress local) throws IOException {
        // The local address is validated and checked for listen permission, then goes to toStruct
        // as given. A null address binds an ephemeral port.
        int port = 0;
        // The type check comes before the resolution check, so an address that is not an
        // InetSocketAddress never reaches isUnresolved. Unlike the server bind, there is no IPv4
        // or IPv6 check on the resolved address.
        if (local != null) {
            if (!(local instanceof InetSocketAddress)) {
                throw new UnsupportedAddressTypeException();
            }
            final InetSocketAddress inetAddress = (InetSocketAddress) local;
            if (inetAddress.isUnresolved()) {
                throw new UnresolvedAddressException();
            }
            port = inetAddress.getPort();
        }
        // The listen check also runs for a null address, using port 0.
        final SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkListen(port);
        }
        getBackend(tag).bind(GuestChannelUtils.toStruct(local));
        return _this;
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousSocketChannelImpl.getLocalAddress()Ljava/net/SocketAddress;", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static SocketAddress getLocalAddress (final Tag tag, final AsynchronousSocketChannel _this) throws IOException {
        return GuestChannelUtils.fromStruct(getBackend(tag).getLocalAddress());
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousSocketChannelImpl.setOption(Ljava/net/SocketOption;Ljava/lang/Object;)Ljava/nio/channels/AsynchronousSocketChannel;", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static AsynchronousSocketChannel setOption (final Tag tag, final AsynchronousSocketChannel _this, final SocketOption name, final Object value) throws IOException {
        // As in the server channel, only the option name goes to the backend, and the value is not
        // checked here.
        getBackend(tag).setOption(name.name(), value);
        return _this;
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousSocketChannelImpl.getOption(Ljava/net/SocketOption;)Ljava/lang/Object;", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static Object getOption (final Tag tag, final AsynchronousSocketChannel _this, final SocketOption name) throws IOException {
        return getBackend(tag).getOption(name.name());
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousSocketChannelImpl.supportedOptions()Ljava/util/Set;", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static Set supportedOptions (final Tag tag, final AsynchronousSocketChannel _this) {
        // GuestChannelUtils.getSocketOptions turns the backend's option set into the Set returned
        // to the caller.
        return GuestChannelUtils.getSocketOptions(getBackend(tag).supportedOptions());
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousSocketChannelImpl.getRemoteAddress()Ljava/net/SocketAddress;", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static SocketAddress getRemoteAddress (final Tag tag, final AsynchronousSocketChannel _this) throws IOException {
        // fromStruct converts the backend's remote address struct back into a SocketAddress.
        return GuestChannelUtils.fromStruct(getBackend(tag).getRemoteAddress());
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousSocketChannelImpl.shutdownInput()Ljava/nio/channels/AsynchronousSocketChannel;", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static AsynchronousSocketChannel shutdownInput (final Tag tag, final AsynchronousSocketChannel _this) throws IOException {
        // The shutdown hooks forward to the backend and return the same channel so callers can
        // chain calls.
        getBackend(tag).shutdownInput();
        return _this;
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousSocketChannelImpl.shutdownOutput()Ljava/nio/channels/AsynchronousSocketChannel;", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static AsynchronousSocketChannel shutdownOutput (final Tag tag, final AsynchronousSocketChannel _this) throws IOException {
        getBackend(tag).shutdownOutput();
        return _this;
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousSocketChannelImpl.toString()Ljava/lang/String;", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static String toString (final Tag tag, final AsynchronousSocketChannel _this) {
        return getBackend(tag).toString();
    }

    /**
     * The body is empty, so running the hooked Net static initializer does nothing; the
     * Net.initIDs hook below is empty too.
     */
    @MethodHookFor(override = false, method = "sun/nio/ch/Net.<clinit>()V", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static void Net_clinit (final Tag tag, final Class<?> clazz) {
        // do nothing
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/Net.initIDs()V", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static void Net_initIDs (final Tag tag, final Class<?> clazz) {
        // do nothing
    }
}
