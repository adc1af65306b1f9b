/*
 * Wraps a host SSLServerSocketFactory, passing cipher-suite queries through and turning each
 * socket it creates into an SSLServerSocketBackend. Every createServerSocket overload funnels
 * through newBackend, so a socket of an unexpected type is reported through the self-test hook and
 * replaced by null instead of being wrapped.
 */
package valvirel.host.net.ssl;

import java.io.IOException;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;

public final class SSLServerSocketFactoryBackend {
    private final SSLServerSocketFactory factory;

    SSLServerSocketFactoryBackend(SSLServerSocketFactory factory) {
        this.factory = factory;
    }

    /**
     * delegates response to the host SSLServerSocketFactory
     * @return String[]
     */
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    /**
     * delegates response to the host SSLServerSocketFactory
     * @return String[]
     */
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    /**
     * A null host socket also yields null, and each wrapped socket logs its supported protocols
     * through the SSLServerSocketBackend constructor.
     */
    private SSLServerSocketBackend newBackend(ServerSocket hostServerSocket) throws IOException {
        if (hostServerSocket != null) {
            if (hostServerSocket instanceof SSLServerSocket) {
                return new SSLServerSocketBackend((SSLServerSocket) hostServerSocket);
            } else {
                BuiltInSelfTest.CRYPTO.failIfEnabled("invalid socket type ");
            }
        }
        return null;
    }

    public SSLServerSocketBackend createServerSocket() throws IOException {
        // Creates an unbound socket, which is bound later through SSLServerSocketBackend.bind.
        return newBackend(factory.createServerSocket());
    }

    public SSLServerSocketBackend createServerSocket(int port) throws IOException {
        return newBackend(factory.createServerSocket(port));
    }

    public SSLServerSocketBackend createServerSocket(int port, int backlog) throws IOException {
        return newBackend(factory.createServerSocket(port, backlog));
    }

    public SSLServerSocketBackend createServerSocket(int port, int backlog, InetAddressStruct ifAddressStruct) throws IOException {
        // The interface struct is converted to a host InetAddress before the host binds to it.
        return newBackend(factory.createServerSocket(port, backlog, InetAddressBackend.fromStruct(ifAddressStruct)));
    }
}
