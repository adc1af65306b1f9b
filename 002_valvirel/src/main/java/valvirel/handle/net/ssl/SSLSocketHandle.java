/*
 * Presents a host-side SSL socket backend to guest code as a standard javax.net.ssl.SSLSocket.
 * Sockets are created through newSocket, which uses a constructor chosen at class-load time for
 * the running JRE and records the new socket against the backend's host reference in
 * ImplToImplCache. Most operations convert guest values such as SocketAddress and InetAddress into
 * backend structs, or back, and forward the call. Streams are wrapped so that host exceptions are
 * rethrown through GuestSerialUtils. Handshake listeners and sessions get guest wrappers, with
 * mappings kept so that the same wrapper is found again.
 */
package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ProGuardNames;
import valvirel.core.utils.ConstructorAccess;
import valvirel.handle.net.InetAddressHandle;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.ssl.ImplToImplCache;
import valvirel.host.net.ssl.SSLSessionBackend;
import valvirel.host.net.ssl.SSLSocketBackend;

@Inaccessible
public class SSLSocketHandle extends SSLSocket {
    /**
     * Slash-separated internal name of the Java 6+ subclass, built from a name constant so it can
     * be placed in the constructor descriptor below.
     */
    private static final String SSL_SOCKET_JAVA6PLUS = ProGuardNames.valvirel_handle_net_ssl_SSLSocketHandleJava6Plus.replace('.', '/');
    /**
     * Set once by the static initializer. It stays null when the JRE matches none of the checked
     * versions.
     */
    private static ConstructorAccess<SSLSocketHandle> SSL_SOCKET_CONSTRUCTOR;

    static {
        // The constructor is named by a JVM-style descriptor: the owner class in slash form, then
        // .<init> with parameter types SSLSocketBackend and SSLContext and return V. This matches
        // the two-argument constructors of this class and its subclass, and on Java 6+ the
        // subclass is the one instantiated.
        if (BootInfo.getJRE().isJava6Plus()) {
            SSL_SOCKET_CONSTRUCTOR = new ConstructorAccess <SSLSocketHandle> (BuiltInSelfTest.CRYPTO, SSL_SOCKET_JAVA6PLUS + ".<init>(L" + SSLSocketBackend.class.getName().replace('.', '/') + ";Ljavax/net/ssl/SSLContext;)V");
        } else if (BootInfo.getJRE().isJava5() || BootInfo.getJRE().isJava4()) {
            // Java 4 and 5 instantiate this class itself, with the same parameter list.
            SSL_SOCKET_CONSTRUCTOR = new ConstructorAccess <SSLSocketHandle> (BuiltInSelfTest.CRYPTO, SSLSocketHandle.class.getName().replace('.', '/') + ".<init>(L" + SSLSocketBackend.class.getName().replace('.', '/') + ";Ljavax/net/ssl/SSLContext;)V");
        } else {
            SSL_SOCKET_CONSTRUCTOR = null;
        }
    }

    /**
     * Builds the guest socket for a backend, and a null backend yields null before the constructor
     * is touched. The constructor access gets the backend and context as an Object[] in parameter
     * order. The new socket is then registered in ImplToImplCache under the backend's host
     * reference, so that reference can later be mapped to this guest socket.
     */
    static Socket newSocket(SSLSocketBackend rt,
                            SSLContext context) throws IOException {
        if (rt == null) {
            return null;
        }
        if (SSL_SOCKET_CONSTRUCTOR == null) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("missing constructor");
        }
        @Inaccessible
        Socket socket = (Socket) SSL_SOCKET_CONSTRUCTOR.newInstance(new Object[]{rt, context});
        ImplToImplCache.add(rt.getHostRef(), socket);
        return socket;
    }

    /**
     * Guest-facing output stream over the backend's stream. Each method delegates directly, and
     * any exception from the host stream is handed to GuestSerialUtils.throwAsGuest, whose
     * returned throwable is thrown in its place.
     */
    static final class SSLOutputStream extends OutputStream {
        @Inaccessible
        private final OutputStream hostStream;

        SSLOutputStream(final OutputStream hostStream) {
            this.hostStream = hostStream;
        }

        public void write(int b) throws IOException {
            try {
                hostStream.write(b);
            } catch (Exception e){
                throw GuestSerialUtils.throwAsGuest(e);
            }
        }

        public void write(byte[] b) throws IOException {
            try {
                hostStream.write(b);
            } catch (Exception e){
                throw GuestSerialUtils.throwAsGuest(e);
            }
        }

        public void write(byte[] b, int off, int len) throws IOException {
            try {
                hostStream.write(b, off, len);
            } catch (Exception e){
                throw GuestSerialUtils.throwAsGuest(e);
            }
        }

        public void flush() throws IOException {
            try {
                hostStream.flush();
            } catch (Exception e){
                throw GuestSerialUtils.throwAsGuest(e);
            }
        }

        public void close() throws IOException {
            try {
                hostStream.close();
            } catch (Exception e){
                throw GuestSerialUtils.throwAsGuest(e);
            }
        }
    }

    /**
     * Input counterpart of SSLOutputStream: read counts, skip results, availability and mark
     * support come straight from the host stream, with the same exception translation.
     */
    static final class SSLInputStream extends InputStream {
        @Inaccessible
        private final InputStream hostStream;

        SSLInputStream(final InputStream hostStream) {
            this.hostStream = hostStream;
        }

        public int read() throws IOException {
            try {
                return hostStream.read();
            } catch (Exception e){
                throw GuestSerialUtils.throwAsGuest(e);
            }
        }

        public int read(byte[] b) throws IOException {
            try {
                return hostStream.read(b);
            } catch (Exception e){
                throw GuestSerialUtils.throwAsGuest(e);
            }
        }

        public int read(byte[] b, int off, int len) throws IOException {
            try {
                return hostStream.read(b, off, len);
            } catch (Exception e){
                throw GuestSerialUtils.throwAsGuest(e);
            }
        }

        public long skip(long n) throws IOException {
            try {
                return hostStream.skip(n);
            } catch (Exception e){
                throw GuestSerialUtils.throwAsGuest(e);
            }
        }

        public int available() throws IOException {
            try {
                return hostStream.available();
            } catch (Exception e){
                throw GuestSerialUtils.throwAsGuest(e);
            }
        }

        public void close() throws IOException {
            try {
                hostStream.close();
            } catch (Exception e){
                throw GuestSerialUtils.throwAsGuest(e);
            }
        }

        public void mark(int readlimit) {
            try {
                hostStream.mark(readlimit);
            } catch (Exception e){
                throw GuestSerialUtils.throwAsGuest(e);
            }
        }

        public void reset() throws IOException {
            try {
                hostStream.reset();
            } catch (Exception e){
                throw GuestSerialUtils.throwAsGuest(e);
            }
        }

        public boolean markSupported() {
            try {
                return hostStream.markSupported();
            } catch (Exception e){
                throw GuestSerialUtils.throwAsGuest(e);
            }
        }
    }

    /**
     * Supplies the client or server session context given to each SSLSessionHandle in getSession,
     * and is used nowhere else in this class.
     */
    private final SSLContext context;
    /**
     * Every socket and SSL operation of this class forwards to this backend.
     */
    private final SSLSocketBackend backend;
    /**
     * Created lazily by getInputStream and getOutputStream, then reused, so repeated calls hand
     * out the same wrapper object.
     */
    private SSLInputStream input;
    private SSLOutputStream output;

    /**
     * Stores both arguments unchecked. newSocket reaches this constructor through the constructor
     * access, so that the JRE-specific subclass can be selected.
     */
    SSLSocketHandle(final SSLSocketBackend rt, final SSLContext context) throws IOException {
        this.backend = rt;
        this.context = context;
    }

    @Override
    public void connect(SocketAddress endpoint) throws IOException {
        // Converts the guest endpoint to an address struct and a port; for example, new
        // InetSocketAddress(addr, 443) becomes toStruct(addr) and 443. A null endpoint is
        // forwarded as a null struct with port 0.
        @Inaccessible
        InetAddressStruct address = null;
        int port = 0;
        if (endpoint != null) {
            // A non-Inet address only triggers the self-test failure here.
            if (!(endpoint instanceof InetSocketAddress)) {
                BuiltInSelfTest.CRYPTO.failIfEnabled("invalid socket type");
            }
            @Inaccessible
            InetSocketAddress tmp = (InetSocketAddress) endpoint;
            address = InetAddressHandle.toStruct(tmp.getAddress());
            port = tmp.getPort();
        }

        backend.connect(address, port);
    }

    /**
     * Exposes the backend to code in the same package.
     */
    SSLSocketBackend getBackend() {
        return backend;
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        @Inaccessible
        InetAddressStruct address = null;
        int port = 0;
        if (endpoint != null) {
            if (!(endpoint instanceof InetSocketAddress)) {
                BuiltInSelfTest.CRYPTO.failIfEnabled("invalid socket type");
            }
            @Inaccessible
            InetSocketAddress tmp = (InetSocketAddress) endpoint;
            address = InetAddressHandle.toStruct(tmp.getAddress());
            port = tmp.getPort();
        }

        backend.connect(address, port, timeout);
    }

    @Override
    public void bind(SocketAddress bindpoint) throws IOException {
        @Inaccessible
        InetAddressStruct address = null;
        int port = 0;
        if (bindpoint != null) {
            if (!(bindpoint instanceof InetSocketAddress)) {
                BuiltInSelfTest.CRYPTO.failIfEnabled("invalid socket type");
            }
            @Inaccessible
            InetSocketAddress tmp = (InetSocketAddress) bindpoint;
            address = InetAddressHandle.toStruct(tmp.getAddress());
            port = tmp.getPort();
        }

        backend.bind(address, port);
    }

    @Override
    public InetAddress getInetAddress() {
        // Backend address structs are turned back into guest InetAddress objects by
        // InetAddressHandle.
        return InetAddressHandle.fromStruct(backend.getInetAddress());
    }

    @Override
    public InetAddress getLocalAddress() {
        return InetAddressHandle.fromStruct(backend.getLocalAddress());
    }

    @Override
    public int getPort() {
        return backend.getPort();
    }

    @Override
    public int getLocalPort() {
        return backend.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        // The backend returns null or an array whose element 0 is an InetAddressStruct and element
        // 1 an Integer port. The array is rebuilt as a guest InetSocketAddress, and null passes
        // through unchanged.
        Object[] stuff = backend.getRemoteSocketAddress();
        if (stuff == null) {
            return null;
        }
        return new InetSocketAddress(InetAddressHandle.fromStruct((InetAddressStruct) stuff[0]), ((Integer) stuff[1]).intValue());
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        // Same array layout and conversion as getRemoteSocketAddress, for the local end.
        Object[] stuff = backend.getLocalSocketAddress();
        if (stuff == null) {
            return null;
        }
        return new InetSocketAddress(InetAddressHandle.fromStruct((InetAddressStruct) stuff[0]), ((Integer) stuff[1]).intValue());
    }

    @Override
    public SocketChannel getChannel() {
        // No NIO channel is exposed, so callers always receive null.
        return null;
    }

    public InputStream getInputStream() throws IOException {
        // The first call wraps the backend stream, and later calls return the cached wrapper.
        if (input == null) {
            input = new SSLInputStream(backend.getInputStream());
        }
        return input;
    }

    public OutputStream getOutputStream() throws IOException {
        if (output == null) {
            output = new SSLOutputStream(backend.getOutputStream());
        }
        return output;
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        backend.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay() throws SocketException {
        return backend.getTcpNoDelay();
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
        backend.setSoLinger(on, linger);
    }

    public int getSoLinger() throws SocketException {
        return backend.getSoLinger();
    }

    public void sendUrgentData (int data) throws IOException {
        backend.sendUrgentData(data);
    }

    public void setOOBInline(boolean on) throws SocketException {
        backend.setOOBInline(on);
    }

    public boolean getOOBInline() throws SocketException {
        return backend.getOOBInline();
    }

    /**
     * Timeout and buffer-size accessors, like close, are synchronized on this socket, while the
     * other option accessors are not.
     */
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        backend.setSoTimeout(timeout);
    }

    public synchronized int getSoTimeout() throws SocketException {
        return backend.getSoTimeout();
    }

    public synchronized void setSendBufferSize(int size) throws SocketException {
        backend.setSendBufferSize(size);
    }

    public synchronized int getSendBufferSize() throws SocketException {
        return backend.getSendBufferSize();
    }

    public synchronized void setReceiveBufferSize(int size) throws SocketException {
        backend.setReceiveBufferSize(size);
    }

    public synchronized int getReceiveBufferSize() throws SocketException {
        return backend.getReceiveBufferSize();
    }

    public void setKeepAlive(boolean on) throws SocketException {
        backend.setKeepAlive(on);
    }

    public boolean getKeepAlive() throws SocketException {
        return backend.getKeepAlive();
    }

    public void setTrafficClass(int tc) throws SocketException {
        backend.setTrafficClass(tc);
    }

    public int getTrafficClass() throws SocketException {
        return backend.getTrafficClass();
    }

    public void setReuseAddress(boolean on) throws SocketException {
        backend.setReuseAddress(on);
    }

    public boolean getReuseAddress() throws SocketException {
        return backend.getReuseAddress();
    }

    /**
     * Closes through the backend only, and the cached stream wrappers are not closed separately
     * here.
     */
    public synchronized void close() throws IOException {
        backend.close();
    }

    public void shutdownInput() throws IOException {
        backend.shutdownInput();
    }

    public void shutdownOutput() throws IOException {
        backend.shutdownOutput();
    }

    public String toString() {
        return backend.toString();
    }

    /**
     * Connection and shutdown state is read from the backend on every call, and nothing is cached
     * in this handle.
     */
    public boolean isConnected() {
        return backend.isConnected();
    }

    public boolean isBound() {
        return backend.isBound();
    }

    public boolean isClosed() {
        return backend.isClosed();
    }

    public boolean isInputShutdown() {
        return backend.isInputShutdown();
    }

    public boolean isOutputShutdown() {
        return backend.isOutputShutdown();
    }

    public void setPerformancePreferences(int connectionTime,
                                          int latency,
                                          int bandwidth) {
        backend.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        // Wraps the guest listener in an accessor the backend can call and records listener to
        // wrapper in ImplToImplCache, so removeHandshakeCompletedListener can find that same
        // wrapper. A null listener is forwarded as a null target.
        @Inaccessible
        HandshakeCompletedListenerGuestAccessorImpl target = null;
        if (listener != null) {
            target = new HandshakeCompletedListenerGuestAccessorImpl(this, listener);
            ImplToImplCache.add(listener, target);
            // Under self-test, reads the mapping back to confirm that the cache returns the
            // wrapper just stored.
            if (BuiltInSelfTest.CRYPTO.isEnabled() && ImplToImplCache.get(listener) != target) {
                BuiltInSelfTest.CRYPTO.failIfEnabled("mapping error");
            }
        }
        backend.addHandshakeCompletedListener(target);
    }

    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        // Looks up the wrapper stored by addHandshakeCompletedListener and passes whatever the
        // cache returns to the backend; a null listener becomes a null target.
        @Inaccessible
        HandshakeCompletedListenerGuestAccessorImpl target = null;
        if (listener != null) {
            target = (HandshakeCompletedListenerGuestAccessorImpl) ImplToImplCache.get(listener);
        }
        backend.removeHandshakeCompletedListener(target);
    }

    /**
     * Cipher suite and protocol names travel as plain String arrays, forwarded without conversion.
     */
    public void setEnabledCipherSuites(String[] suites) {
        backend.setEnabledCipherSuites(suites);
    }

    public String[] getEnabledCipherSuites() {
        return backend.getEnabledCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return backend.getSupportedCipherSuites();
    }

    public void setEnabledProtocols(String[] protocols) {
        backend.setEnabledProtocols(protocols);
    }

    public String[] getEnabledProtocols() {
        return backend.getEnabledProtocols();
    }

    public String[] getSupportedProtocols() {
        return backend.getSupportedProtocols();
    }

    public void setEnableSessionCreation(boolean flag) {
        backend.setEnableSessionCreation(flag);
    }

    public boolean getEnableSessionCreation() {
        return backend.getEnableSessionCreation();
    }

    public boolean getWantClientAuth() {
        return backend.getWantClientAuth();
    }

    public void setWantClientAuth(boolean want) {
        backend.setWantClientAuth(want);
    }

    public boolean getNeedClientAuth() {
        return backend.getNeedClientAuth();
    }

    public void setNeedClientAuth(boolean need) {
        backend.setNeedClientAuth(need);
    }

    /**
     * The client-mode flag also decides which session context getSession uses.
     */
    public boolean getUseClientMode() {
        return backend.getUseClientMode();
    }

    public void setUseClientMode(boolean mode) {
        backend.setUseClientMode(mode);
    }

    public SSLSession getSession() {
        // No backend session means no guest session, so null is returned.
        SSLSessionBackend sessionBackend = backend.getSession();
        if (sessionBackend == null) {
            return null;
        }
        // reuse the guest session handle while the backend session is unchanged
        Pair out = backend.lastGuestSession;
        // Identity comparison: the cached guest handle is reused only while the backend returns
        // the same session instance. For example, two calls during one session give the same
        // SSLSessionHandle; once the backend reports a different session object, a new handle is
        // built and replaces the Pair.
        if (out != null && out.keyRef == sessionBackend) {
            return (SSLSession) out.valueRef;
        }
        SSLSessionContext sessionContext;
        // Client mode takes the context's client session context, and server mode takes its server
        // session context.
        if (getUseClientMode()) {
            sessionContext = context.getClientSessionContext();
        } else {
            sessionContext = context.getServerSessionContext();
        }
        SSLSession ret = new SSLSessionHandle(sessionBackend, sessionContext);
        // The cache Pair is kept on the backend rather than on this handle.
        backend.lastGuestSession = new Pair(sessionBackend, ret);
        return ret;
    }

    public void startHandshake() throws IOException {
        backend.startHandshake();
    }
}
