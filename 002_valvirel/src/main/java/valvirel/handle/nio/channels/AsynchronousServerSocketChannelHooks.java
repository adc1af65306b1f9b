/*
 * Routes the internal method calls of the JDK's asynchronous server socket implementation to a
 * backend object stored in the Tag that each hook receives as its first argument. Every hook
 * carries a MethodHookFor annotation naming a sun.nio.ch method descriptor, the Oracle 7 and 8
 * JREs, and the operating systems it applies to. Most hooks cast tag.reference through getBackend
 * and forward the call. Addresses go to the backend through GuestChannelUtils.toStruct and come
 * back through fromStruct, options go by name, and completion handlers are wrapped in
 * CompletionHandlerGuestAccessorImpl. The initIDs hooks have empty bodies.
 */
package valvirel.handle.nio.channels;

import static valvirel.core.recompiler.JREInfo.ORACLE_7;
import static valvirel.core.recompiler.JREInfo.ORACLE_8;
import static valvirel.core.recompiler.OSInfo.LINUX;
import static valvirel.core.recompiler.OSInfo.SOLARIS;
import static valvirel.core.recompiler.OSInfo.WINDOWS;
import static valvirel.handle.nio.channels.FutureHooks.newPendingFuture;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.Set;
import java.util.concurrent.Future;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.nio.channels.AsynchronousServerSocketChannelBackend;

@Inaccessible
public final class AsynchronousServerSocketChannelHooks {
    /**
     * Casts the tag's reference to the server backend. A Tag that holds any other object type
     * fails here with ClassCastException, so every hook below depends on the tag having been set
     * up with this backend type.
     */
    static AsynchronousServerSocketChannelBackend getBackend (final Tag tag) {
        return (AsynchronousServerSocketChannelBackend) tag.reference;
    }

    /**
     * Validates a bind address in a fixed order. Null gives NullPointerException, and an address
     * that is not an InetSocketAddress gives UnsupportedAddressTypeException. An unresolved name
     * gives UnresolvedAddressException, and an InetAddress that is neither IPv4 nor IPv6 gives
     * IllegalArgumentException. The same object is returned, cast and not copied.
     */
    static InetSocketAddress checkAddress (final SocketAddress address) {
        if (address == null) throw new NullPointerException();
        if (!(address instanceof InetSocketAddress)) throw new UnsupportedAddressTypeException();

        final InetSocketAddress inetAddress = (InetSocketAddress) address;
        if (inetAddress.isUnresolved()) throw new UnresolvedAddressException();

        final InetAddress _address = inetAddress.getAddress();
        if (!(_address instanceof Inet4Address) && !(_address instanceof Inet6Address))
            throw new IllegalArgumentException("Invalid address type");

        return inetAddress;
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousServerSocketChannelImpl.isOpen()Z", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static boolean isOpen (final Tag tag, final AsynchronousServerSocketChannel asch) {
        return getBackend(tag).isOpen();
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousServerSocketChannelImpl.close()V", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static void close (final Tag tag, final AsynchronousServerSocketChannel asch) throws IOException {
        getBackend(tag).close();
    }

    /**
     * In the Future form, the backend's accept result is wrapped by FutureHooks.newPendingFuture
     * before it is returned.
     */
    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousServerSocketChannelImpl.accept()Ljava/util/concurrent/Future;", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static Future accept (final Tag tag, final AsynchronousServerSocketChannel asch) {
        return newPendingFuture(getBackend(tag).accept());
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousServerSocketChannelImpl.accept(Ljava/lang/Object;Ljava/nio/channels/CompletionHandler;)V", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static void accept (final Tag tag, final AsynchronousServerSocketChannel asch, final Object attachment, final CompletionHandler handler) {
        // The caller's AccessControlContext is captured only when a SecurityManager is installed;
        // otherwise null is passed to the handler wrapper.
        AccessControlContext acc = null;
        if (System.getSecurityManager() != null)
            acc = AccessController.getContext();

        // This wrapper gets the extra true flag and the captured context, which the socket-channel
        // hooks do not pass.
        getBackend(tag).accept(attachment, new CompletionHandlerGuestAccessorImpl(handler, true, acc));
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousServerSocketChannelImpl.bind(Ljava/net/SocketAddress;I)Ljava/nio/channels/AsynchronousServerSocketChannel;", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static AsynchronousServerSocketChannel bind (final Tag tag, final AsynchronousServerSocketChannel asch, final SocketAddress local, final int backlog) throws IOException {
        // A null local address becomes new InetSocketAddress(0), the wildcard address with port 0,
        // so the listen check below sees port 0 and the backend is asked for an ephemeral port. A
        // non-null address goes through checkAddress first, so an invalid one throws before any
        // permission check.
        final InetSocketAddress inetAddress = local == null ? new InetSocketAddress(0) : checkAddress(local);

        final SecurityManager sm = System.getSecurityManager();
        if (sm != null) sm.checkListen(inetAddress.getPort());

        // The backlog is forwarded unchanged; nothing here checks for zero or negative values.
        getBackend(tag).bind(GuestChannelUtils.toStruct(inetAddress), backlog);
        // Returns the same channel so callers can chain calls, as the
        // AsynchronousServerSocketChannel.bind contract expects.
        return asch;
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousServerSocketChannelImpl.getLocalAddress()Ljava/net/SocketAddress;", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static SocketAddress getLocalAddress (final Tag tag, final AsynchronousServerSocketChannel asch) throws IOException {
        return GuestChannelUtils.fromStruct(getBackend(tag).getLocalAddress());
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousServerSocketChannelImpl.setOption(Ljava/net/SocketOption;Ljava/lang/Object;)Ljava/nio/channels/AsynchronousServerSocketChannel;", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static AsynchronousServerSocketChannel setOption (final Tag tag, final AsynchronousServerSocketChannel asch, final SocketOption option, final Object value) throws IOException {
        // Only the option's name string reaches the backend, along with a value that is not
        // checked here. A null option throws NullPointerException from option.name().
        getBackend(tag).setOption(option.name(), value);
        return asch;
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousServerSocketChannelImpl.getOption(Ljava/net/SocketOption;)Ljava/lang/Object;", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static Object getOption (final Tag tag, final AsynchronousServerSocketChannel asch, final SocketOption option) throws IOException {
        return getBackend(tag).getOption(option.name());
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousServerSocketChannelImpl.supportedOptions()Ljava/util/Set;", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static Set supportedOptions (final Tag tag, final AsynchronousServerSocketChannel asch) {
        // GuestChannelUtils.getSocketOptions converts the backend's option set into the Set
        // returned to the caller.
        return GuestChannelUtils.getSocketOptions(getBackend(tag).supportedOptions());
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/AsynchronousServerSocketChannelImpl.toString()Ljava/lang/String;", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS, WINDOWS})
    public static String toString (final Tag tag, final AsynchronousServerSocketChannel asch) {
        return getBackend(tag).toString();
    }

    /**
     * The initIDs hooks take the declaring class and have empty bodies, so running them performs
     * no native ID setup. This one applies to Linux and Solaris; the three below apply only to
     * Windows.
     */
    @MethodHookFor(override = false, method = "sun/nio/ch/UnixAsynchronousServerSocketChannelImpl.initIDs()V", jre = {ORACLE_7, ORACLE_8}, os = {LINUX, SOLARIS})
    public static void UnixAsynchronousServerSocketChannelImpl_initIDs (final Tag tag, final Class<?> fid) {
        // do nothing
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/WindowsAsynchronousServerSocketChannelImpl.initIDs()V", jre = {ORACLE_7, ORACLE_8}, os = WINDOWS)
    public static void WindowsAsynchronousServerSocketChannelImpl_initIDs (final Tag tag, final Class<?> fid) {
        // do nothing
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/WindowsAsynchronousSocketChannelImpl.initIDs()V", jre = {ORACLE_7, ORACLE_8}, os = WINDOWS)
    public static void WindowsAsynchronousSocketChannelImpl_initIDs (final Tag tag, final Class<?> fid) {
        // do nothing
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/Iocp.initIDs()V", jre = {ORACLE_7, ORACLE_8}, os = WINDOWS)
    public static void Iocp_initIDs (final Tag tag, final Class<?> fid) {
        // do nothing
    }
}
