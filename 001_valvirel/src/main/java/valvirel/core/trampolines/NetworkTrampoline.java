/*
 * Static hook entry points placed on java.net socket constructors, bind, connect and accept. Each
 * one asks a single registered subclass whether the operation may go ahead. Enter hooks consult
 * serverBindEvent, bindEvent or connectEvent and return null on approval. On refusal they throw a
 * BindException or ConnectException, so the caller sees an ordinary java.net failure. accept works
 * differently: it performs the real accept itself and filters the connections it gets. The first
 * constructed subclass becomes impl, so one must exist before any hooked call runs.
 */
package valvirel.core.trampolines;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.InvokeHookFor;

public abstract class NetworkTrampoline extends BootstrapTrampoline {

	/**
	 * Shared by every hook in this class. It is set once by the first subclass constructor and
	 * never cleared or replaced, so later instances are ignored. Until it is set it is null, and
	 * any hook would fail with NullPointerException.
	 */
	private static NetworkTrampoline impl;
	
	protected NetworkTrampoline() {
		if (impl==null) {
			impl = this;
		}
	}	
	
	/**
	 * Each event returns true to let the operation proceed and false to make the hook throw. The
	 * address is null when the hooked call gives no local address or when its SocketAddress is not
	 * an InetSocketAddress.
	 */
	protected abstract boolean serverBindEvent(InetAddress address, int port);
	protected abstract boolean acceptEvent(InetAddress address, int port);
	protected abstract boolean connectEvent(InetAddress address, int port);
	protected abstract boolean bindEvent(InetAddress address, int port);

	/**
	 * This is a ConnectException, so callers that catch ConnectException also see refusals made
	 * here.
	 */
	private static IOException makeConnectException() {
		return new ConnectException("Connection refused");
	}

	/**
	 * Refused binds surface as BindException, a SocketException subclass, so callers that handle
	 * bind failures treat a refusal like a port clash.
	 */
	private static IOException makeBindException() {
		return new BindException("Address already in use");
	}

	/**
	 * Unwraps host and port for the event callbacks. Any other SocketAddress type, and null
	 * (instanceof is false for null), yields null here and 0 from getPort. For example, new
	 * InetSocketAddress(8080) gives the wildcard address and port 8080.
	 */
	private static InetAddress getAddress(SocketAddress address) {
		if (address instanceof InetSocketAddress) {
			return ((InetSocketAddress)address).getAddress();
		}
		else {
			return null;
		}
	}

	private static int getPort(SocketAddress address) {
		if (address instanceof InetSocketAddress) {
			return ((InetSocketAddress)address).getPort();
		}
		else {
			return 0;
		}
	}

	/**
	 * The no-argument ServerSocket constructor leaves the socket unbound, so no event is raised
	 * here; a later bind goes through the bind hooks below.
	 */
	@EnterHookFor(method="java/net/ServerSocket.<init>()V")
	public static Object init(Object _this, ServerSocket socket) throws IOException {
		return null;
	}
	
	@EnterHookFor(method="java/net/ServerSocket.<init>(I)V")
	public static Object init(Object _this, ServerSocket socket, int port) throws IOException {
		// No local address is given, so the event sees null, and a port of 0 reaches the event
		// unchanged.
		if (impl.serverBindEvent(null, port)) {
			return null;
		}
		throw makeBindException();
	}

	@EnterHookFor(method="java/net/ServerSocket.<init>(II)V")
	public static Object init(Object _this, ServerSocket socket, int port, int backlog) throws IOException {
		if (impl.serverBindEvent(null, port)) {
			return null;
		}
		throw makeBindException();
	}
	
	@EnterHookFor(method="java/net/ServerSocket.<init>(IILjava/net/InetAddress;)V")
	public static Object init(Object _this, ServerSocket socket, int port, int backlog, InetAddress address) throws IOException {
		// The backlog takes no part in the decision; only the address and port are passed on.
		if (impl.serverBindEvent(address, port)) {
			return null;
		}
		throw makeBindException();
	}
	
	@EnterHookFor(method="java/net/ServerSocket.bind(Ljava/net/SocketAddress;)V")
	public static Object bind(Object _this, ServerSocket socket, SocketAddress address) throws IOException {
		if (impl.serverBindEvent(getAddress(address), getPort(address))) {
			return null;
		}
		throw makeBindException();
	}

	@EnterHookFor(method="java/net/ServerSocket.bind(Ljava/net/SocketAddress;I)V")
	public static Object bind(Object _this, ServerSocket socket, SocketAddress address, int backlog) throws IOException {
		if (impl.serverBindEvent(getAddress(address), getPort(address))) {
			return null;
		}
		throw makeBindException();
	}

	/**
	 * Unlike the enter hooks, this calls the real accept itself and returns only a connection the
	 * impl approves, passing the peer's address and the local port. Rejected peers are closed and
	 * the loop blocks for the next one, so a refusing policy keeps the caller waiting rather than
	 * failing. An IOException from accept ends the loop and reaches the caller.
	 */
	@InvokeHookFor(method="java/net/ServerSocket.accept()Ljava/net/Socket;")
	public static Socket accept(ServerSocket _this) throws IOException {
		for (;;) {
			Socket socket = _this.accept();
			if (impl.acceptEvent(socket.getInetAddress(), socket.getLocalPort())) {
				return socket;
			}
			// A failed close is swallowed so one bad socket does not stop the accept loop.
			try {
				// rejected connection: close it and wait for the next one
				socket.close();
			}
			catch (IOException ignore) { }
		}
	}
	
	/**
	 * These Socket constructors are checked as local binds. The ones without local endpoint
	 * arguments report null and port 0, even when they name a remote host or address.
	 */
	@EnterHookFor(method="java/net/Socket.<init>()V")
	public static Object init(Object _this, Socket socket) throws IOException {
		if (impl.bindEvent(null, 0)) {
			return null;
		}
		throw makeBindException();
	}
	
	@EnterHookFor(method="java/net/Socket.<init>(Ljava/net/InetAddress;I)V")
	public static Object init(Object _this, Socket socket, InetAddress address, int port) throws IOException {
		if (impl.bindEvent(null, 0)) {
			return null;
		}
		throw makeBindException();
	}

	@EnterHookFor(method="java/net/Socket.<init>(Ljava/net/InetAddress;IZ)V")
	public static Object init(Object _this, Socket socket, InetAddress address, int port, boolean stream) throws IOException {
		if (impl.bindEvent(null, 0)) {
			return null;
		}
		throw makeBindException();
	}

	@EnterHookFor(method="java/net/Socket.<init>(Ljava/net/InetAddress;ILjava/net/InetAddress;I)V")
	public static Object init(Object _this, Socket socket, InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		// This overload and its String-host twin below are the Socket constructors that pass the
		// caller's local endpoint through.
		if (impl.bindEvent(localAddress, localPort)) {
			return null;
		}
		throw makeBindException();
	}

	@EnterHookFor(method="java/net/Socket.<init>(Ljava/lang/String;I)V")
	public static Object init(Object _this, Socket socket, String host, int port) throws IOException {
		if (impl.bindEvent(null, 0)) {
			return null;
		}
		throw makeBindException();
	}
	
	@EnterHookFor(method="java/net/Socket.<init>(Ljava/lang/String;IZ)V")
	public static Object init(Object _this, Socket socket, String host, int port, boolean stream) throws IOException {
		if (impl.bindEvent(null, 0)) {
			return null;
		}
		throw makeBindException();
	}
		
	@EnterHookFor(method="java/net/Socket.<init>(Ljava/lang/String;ILjava/net/InetAddress;I)V")
	public static Object init(Object _this, Socket socket, String host, int port, InetAddress localAddress, int localPort) throws IOException {
		if (impl.bindEvent(localAddress, localPort)) {
			return null;
		}
		throw makeBindException();
	}

	@EnterHookFor(method="java/net/Socket.bind(Ljava/net/SocketAddress;)V")
	public static Object bind(Object _this, Socket socket, SocketAddress address) throws IOException {
		if (impl.bindEvent(getAddress(address), getPort(address))) {
			return null;
		}
		throw makeBindException();
	}
	
	/**
	 * Refused connects throw ConnectException. The timeout overload below decides the same way and
	 * does not use the timeout.
	 */
	@EnterHookFor(method="java/net/Socket.connect(Ljava/net/SocketAddress;)V")
	public static Object connect(Object _this, Socket socket, SocketAddress address) throws IOException {
		if (impl.connectEvent(getAddress(address), getPort(address))) {
			return null;
		}
		throw makeConnectException();
	}
	
	@EnterHookFor(method="java/net/Socket.connect(Ljava/net/SocketAddress;I)V")
	public static Object connect(Object _this, Socket socket, SocketAddress address, int timeout) throws IOException {
		if (impl.connectEvent(getAddress(address), getPort(address))) {
			return null;
		}
		throw makeConnectException();
	}

	/**
	 * These DatagramSocket constructors go through bindEvent with the given port and, where one is
	 * provided, the address.
	 */
	@EnterHookFor(method="java/net/DatagramSocket.<init>(I)V")
	public static Object init(Object _this, DatagramSocket socket, int port) throws IOException {
		if (impl.bindEvent(null, port)) {
			return null;
		}
		else {
			throw makeBindException();
		}
	}

	@EnterHookFor(method="java/net/DatagramSocket.<init>(ILjava/net/InetAddress;)V")
	public static Object init(Object _this, DatagramSocket socket, int port, InetAddress address) throws IOException {
		if (impl.bindEvent(address, port)) {
			return null;
		}
		else {
			throw makeBindException();
		}
	}

	@EnterHookFor(method="java/net/DatagramSocket.<init>(Ljava/net/SocketAddress;)V")
	public static Object init(Object _this, DatagramSocket socket, SocketAddress address) throws IOException {
		// A null or non-Inet SocketAddress reaches bindEvent as a null address and port 0.
		if (impl.bindEvent(getAddress(address), getPort(address))) {
			return null;
		}
		else {
			throw makeBindException();
		}
	}
	
	@EnterHookFor(method="java/net/DatagramSocket.bind(Ljava/net/SocketAddress;)V")
	public static Object bind(Object _this, DatagramSocket socket, SocketAddress address) throws IOException {
		if (impl.bindEvent(getAddress(address), getPort(address))) {
			return null;
		}
		else {
			throw makeBindException();
		}
	}
	
	/**
	 * Datagram connect is checked like a stream connect, with the address and port passed through
	 * unchanged.
	 */
	@EnterHookFor(method="java/net/DatagramSocket.connect(Ljava/net/InetAddress;I)V")
	public static Object connect(Object _this, DatagramSocket socket, InetAddress address, int port) throws IOException {
		if (impl.connectEvent(address, port)) {
			return null;
		}
		throw makeConnectException();
	}

	@EnterHookFor(method="java/net/DatagramSocket.connect(Ljava/net/SocketAddress;)V")
	public static Object connect(Object _this, DatagramSocket socket, SocketAddress address) throws IOException {
		if (impl.connectEvent(getAddress(address), getPort(address))) {
			return null;
		}
		throw makeConnectException();
	}

}
