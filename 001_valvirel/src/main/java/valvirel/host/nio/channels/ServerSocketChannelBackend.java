/*
 * Backs a guest server socket channel with a host NIO ServerSocketChannel and checks accepts and
 * explicit binds against security rules. accept loops over host accepts, closes each connection
 * whose address string the NETWORK_ACCEPT interceptor refuses, and wraps the first allowed one in
 * a SocketChannelBackend. bind checks an address and port string against NETWORK_SERVERBIND and
 * reports refusal as a BindException. Option, address and poll methods convert between host types
 * and guest struct and enum types. The nested PrivilegedAccessor reaches the channel's protected
 * begin and end and its implementation's localAddress.
 */
package valvirel.host.nio.channels;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketOption;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Set;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.UncachedSecurityInterceptor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.misc.SocketUtils;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.InetSocketAddressStruct;
import valvirel.host.net.NetworkInterfaceBackend;
import valvirel.host.net.NetworkInterfaceStruct;
import valvirel.host.net.StandardSocketOptionsBackend;
import valvirel.host.net.StandardSocketOptionsEnum;

import sun.nio.ch.ServerSocketChannelImpl;

@Inaccessible public final class ServerSocketChannelBackend {
	/**
	 * Package-private so SelectorImplBackend can register this host channel on its host selector.
	 */
	final ServerSocketChannel channel;
	private final SocketUtils socketUtils;
	/**
	 * Each interceptor is asked isAllowed with a string of host address, colon and port.
	 */
	private final UncachedSecurityInterceptor acceptSecurityInterceptor;
	private final UncachedSecurityInterceptor bindSecurityInterceptor;
	
	public static ServerSocketChannelBackend openServerSocketChannel() throws IOException {
		ServerSocketChannel channel = SelectorProvider.provider().openServerSocketChannel();
		return new ServerSocketChannelBackend(channel);
	}
	
	private ServerSocketChannelBackend(ServerSocketChannel channel) throws IOException {
		this.socketUtils = new SocketUtils();
		this.channel = channel;
		this.acceptSecurityInterceptor = new UncachedSecurityInterceptor(RuleType.NETWORK_ACCEPT);
		this.bindSecurityInterceptor = new UncachedSecurityInterceptor(RuleType.NETWORK_SERVERBIND);
	}
	
	public ServerSocketChannel getChannel() {
		return channel;
	}
	
	// Rejected connections are closed and the next one is accepted
	public SocketChannelBackend accept() throws IOException {
		// In non-blocking mode the host accept returns null when nothing is pending, and that null
		// is returned to the caller; refused connections loop back to accept again.
		Thread currentThread = Thread.currentThread();
		try {
			socketUtils.setReceiving(currentThread, true);
			SocketChannel socketChannel;
			while (true) {
				socketChannel = channel.accept();
				if (socketChannel != null) {
					// Combines the remote host address with this server's local port, not the
					// remote port; a peer reaching local port 8080 is checked as its address
					// followed by ":8080".
					String remoteAddr = socketChannel.socket().getInetAddress().getHostAddress() + ":" + channel.socket().getLocalPort();
					if (acceptSecurityInterceptor.isAllowed(remoteAddr)) {
						// allowed
						break;
					} else {
						// not allowed
						try {
							// A failure to close a refused connection is only logged, and the loop
							// goes on to the next accept.
							socketChannel.close();
						} catch (IOException e) {
							VMLog.error("JAF: Failed to close port after rejected connection.");
						}
					}
				} else {
					return null;
				}
			}
			
			// hasData is set only when a connection is returned; the finally clears the receiving
			// flag on every exit, including null returns and exceptions.
			socketUtils.hasData = true;
			return new SocketChannelBackend(socketChannel);
		} finally {
			socketUtils.setReceiving(currentThread, false);
		}
	}
	
	public void begin() {
		// begin and end bracket blocking operations so interruption and asynchronous close are
		// handled; end(completed) throws AsynchronousCloseException if the channel was closed
		// meanwhile.
		PrivilegedAccessor.begin(channel);
	}

	public void end(boolean completed) throws AsynchronousCloseException {
		PrivilegedAccessor.end(channel, completed);
	}
	
	public synchronized void close() throws IOException {
		channel.close();
	}
	
	public void configureBlocking(boolean block) throws IOException {
		channel.configureBlocking(block);
	}
	
	public boolean isOpen() {
		return channel.isOpen();
	}
	
	/**
	 * Options that toEnum rejects with UnsupportedOperationException are left out, so the array
	 * can be shorter than the host's option set.
	 */
	public StandardSocketOptionsEnum[] supportedOptions() {
		Set options = channel.supportedOptions();
		java.util.List rc = new ArrayList();
		for (java.util.Iterator it = options.iterator(); it.hasNext();) {
			SocketOption option = (SocketOption)it.next();
			try {
				rc.add(StandardSocketOptionsBackend.toEnum(option));
			} catch (UnsupportedOperationException e) {
				// skip it
			}
		}
		return (StandardSocketOptionsEnum[])rc.toArray(new StandardSocketOptionsEnum[rc.size()]);
	}
	
	public Object getOption(StandardSocketOptionsEnum optEnum) throws IOException {
		SocketOption option = StandardSocketOptionsBackend.fromEnum(optEnum);
		return StandardSocketOptionsBackend.toValueStruct(option, channel.getOption(option));
	}
	
	public void setOption(StandardSocketOptionsEnum optEnum, Object value) throws IOException {
		SocketOption option = StandardSocketOptionsBackend.fromEnum(optEnum);
		// Integer and Boolean values such as receive-buffer size or reuse-address pass through
		// unchanged; address and interface values are first rebuilt from guest structs, and any
		// other option type is rejected.
		if (option.type() == Integer.class || option.type() == Boolean.class) {
			channel.setOption(option, value);
		} else if (option.type() == InetAddress.class) {
			channel.setOption(option, InetAddressBackend.fromStruct((InetAddressStruct)value));
		} else if (option.type() == NetworkInterface.class) {
			channel.setOption(option, NetworkInterfaceBackend.fromStruct((NetworkInterfaceStruct)value));
		} else {
			throw new UnsupportedOperationException("unsupported value type");
		}
	}


	/**
	 * An unbound channel has a null local address, and null is then passed on to getLocalHost.
	 */
	public InetAddressStruct getLocalAddress() throws IOException {
		InetSocketAddress localAddress = (InetSocketAddress)channel.getLocalAddress();
		return InetAddressBackend.getLocalHost(localAddress == null 
				? null
				: localAddress.getAddress()
		);
	}
	
	public InetSocketAddressStruct localAddress() {
		// Reads the implementation's stored local address through the privileged accessor and
		// copies its address and port into a new struct.
		InetSocketAddress localAddress = PrivilegedAccessor.localAddress(channel);
		InetSocketAddressStruct rc = new InetSocketAddressStruct();
		rc.setAddress(InetAddressBackend.toStruct(localAddress.getAddress()));
		rc.setPort(localAddress.getPort());
		return rc;
	}
	
	/**
	 * Returns -1 both when the channel is unbound and when reading the address throws.
	 */
	public int getLocalPort() {
		try {
			InetSocketAddress localAddress = (InetSocketAddress)channel.getLocalAddress();
			return (localAddress == null ? -1 : localAddress.getPort());
		} catch (IOException e) {
			return -1;
		}
	}

	public void bind(InetAddressStruct localAddressStruct, int port, int backlog) throws IOException {
		InetAddress localAddress = null;
		// A null struct, or a struct that fromStruct maps to null, takes the unchecked path below.
		if (localAddressStruct != null) {
			localAddress = InetAddressBackend.fromStruct(localAddressStruct);
		}
		if (localAddress != null) {
			String remoteAddr = localAddress.getHostAddress() + ":" + port;
			// For example, binding port 8080 asks about the host address followed by ":8080"; a
			// refusal is reported as an ordinary address-in-use BindException.
			if (bindSecurityInterceptor.isAllowed(remoteAddr)) {
				// allowed
				channel.bind(new InetSocketAddress(localAddress, port), backlog);
			} else {
				// not allowed
				throw new BindException("Address already in use");
			}
		} else {
			// Binds to an automatically assigned address and port, so the given port and backlog
			// are not used and no rule is checked.
			channel.bind(null);
		}
	}
	
	
	/**
	 * Reflective handle to the host implementation's poll method taking an int event mask and a
	 * long timeout and returning an int.
	 */
	private static MethodAccess poll = new MethodAccess(BuiltInSelfTest.REFLECTION, "sun/nio/ch/ServerSocketChannelImpl.poll(IJ)I");
	
	private static FieldAccess pollin = new FieldAccess(BuiltInSelfTest.REFLECTION, "sun/nio/ch/Net.POLLIN");

	public int poll(long timeout) throws IOException {
		// The POLLIN constant is read as a short and widened to int for the event mask; the
		// timeout and result pass through unchanged.
		return poll.invokeInt(channel, (int)pollin.getShort(null), timeout);
	}

	/**
	 * Subclasses the sylara PrivilegedAccessor so it can call members that are not public.
	 */
	@Inaccessible private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		private static void begin(ServerSocketChannel channel) {
			channel.begin();
		}
		
		private static void end(ServerSocketChannel channel, boolean completed) throws AsynchronousCloseException {
			channel.end(completed);
		}
		
		private static InetSocketAddress localAddress(ServerSocketChannel channel) {
			// The cast through Object to the implementation class only succeeds when the host
			// provider's channel is that class; otherwise it throws ClassCastException.
			return (InetSocketAddress)((ServerSocketChannelImpl)(Object)channel).localAddress();
		}
		
	}
}
