/*
 * Routes the hooked runtime's static socket utility calls to host-side backends: keep-alive setup
 * and file descriptor lookup for sockets, server sockets and their channels. The Socket and
 * ServerSocket variants read the private impl field through the nested accessor. They reuse the
 * backend already attached to that impl, or create and attach one on first use, so later calls on
 * the same impl share it. The channel variants only read the backend already attached to the
 * channel and never create one. Every path ends in SocketUtilBackend, with a null backend when
 * there is no impl or channel; a failed attach is the exception, handled per method.
 */
package valvirel.handle.com.ibm.net;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.MethodAccess;
import valvirel.handle.net.InetAddressHandle;
import valvirel.handle.net.ServerSocketImplFrontend;
import valvirel.handle.net.SocketImplFrontend;
import valvirel.handle.nio.channels.ServerSocketChannelImplJava4Plus;
import valvirel.handle.nio.channels.SocketChannelImplJava4Plus;
import valvirel.host.com.ibm.net.SocketUtilBackend;
import valvirel.host.net.ServerSocketBackend;
import valvirel.host.net.ServerSocketBackendFactory;
import valvirel.host.net.SocketBackend;
import valvirel.host.nio.channels.ServerSocketChannelBackend;
import valvirel.host.nio.channels.SocketChannelBackend;

@Inaccessible
public class SocketUtilHooks {

    /**
     * Empty hook for the static initializer, so no setup runs when the class is initialized.
     */
    @MethodHookFor(
            override = false,
            method = "com/ibm/net/SocketUtils.<clinit>()V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void clinit(Tag tag, Class<?> cls) {
    }

    @MethodHookFor(
            override = false,
            method = "com/ibm/net/SocketUtils.configureKeepAlive(Ljava/net/Socket;Lcom/ibm/net/SocketKeepAliveParameters;)V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void configureKeepAlive(
            Tag _this, Class<?> clazz, Socket socket, Object keepAliveParameters)
            throws SocketException {
        // The cast requires the socket's impl to be a SocketImplFrontend; any other impl type
        // throws ClassCastException here.
        SocketImplFrontend hsip = (SocketImplFrontend) PrivilegedAccessor.getImplField(socket);
        // Stays null when the socket has no impl. SocketUtilBackend then
        // receives null.
        SocketBackend backend = null;
        if (hsip != null) {
            // Reusing the attached backend means the attach happens at most once per impl, and
            // getFileDescriptor(Socket) later finds this same backend.
            backend = hsip.getAttachedBackend();
            if (backend == null) {
                try {
                    backend =
                            SocketBackend.attachToPrime(hsip);
                    hsip.setAttachedBackend(backend);
                } catch (IOException e) {
                    // A failed attach is reported to the caller as a SocketException.
                    throw (SocketException) new SocketException(e.getMessage()).initCause(e);
                }
            }
        }
        // A null parameters object selects the one-argument backend overload. Otherwise the probe
        // count, idle time and interval time are read reflectively and passed in that order.
        if (keepAliveParameters == null) {
            SocketUtilBackend.configureKeepAlive(backend);
        } else {
            SocketUtilBackend.configureKeepAlive(backend,
                    GET_PROBE_COUNT_ACCESS.invokeInt(keepAliveParameters),
                    GET_IDLE_TIME_ACCESS.invokeInt(keepAliveParameters),
                    GET_INTERVAL_TIME_ACCESS.invokeInt(keepAliveParameters));
        }
    }

    @MethodHookFor(
            override = false,
            method = "com/ibm/net/SocketUtils.getFileDescriptor(Ljava/net/ServerSocket;)[J",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static long[] getFileDescriptor(
            Tag _this, Class<?> clazz, ServerSocket serverSocket) {
        ServerSocketImplFrontend frontend = (ServerSocketImplFrontend) PrivilegedAccessor.getImplField(serverSocket);
        ServerSocketBackend backend = null;
        if (frontend != null) {
            backend = frontend.getAttachedBackend();
            if (backend == null) {
                try {
                    // Builds a backend from the server socket's current address and local port;
                    // the remaining two arguments are fixed constants.
                    backend = ServerSocketBackendFactory.createServerSocketBackend(
                            InetAddressHandle.toStruct(serverSocket.getInetAddress()),
                            serverSocket.getLocalPort(),
                            50,
                            false);
                    frontend.setAttachedBackend(backend);
                } catch (IOException e) {
                    // A failed creation is not thrown. The caller gets a one-element array holding
                    // -1, and since nothing was attached, the next call tries again.
                    return new long[] {-1};
                }
            }
        }
        // When the impl is null, backend is null here and is passed on as null.
        return SocketUtilBackend.getFileDescriptor(backend);

    }

    @MethodHookFor(
            override = false,
            method = "com/ibm/net/SocketUtils.getFileDescriptor(Ljava/nio/channels/ServerSocketChannel;)[J",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static long[] getFileDescriptor(
            Tag _this, Class<?> clazz, ServerSocketChannel serverSocketChannel) {

        // A null channel leaves t null, which is passed on. A non-null channel must be a
        // ServerSocketChannelImplJava4Plus or the cast throws, and its backend may itself still be
        // null.
        ServerSocketChannelBackend t = null;
        if (serverSocketChannel != null) {
            t =
                    ((ServerSocketChannelImplJava4Plus) serverSocketChannel)
                            .getAttachedBackend();
        }
        return SocketUtilBackend.getFileDescriptor(t);
    }

    @MethodHookFor(
            override = false,
            method = "com/ibm/net/SocketUtils.getFileDescriptor(Ljava/net/Socket;)[J",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static long[] getFileDescriptor(Tag _this, Class<?> clazz, Socket socket) {

        SocketImplFrontend frontend = (SocketImplFrontend) PrivilegedAccessor.getImplField(socket);
        SocketBackend backend = null;
        if (frontend != null) {

            backend = frontend.getAttachedBackend();
            if (backend == null) {

                try {
                    // Same lazy attach as in configureKeepAlive, but an IOException here yields
                    // the array {-1} instead of an exception.
                    backend = SocketBackend.attachToPrime(frontend);
                    frontend.setAttachedBackend(backend);

                } catch (IOException e) {
                    return new long[] {-1};
                }
            }
        }

        return SocketUtilBackend.getFileDescriptor(backend);
    }

    @MethodHookFor(
            override = false,
            method = "com/ibm/net/SocketUtils.getFileDescriptor(Ljava/nio/channels/SocketChannel;)[J",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static long[] getFileDescriptor(
            Tag _this, Class<?> clazz, SocketChannel socketChannel) {
        SocketChannelBackend backend = null;
        if (socketChannel != null) {

            // Unlike the Socket overload, no backend is created; whatever is attached, possibly
            // null, is forwarded as is.
            backend =
                    ((SocketChannelImplJava4Plus) socketChannel).getAttachedBackend();
        }
        return SocketUtilBackend.getFileDescriptor(backend);
    }

    /**
     * The keep-alive parameters arrive typed as Object, so these three handles call its getters by
     * descriptor, each registered under BuiltInSelfTest.IO.
     */
    private static final MethodAccess GET_PROBE_COUNT_ACCESS =
            new MethodAccess(BuiltInSelfTest.IO, "com/ibm/net/SocketKeepAliveParameters.getProbeCount()I");
    private static final MethodAccess GET_IDLE_TIME_ACCESS =
            new MethodAccess(BuiltInSelfTest.IO, "com/ibm/net/SocketKeepAliveParameters.getIdleTime()I");
    private static final MethodAccess GET_INTERVAL_TIME_ACCESS =
            new MethodAccess(BuiltInSelfTest.IO, "com/ibm/net/SocketKeepAliveParameters.getIntervalTime()I");

    /**
     * Reads the impl field of Socket and ServerSocket directly. The result may be null, and each
     * caller above checks for that before using it.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        public static SocketImpl getImplField(Socket s) {
            return s.impl;
        }

        public static SocketImpl getImplField(ServerSocket s) {
            return s.impl;
        }
    }
}
