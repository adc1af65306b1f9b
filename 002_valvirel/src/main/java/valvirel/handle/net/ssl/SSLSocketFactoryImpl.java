/*
 * Implements SSLSocketFactory by forwarding every creation request to an SSLSocketFactoryBackend
 * and wrapping the backend socket it returns in an SSLSocketHandle tied to the factory's
 * SSLContext. InetAddress arguments are converted to InetAddressStruct before they reach the
 * backend. For layering TLS over an existing Socket, the socket's SocketImpl is read through a
 * nested accessor, and its attached SocketBackend is what the backend receives.
 */
package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.handle.net.InetAddressHandle;
import valvirel.handle.net.SocketImplFrontend;
import valvirel.host.net.SocketBackend;
import valvirel.host.net.ssl.SSLSocketFactoryBackend;

public class SSLSocketFactoryImpl extends SSLSocketFactory {

    /**
     * Creates every socket and supplies the default and supported cipher suites; the factory
     * itself holds no other state.
     */
    private final SSLSocketFactoryBackend backend;
    /**
     * Given to each SSLSocketHandle this factory produces.
     */
    private final SSLContext context;

    SSLSocketFactoryImpl(SSLSocketFactoryBackend backend, SSLContext context) {
        super();
        this.backend = backend;
        this.context = context;
    }

    @Override
    public Socket createSocket(Socket p_socket, String p_host, int p_port,
            boolean autoClose) throws IOException {
        SocketBackend socketBackend = null;
        // A null socket skips the lookup and reaches the backend as a null SocketBackend; host,
        // port and autoClose are forwarded unchanged.
        if (p_socket != null) {
            socketBackend = getSocketBackend(p_socket);
        }
        return SSLSocketHandle.newSocket(backend.createSocket(socketBackend, p_host, p_port, autoClose), context);
    }

    /**
     * Socket.getImpl is package-private in java.net, so the calls that need it are collected in
     * this subclass of the PrivilegedAccessor base.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static void create(SocketImplFrontend socketImpl, boolean stream)
                throws IOException {
            socketImpl.create(stream);
        }

        static SocketImpl getImpl(Socket socket) throws IOException {
            return socket.getImpl();
        }
    }

    /**
     * Only sockets whose implementation is a SocketImplFrontend can be layered over; any other
     * type is reported through the self-test check and then always ends in an IOException.
     */
    private static SocketBackend getSocketBackend(Socket socket) throws IOException {
        if (socket == null) {
            return null;
        }

        SocketImpl socketImpl = PrivilegedAccessor.getImpl(socket);

        if (!(socketImpl instanceof SocketImplFrontend)) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("invalid socket type"); //$NON-NLS-1$
            throw new IOException("Socket error"); //$NON-NLS-1$
        }

        SocketBackend backend = ((SocketImplFrontend)socketImpl).getAttachedBackend();
        // A frontend with no attached backend is reported through the self-test check, and then
        // null is returned, the same value a null socket gives.
        if (backend == null) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("invalid socket state"); //$NON-NLS-1$
        }
         return backend;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return backend.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return backend.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return SSLSocketHandle.newSocket(backend.createSocket(), context);
    }

    @Override
    public Socket createSocket(String host, int port)
            throws IOException, UnknownHostException {
        return SSLSocketHandle.newSocket(backend.createSocket(host, port), context);
    }

    @Override
    public Socket createSocket(
            String host,
            int port,
            InetAddress clientAddress,
            int clientPort)
            throws IOException, UnknownHostException {
        // Only the client address is converted; host stays a name for the backend to resolve, and
        // both ports pass through unchanged.
        return SSLSocketHandle.newSocket(backend.createSocket(host,
                port,
                InetAddressHandle.toStruct(clientAddress),
                clientPort), context);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        // The target address is converted to a struct, and the backend makes the connection.
        return SSLSocketHandle.newSocket(backend.createSocket(InetAddressHandle.toStruct(host),
                port), context);
    }

    @Override
    public Socket createSocket(InetAddress address,
            int port,
            InetAddress clientAddress,
            int clientPort) throws IOException {
        return SSLSocketHandle.newSocket(backend.createSocket(InetAddressHandle.toStruct(address),
                port,
                InetAddressHandle.toStruct(clientAddress),
                clientPort), context);
    }


}
