package valvirel.host.com.ibm.net;

import sylara.unsafe.Inaccessible;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.net.ServerSocketBackend;
import valvirel.host.net.SocketBackend;
import valvirel.host.nio.channels.ServerSocketChannelBackend;
import valvirel.host.nio.channels.SocketChannelBackend;

@Inaccessible
@SuppressWarnings("unchecked")
public class SocketUtilBackend {

    /**
     * Each getFileDescriptor overload has its own handle because the host method is overloaded on
     * the socket type. The descriptor decides which overload is called.
     */
    private final static MethodAccess CONFIG_KEEP_ALIVE_ACCESS = new MethodAccess(BuiltInSelfTest.IO,
            "com/ibm/net/SocketUtils.configureKeepAlive(Ljava/net/Socket;Lcom/ibm/net/SocketKeepAliveParameters;)V");

    private final static MethodAccess GET_FILE_DESC_SS_ACCESS = new MethodAccess(BuiltInSelfTest.IO,
            "com/ibm/net/SocketUtils.getFileDescriptor(Ljava/net/ServerSocket;)[J");

    private final static MethodAccess GET_FILE_DESC_SSC_ACCESS = new MethodAccess(BuiltInSelfTest.IO,
            "com/ibm/net/SocketUtils.getFileDescriptor(Ljava/nio/channels/ServerSocketChannel;)[J");

    private final static MethodAccess GET_FILE_DESC_S_ACCESS = new MethodAccess(BuiltInSelfTest.IO,
            "com/ibm/net/SocketUtils.getFileDescriptor(Ljava/net/Socket;)[J");

    private final static MethodAccess GET_FILE_DESC_SC_ACCESS = new MethodAccess(BuiltInSelfTest.IO,
            "com/ibm/net/SocketUtils.getFileDescriptor(Ljava/nio/channels/SocketChannel;)[J");

    private final static ConstructorAccess SOCK_KEEP_ALIVE_PARAMS_CONSTRUCTOR_ACCESS = new ConstructorAccess(BuiltInSelfTest.IO,
            "com/ibm/net/SocketKeepAliveParameters.<init>()V");

    private final static MethodAccess SET_PROBE_COUNT_ACCESS = new MethodAccess(BuiltInSelfTest.IO,
            "com/ibm/net/SocketKeepAliveParameters.setProbeCount(I)V");

    private final static MethodAccess SET_IDLE_TIME_ACCESS = new MethodAccess(BuiltInSelfTest.IO,
            "com/ibm/net/SocketKeepAliveParameters.setIdleTime(I)V");

    private final static MethodAccess SET_INTERVAL_TIME_ACCESS = new MethodAccess(BuiltInSelfTest.IO,
            "com/ibm/net/SocketKeepAliveParameters.setIntervalTime(I)V");


    /**
     * A null backend is passed on to the host as a null socket, and the host method decides what
     * happens then.
     */
    public static void configureKeepAlive(SocketBackend backend) throws SocketException {

        // Unwrap the socket if not null.
        Socket socket = null;
        if (backend != null)
            socket = backend.getSocket();

        // Invoke the host method without keep-alive parameters.
        final Object socketKeepAliveParams = null;
        // The receiver is null because the host configureKeepAlive is static.
        CONFIG_KEEP_ALIVE_ACCESS.invoke(null, socket, socketKeepAliveParams);
    }

    /**
     * The three values reach the host parameters object without any range check here.
     */
    public static void configureKeepAlive(SocketBackend backend, int probeCount, int idleTime, int intervalTime) throws SocketException {

        // Unwrap the socket if not null.
        Socket socket = null;
        if (backend != null) {
            socket = backend.getSocket();
        }

        // Get the real params object and initialize it with the provided values.
        final Object socketKeepAliveParams = SOCK_KEEP_ALIVE_PARAMS_CONSTRUCTOR_ACCESS.newInstance();
        SET_PROBE_COUNT_ACCESS.invoke(socketKeepAliveParams, probeCount);
        SET_IDLE_TIME_ACCESS.invoke(socketKeepAliveParams, idleTime);
        SET_INTERVAL_TIME_ACCESS.invoke(socketKeepAliveParams, intervalTime);

        // Invoke the host method with the socket and the parameters.
        CONFIG_KEEP_ALIVE_ACCESS.invoke(null, socket, socketKeepAliveParams);
    }

    /**
     * Returns the host's long array as it is. A null backend reaches the host as a null socket,
     * and the three overloads below follow the same rule.
     */
    public static long[] getFileDescriptor(ServerSocketBackend backend) {

        // Unwrap the socket if not null.
        ServerSocket socket = null;
        if (backend != null)
            socket = backend.getServerSocket();

        // Invoke the host method with the unwrapped socket.
        return (long[]) GET_FILE_DESC_SS_ACCESS.invoke(null, socket);
    }

    public static long[] getFileDescriptor(ServerSocketChannelBackend backend) {

        // Unwrap the channel if not null.
        ServerSocketChannel socketChannel = null;
        if (backend != null)
            socketChannel = backend.getChannel();

        // Invoke the host method with the unwrapped channel.
        return (long[]) GET_FILE_DESC_SSC_ACCESS.invoke(null, socketChannel);
    }

    public static long[] getFileDescriptor(SocketBackend backend) {

        // Unwrap the socket if not null.
        Socket socket = null;
        if (backend != null)
            socket = backend.getSocket();

        // Invoke the host method with the unwrapped socket.
        return (long[]) GET_FILE_DESC_S_ACCESS.invoke(null, socket);
    }

    public static long[] getFileDescriptor(SocketChannelBackend backend) {

        // Unwrap the channel if not null.
        SocketChannel socketChannel = null;
        if (backend != null)
            socketChannel = backend.getChannel();

        // Invoke the host method with the unwrapped channel.
        return (long[]) GET_FILE_DESC_SC_ACCESS.invoke(null, socketChannel);
    }

}
