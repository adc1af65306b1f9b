/*
 * Presents a server-side socket as a standard SSLServerSocket while keeping all socket state and
 * TLS settings in an SSLServerSocketBackend. Methods convert between InetAddress or
 * InetSocketAddress and InetAddressStruct through InetAddressHandle, and otherwise pass calls
 * straight to the backend. The SSLContext given at creation is not used here except to hand it to
 * every SSLSocketHandle that accept produces. Instances are made only through newServerSocket,
 * after which bind must come before accept as with any server socket.
 */
package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.handle.net.InetAddressHandle;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.ssl.SSLServerSocketBackend;

/**
 * Socket that can accept socket connections.
 * It listens for incoming connections on the TCP protocol.
 * ServerSocket has an accept() method which waits for a connection etc.
 *
 */
@Inaccessible
public class SSLServerSocketHandle extends SSLServerSocket {

    /**
     * Holds every piece of socket state and option; the handle keeps no copy, so reads always
     * reflect what the backend currently has.
     */
    private final SSLServerSocketBackend backend;
    /**
     * Passed on unchanged to each accepted socket so that client connections share the server's
     * context.
     */
    private final SSLContext context;

    /**
     * A null backend yields null instead of a handle around null, so each method of a returned
     * handle can call backend without a null check.
     */
    static SSLServerSocketHandle newServerSocket(SSLServerSocketBackend serverSocketCon, SSLContext context) throws IOException {
        if (serverSocketCon == null) {
            return null;
        }
        return new SSLServerSocketHandle(serverSocketCon, context);
    }

    /**
     * Private, so newServerSocket is the only way in and its null filter cannot be bypassed.
     */
    private SSLServerSocketHandle(SSLServerSocketBackend backend, SSLContext context) throws IOException {
        super();
        this.backend = backend;
        this.context = context;
    }

    @Override
    public void bind(SocketAddress endpoint) throws IOException {
        // Any endpoint that is not an InetSocketAddress, null included, is reported through the
        // CRYPTO self-test check, and execution then carries on.
        if (!(endpoint instanceof InetSocketAddress)) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("unknown socket address type"); //$NON-NLS-1$
        }
        // These defaults are what reach the backend when endpoint is null: a null address struct
        // and port 0.
        InetAddressStruct inetAddressCon = null;
        int port = 0;

        if (endpoint != null) {
            // Only a non-null endpoint reaches this cast, so a non-null endpoint of another
            // SocketAddress type throws ClassCastException here.
            InetSocketAddress socketAddress = (InetSocketAddress)endpoint;
            inetAddressCon = InetAddressHandle.toStruct(socketAddress.getAddress());
            port = socketAddress.getPort();
        }
        backend.bind(inetAddressCon, port);
    }

    @Override
    public void bind(SocketAddress endpoint, int backlog)
            throws IOException {
        // Same checks and conversion as the single-argument bind; the only difference is that
        // backlog is passed through to the backend.
        if (!(endpoint instanceof InetSocketAddress)) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("unknown socket address type"); //$NON-NLS-1$
        }
        InetAddressStruct inetAddressCon = null;
        int port = 0;

        if (endpoint != null) {
            InetSocketAddress socketAddress = (InetSocketAddress)endpoint;
            inetAddressCon = InetAddressHandle.toStruct(socketAddress.getAddress());
            port = socketAddress.getPort();
        }
        backend.bind(inetAddressCon, port, backlog);
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        Object[] addressAndPort = backend.getLocalSocketAddress();
        if (addressAndPort == null) {
            return null;
        }
        InetAddress inetAddress = InetAddressHandle.fromStruct((InetAddressStruct)addressAndPort[0]);
        int port = ((Integer)addressAndPort[1]).intValue();
        return new InetSocketAddress(inetAddress, port);
    }

    @Override
    public InetAddress getInetAddress() {
        InetAddressStruct inetAddressStruct = backend.getInetAddress();

        // A null struct from the backend is passed on as null and is not converted.
        if (inetAddressStruct == null) {
            return null;
        }

        return InetAddressHandle.fromStruct(inetAddressStruct);
    }

    @Override
    public int getLocalPort() {
        return backend.getLocalPort();
    }

    @Override
    public Socket accept() throws IOException {
        // The backend performs the accept, and its result is wrapped with this server's context
        // before it is returned to the caller.
        return SSLSocketHandle.newSocket(backend.accept(), context);
    }

    @Override
    public void close() throws IOException {
        backend.close();
    }

    @Override
    public boolean isBound() {
        return backend.isBound();
    }

    @Override
    public boolean isClosed() {
        return backend.isClosed();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        backend.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws IOException {
        return backend.getSoTimeout();
    }

    @Override
    public void setReuseAddress(boolean reuse) throws SocketException {
        backend.setReuseAddress(reuse);
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return backend.getReuseAddress();
    }

    @Override
    public String toString() {
        // Each part of the string is a separate backend call, so an unbound socket never asks for
        // its address or port.
        if (!isBound()) {
            return "SSLServerSocket[unbound]"; //$NON-NLS-1$
        }
        return "SSLServerSocket[addr=" + getInetAddress() + //$NON-NLS-1$
                ",localport=" + getLocalPort() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }


    @Override
    public void setReceiveBufferSize(int size)
            throws SocketException {
        backend.setReceiveBufferSize(size);
    }

    @Override
    public int getReceiveBufferSize() throws SocketException {
        return backend.getReceiveBufferSize();
    }

    @Override
    public ServerSocketChannel getChannel() {
        //not implemented
        return null;
    }

    @Override
    public void setPerformancePreferences(int connectionTime, int latency,
                                              int bandwidth) {
        // The three weights are forwarded unchanged and are not checked here.
        backend.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    /**
     * Cipher suites, protocols, client mode, client authentication and session creation below are
     * all read from and written to the backend, with no local caching.
     */
    @Override
    public String[] getEnabledCipherSuites() {
        return backend.getEnabledCipherSuites();
    }

    @Override
    public String[] getSupportedProtocols() {
        return backend.getSupportedProtocols();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        backend.setEnabledProtocols(protocols);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return backend.getSupportedCipherSuites();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        backend.setEnabledCipherSuites(suites);
    }

    @Override
    public String[] getEnabledProtocols() {
        return backend.getEnabledProtocols();
    }

    @Override
    public boolean getUseClientMode() {
        return backend.getUseClientMode();
    }

    @Override
    public boolean getNeedClientAuth() {
        return backend.getNeedClientAuth();
    }

    @Override
    public boolean getWantClientAuth() {
        return backend.getWantClientAuth();
    }

    @Override
    public boolean getEnableSessionCreation() {
        return backend.getEnableSessionCreation();
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        backend.setNeedClientAuth(need);
    }

    @Override
    public void setWantClientAuth(boolean want) {
        backend.setWantClientAuth(want);
    }

    @Override
    public void setUseClientMode(boolean mode) {
        backend.setUseClientMode(mode);
    }

    @Override
    public void setEnableSessionCreation(boolean enable) {
        backend.setEnableSessionCreation(enable);
    }

}
