/*
 * Adapts a host SSLSocket to the SocketBackend shape, so callers work with InetAddressStruct
 * values and backend wrappers instead of host types. Addresses are converted through
 * InetAddressBackend in both directions, and listeners are unwrapped to their host listener.
 * Nearly every other call is forwarded unchanged to the one socket held since construction.
 * Sessions are wrapped on demand and the last wrapper is kept, so repeated getSession calls on an
 * unchanged session return the same SSLSessionBackend.
 */
package valvirel.host.net.ssl;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.SocketBackend;

@Inaccessible
public class SSLSocketBackend extends SocketBackend {

	private final SSLSocket sslSocket;

	/**
	 * Single-entry cache of the last host session and its wrapper, matched by reference identity.
	 */
	private Pair lastHostSession;

	public Pair lastGuestSession;

	/**
	 * Passes the socket to the SocketBackend constructor first, then keeps its own SSLSocket-typed
	 * reference for the SSL-specific calls.
	 */
	public SSLSocketBackend(SSLSocket sslSocket) throws IOException {
		super(sslSocket);

		this.sslSocket = sslSocket;

		// Logs the socket's supported protocols as one string in Arrays.toString form, for example
		// "[TLSv1.2, TLSv1.3]".
		TLSUpgradeBackend.getInstance().logSecurityEvent(0,
			Arrays.toString(sslSocket.getSupportedProtocols()));
	}

	public Object getHostRef() { return sslSocket; }

	/**
	 * A null host leaves the address null and hands it to the host socket unchanged, so the host
	 * socket's own null handling applies. Otherwise the struct is turned into an InetAddress and
	 * paired with port.
	 */
	public void connect(InetAddressStruct host, int port) throws IOException {
		SocketAddress socketAddress = null;

		if (host != null) {
			socketAddress = new InetSocketAddress(InetAddressBackend.fromStruct(host), port);
		}

		sslSocket.connect(socketAddress);
	}

	/**
	 * Uses the same conversion as the two-argument connect. The timeout is in milliseconds, and
	 * zero means no limit, as for Socket.connect.
	 */
	public void connect(InetAddressStruct host, int port, int timeout) throws IOException {
		SocketAddress socketAddress = null;

		if (host != null) {
			socketAddress = new InetSocketAddress(InetAddressBackend.fromStruct(host), port);
		}

		sslSocket.connect(socketAddress, timeout);
	}

	/**
	 * A null host binds with a null address, which makes the host socket pick an ephemeral port
	 * and a local address itself; port is then ignored.
	 */
	public void bind(InetAddressStruct host, int port) throws IOException {
		SocketAddress socketAddress= null;

		if (host != null) {
			socketAddress = new InetSocketAddress(InetAddressBackend.fromStruct(host), port);
		}

		sslSocket.bind(socketAddress);
	}

	public InetAddressStruct getInetAddress() { 
		return InetAddressBackend.toStruct(sslSocket.getInetAddress());
	}

	public InetAddressStruct getLocalAddress() {
		return InetAddressBackend.toStruct(sslSocket.getLocalAddress());
	}

	public int getPort() { return sslSocket.getPort(); }

	public int getLocalPort() { return sslSocket.getLocalPort(); }

	public Object[] getRemoteSocketAddress() {
		SocketAddress sockAddr = sslSocket.getRemoteSocketAddress();

		if (sockAddr != null) {
			if (sockAddr instanceof InetSocketAddress) {
				InetSocketAddress inetSockAddr = (InetSocketAddress) sockAddr;

				return new Object[] {InetAddressBackend.toStruct(inetSockAddr.getAddress()), inetSockAddr.getPort()};
			}

			BuiltInSelfTest.CRYPTO.failIfEnabled("invalid socket address type");
		}

		return null;
	}

	/**
	 * Mirrors getRemoteSocketAddress for the local end and returns null when the socket is
	 * unbound.
	 */
	public Object[] getLocalSocketAddress() {
		SocketAddress sockAddr = sslSocket.getLocalSocketAddress();

		if (sockAddr != null) {
			if (sockAddr instanceof InetSocketAddress) {
				InetSocketAddress inetSockAddr = (InetSocketAddress) sockAddr;

				return new Object[] {InetAddressBackend.toStruct(inetSockAddr.getAddress()), inetSockAddr.getPort()};
			}

			BuiltInSelfTest.CRYPTO.failIfEnabled("invalid socket address type");
		}

		return null;
	}

	public SocketChannel getChannel() { return null; }

	public InputStream getInputStream() throws IOException { return sslSocket.getInputStream(); }

	public OutputStream getOutputStream() throws IOException { return sslSocket.getOutputStream(); }

	public void setTcpNoDelay(boolean on) throws SocketException { sslSocket.setTcpNoDelay(on); }

	public boolean getTcpNoDelay() throws SocketException { return sslSocket.getTcpNoDelay(); }

	public void setSoLinger(boolean on, int timeout) throws SocketException {
		sslSocket.setSoLinger(on, timeout);
	}

	public int getSoLinger() throws SocketException { return sslSocket.getSoLinger(); }

	public void sendUrgentData(int value) throws IOException { sslSocket.sendUrgentData(value); }

	public void setOOBInline(boolean on) throws SocketException { sslSocket.setOOBInline(on); }

	public boolean getOOBInline() throws SocketException { return sslSocket.getOOBInline(); }

	/**
	 * setSoTimeout, getSoTimeout, the buffer-size accessors and close share this backend's
	 * monitor, so these calls never interleave with one another on the same instance.
	 */
	public synchronized void setSoTimeout(int timeout) throws SocketException { sslSocket.setSoTimeout(timeout); }

	public synchronized int getSoTimeout() throws SocketException { return sslSocket.getSoTimeout(); }

	public synchronized void setSendBufferSize(int size) throws SocketException {
		sslSocket.setSendBufferSize(size);
	}

	public synchronized int getSendBufferSize() throws SocketException { return sslSocket.getSendBufferSize(); }

	public synchronized void setReceiveBufferSize(int size) throws SocketException {
		sslSocket.setReceiveBufferSize(size);
	}

	public synchronized int getReceiveBufferSize() throws SocketException { return sslSocket.getReceiveBufferSize(); }

	public void setKeepAlive(boolean on) throws SocketException { sslSocket.setKeepAlive(on); }

	public boolean getKeepAlive() throws SocketException { return sslSocket.getKeepAlive(); }

	public void setTrafficClass(int value) throws SocketException { sslSocket.setTrafficClass(value); }

	public int getTrafficClass() throws SocketException { return sslSocket.getTrafficClass(); }

	public void setReuseAddress(boolean on) throws SocketException { sslSocket.setReuseAddress(on); }

	public boolean getReuseAddress() throws SocketException { return sslSocket.getReuseAddress(); }

	public synchronized void close() throws IOException { sslSocket.close(); }

	public void shutdownInput() throws IOException { sslSocket.shutdownInput(); }

	public void shutdownOutput() throws IOException { sslSocket.shutdownOutput(); }

	public String toString() { return sslSocket.toString(); }

	public boolean isConnected() { return sslSocket.isConnected(); }

	public boolean isBound() { return sslSocket.isBound(); }

	public boolean isClosed() { return sslSocket.isClosed(); }

	public boolean isInputShutdown() { return sslSocket.isInputShutdown(); }

	public boolean isOutputShutdown() { return sslSocket.isOutputShutdown(); }

	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		sslSocket.setPerformancePreferences(connectionTime, latency, bandwidth);
	}

	/**
	 * A null listener stays null and is passed on, so the host socket's own argument check deals
	 * with it.
	 */
	public void addHandshakeCompletedListener(HandshakeCompletedListenerGuestAccessor listener) {
		GuestHandshakeCompletedListener hostListener = null;

		if (listener != null) {
			hostListener = listener.getHostListener();
		}

		sslSocket.addHandshakeCompletedListener(hostListener);
	}

	/**
	 * Removal can match a registration only when getHostListener yields a listener equal to the
	 * one passed earlier to addHandshakeCompletedListener.
	 */
	public void removeHandshakeCompletedListener(HandshakeCompletedListenerGuestAccessor listener) {
		GuestHandshakeCompletedListener hostListener = null;

		if (listener != null) {
			hostListener = listener.getHostListener();
		}

		sslSocket.removeHandshakeCompletedListener(hostListener);
	}

	public String[] getSupportedCipherSuites() { return sslSocket.getSupportedCipherSuites(); }

	public String[] getSupportedProtocols() { return sslSocket.getSupportedProtocols(); }

	public void setEnabledProtocols(String[] protocols) { sslSocket.setEnabledProtocols(protocols); }

	public String[] getEnabledProtocols() { return sslSocket.getEnabledProtocols(); }

	public String[] getEnabledCipherSuites() { return sslSocket.getEnabledCipherSuites(); }

	public void setEnabledCipherSuites(String[] suites) { sslSocket.setEnabledCipherSuites(suites); }

	public void setEnableSessionCreation(boolean flag) { sslSocket.setEnableSessionCreation(flag); }

	public boolean getEnableSessionCreation() { return sslSocket.getEnableSessionCreation(); }

	public boolean getNeedClientAuth() { return sslSocket.getNeedClientAuth(); }

	public void setNeedClientAuth(boolean need) { sslSocket.setNeedClientAuth(need); }

	public boolean getWantClientAuth() { return sslSocket.getWantClientAuth(); }

	public void setWantClientAuth(boolean want) { sslSocket.setWantClientAuth(want); }

	public boolean getUseClientMode() { return sslSocket.getUseClientMode(); }

	public void setUseClientMode(boolean mode) { sslSocket.setUseClientMode(mode); }

	/**
	 * Errors during the handshake surface as the IOException thrown by the host socket. getSession
	 * can also trigger the handshake implicitly.
	 */
	public void startHandshake() throws IOException { sslSocket.startHandshake(); }

	public SSLSessionBackend getSession() {
		// On a host SSLSocket this call starts the initial handshake if needed and blocks until it
		// completes, so it can wait on network I/O.
		SSLSession hostSession = sslSocket.getSession(); // may be null

		if (hostSession == null) {
			return null;
		}

		// reuse the wrapper when the same host session is requested again
		Pair last = lastHostSession;

		// The comparison is by identity, not equals. Two calls that see the same session object
		// share one wrapper, and any other session object gets a fresh wrapper that displaces the
		// cached pair.
		if ((last != null) && last.keyRef == hostSession) {
			return (SSLSessionBackend) (last.valueRef);
		}

		SSLSessionBackend ret = new SSLSessionBackend(hostSession);
		// Overwrites any previous pair, so only the most recent session's wrapper is reused.
		lastHostSession = new Pair(hostSession, ret);

		return ret;
	}

	public SSLParametersStruct getSSLParameters() {
		BuiltInSelfTest.CRYPTO.failIfEnabled("not done yet");
		return null;
	}

	public void setSSLParameters(SSLParametersStruct sslParameters) { BuiltInSelfTest.CRYPTO.failIfEnabled("not done yet"); }
}
