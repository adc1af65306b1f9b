/*
 * Adapts a host SSLServerSocket to the ServerSocketBackend interface and adds the SSL-specific
 * settings. The socket is either handed in already built or set up by the superclass constructor
 * from a port, backlog and address, and createServerSocket makes one from the default SSLContext's
 * factory. Addresses cross the boundary as InetAddressStruct values converted by
 * InetAddressBackend, and accept wraps each incoming SSLSocket in an SSLSocketBackend. The SSL
 * getters and setters cast the inherited serverSocket field to SSLServerSocket and delegate to it.
 */
package valvirel.host.net.ssl;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.ServerSocketBackend;
import valvirel.host.net.SocketBackend;

@Inaccessible
public class SSLServerSocketBackend extends ServerSocketBackend {
    public SSLServerSocketBackend(SSLServerSocket serverSocket) {
        super(serverSocket);
        // When an existing socket is wrapped, its supported protocols are logged as a bracketed
        // list.
        TLSUpgradeBackend
                .getInstance()
                .logSecurityEvent(0, Arrays.toString(serverSocket.getSupportedProtocols()));
    }

    public SSLServerSocketBackend(int port, int backlog, InetAddress bindAddr) throws IOException {
        super(bindAddr, port, backlog);

        // Checks that the superclass constructor left serverSocket set, since the methods here
        // dereference it.
        VMLog.__assert(serverSocket != null, "ServerSocketBackend.serverSocket cannot be null!");
    }

    /**
     * Falls back to the default SSLServerSocketFactory when the default SSLContext is unavailable.
     *
     * @param port the number of the listening port.
     * @param backlog the preferred maximum length of the queue of incoming connections.
     * @param address the address of the interface to bind against.
     */
    @Override
    protected SSLServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        try {
            // Only NoSuchAlgorithmException triggers the fallback; an IOException from creating or
            // binding the socket propagates immediately.
            return (SSLServerSocket) SSLContext.getDefault().getServerSocketFactory().createServerSocket(port,  backlog,   address);
        } catch (NoSuchAlgorithmException e) {
            VMLog.debug("SSLContext.getDefault() failed to create a SSLServerSocketFactory or an SSLServerSocket");
        }

        // This is the second attempt, through the default SSLServerSocketFactory; a failure here
        // propagates to the caller.
        return (SSLServerSocket) SSLServerSocketFactory.getDefault().createServerSocket(port,  backlog,  address);
    }

    public void bind(InetAddressStruct inetAddress, int port) throws IOException {
        SocketAddress endpoint = null;
        // A null address leaves the endpoint null, so the host binds to an ephemeral port on a
        // wildcard address and the given port is ignored.
        if (inetAddress != null) {
            endpoint = new InetSocketAddress(InetAddressBackend.fromStruct(inetAddress), port);
        }
        serverSocket.bind(endpoint);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bind(InetAddressStruct inetAddress, int port, int backlog) throws IOException {
        // Follows the same endpoint rule as the two-argument bind and passes backlog to the host;
        // a backlog of 0 or less lets the host pick its default.
        SocketAddress endpoint = null;
        if (inetAddress != null) {
            endpoint = new InetSocketAddress(InetAddressBackend.fromStruct(inetAddress), port);
        }
        serverSocket.bind(endpoint, backlog);
    }

    /**
     * Returns a two-element array holding the address as an InetAddressStruct and the port as a
     * boxed Integer, so a socket bound to port 8443 gives [struct, 8443]. An unbound socket gives
     * null.
     */
    public Object[] getLocalSocketAddress() {
        SocketAddress socketAddress = serverSocket.getLocalSocketAddress();

        if (socketAddress!=null) {
            if (socketAddress instanceof InetSocketAddress) {
                InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
                InetAddress inetAddress =   inetSocketAddress.getAddress();

                Object[] ret = new Object[2];

                ret[0] = InetAddressBackend.toStruct(inetAddress);
                ret[1] = inetSocketAddress.getPort();

                return ret;
            } else {
                // A non-inet address is reported through the self-test hook, and the method then
                // falls through to return null.
                BuiltInSelfTest.CRYPTO.failIfEnabled("unknown socketaddress type");
            }
        }

        return null;
    }

    @Override
    public InetAddressStruct getInetAddress() {
        return InetAddressBackend.toStruct(serverSocket.getInetAddress());
    }

    @Override
    public int getLocalPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Blocks until a connection arrives, subject to the timeout set by setSoTimeout; a timeout
     * surfaces as SocketTimeoutException.
     */
    public SSLSocketBackend accept() throws IOException {
        Socket s = serverSocket.accept();

        if (s != null) {
            if (s instanceof SSLSocket) {
                return new SSLSocketBackend((SSLSocket) s);
            } else {
                // A plain Socket is reported through the self-test hook and yields null instead of
                // a wrapper.
                BuiltInSelfTest.CRYPTO.failIfEnabled("unknown socket type");
            }
        }

        return null;
    }

    @Override
    public SocketBackend accept(Object impl) throws IOException {
        // The impl argument is not used; this overload always delegates to the no-argument accept.
        return accept();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        serverSocket.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws IOException {
        return serverSocket.getSoTimeout();
    }

    public void setReuseAddress(boolean on) throws SocketException {
        serverSocket.setReuseAddress(on);
    }

    public boolean getReuseAddress() throws SocketException {
        return serverSocket.getReuseAddress();
    }

    @Override
    public String toString() {
        return serverSocket.toString();
    }

    public void setReceiveBufferSize(int size) throws SocketException {
        serverSocket.setReceiveBufferSize(size);
    }

    public int getReceiveBufferSize() throws SocketException {
        return serverSocket.getReceiveBufferSize();
    }

    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        serverSocket.setPerformancePreferences(connectionTime,  latency,  bandwidth);
    }

    public String[] getEnabledCipherSuites() {
        // These casts assume serverSocket holds an SSLServerSocket; any other type would throw
        // ClassCastException.
        return ((SSLServerSocket) serverSocket).getEnabledCipherSuites();
    }

    public void setEnabledCipherSuites(String[] suites) {
        ((SSLServerSocket) serverSocket).setEnabledCipherSuites(suites);
    }

    public String[] getSupportedCipherSuites() {
        return ((SSLServerSocket) serverSocket).getSupportedCipherSuites();
    }

    public void setEnabledProtocols(String[] protocols) {
        ((SSLServerSocket) serverSocket).setEnabledProtocols(protocols);
    }

    public String[] getEnabledProtocols() {
        return ((SSLServerSocket) serverSocket).getEnabledProtocols();
    }

    public String[] getSupportedProtocols() {
        return ((SSLServerSocket) serverSocket).getSupportedProtocols();
    }

    public String  getSupportedProtocolsAsString() {
        // Formats the protocols with Arrays.toString, so two protocols come out as one bracketed,
        // comma-separated string.
        return Arrays.toString(((SSLServerSocket) serverSocket).getSupportedProtocols());
    }

    /**
     * On the host socket, setting need replaces any earlier want setting, and setWantClientAuth
     * likewise replaces need.
     */
    public void setNeedClientAuth(boolean need) {
        ((SSLServerSocket) serverSocket).setNeedClientAuth(need);
    }

    public boolean getNeedClientAuth() {
        return ((SSLServerSocket) serverSocket).getNeedClientAuth();
    }

    public void setWantClientAuth(boolean want) {
        ((SSLServerSocket) serverSocket).setWantClientAuth(want);
    }

    public boolean getWantClientAuth() {
        return ((SSLServerSocket) serverSocket).getWantClientAuth();
    }

    /**
     * In client mode, accepted sockets start their handshakes as the client side.
     */
    public void setUseClientMode(boolean mode) {
        ((SSLServerSocket) serverSocket).setUseClientMode(mode);
    }

    public boolean getUseClientMode() {
        return ((SSLServerSocket) serverSocket).getUseClientMode();
    }

    /**
     * When false, accepted sockets can only resume existing sessions and cannot create new ones.
     */
    public void setEnableSessionCreation(boolean flag) {
        ((SSLServerSocket) serverSocket).setEnableSessionCreation(flag);
    }

    public boolean getEnableSessionCreation() {
        return ((SSLServerSocket) serverSocket).getEnableSessionCreation();
    }
}
