package valvirel.handle.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import valvirel.handle.net.InetAddressHandle;
import valvirel.host.net.ssl.SSLServerSocketFactoryBackend;

/**
 * The server side of SSLSocketFactoryImpl: every server socket comes from the backend factory
 * and is wrapped with the context the factory was obtained from.
 */
public class SSLServerSocketFactoryImpl extends SSLServerSocketFactory {

    private final SSLServerSocketFactoryBackend backend;

    private final SSLContext context;

    SSLServerSocketFactoryImpl(SSLServerSocketFactoryBackend backend, SSLContext context) {
        super();
        this.backend = backend;
        this.context = context;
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
    public ServerSocket createServerSocket() throws IOException {
        return SSLServerSocketHandle.newServerSocket(backend.createServerSocket(), context);
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        return SSLServerSocketHandle.newServerSocket(backend.createServerSocket(port), context);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return SSLServerSocketHandle.newServerSocket(backend.createServerSocket(port, backlog), context);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
        return SSLServerSocketHandle.newServerSocket(backend.createServerSocket(port, backlog,
                InetAddressHandle.toStruct(ifAddress)), context);
    }
}
