/*
 * Presents a host socket-channel backend as a standard java.nio SocketChannel. Every I/O, connect
 * and state query checks the local closed flag and then forwards to the attached
 * SocketChannelBackend. A java.net.Socket view is built lazily in socket() on top of a
 * SocketImplFrontend. Connect, finish-connect and close then keep that Socket's created, bound and
 * connected flags in step with the channel by writing them directly through the nested
 * PrivilegedAccessor. Instances are made through newInstance, which picks the Java 7 subclass
 * constructor when the running JRE is Java 7 or later.
 */
package valvirel.handle.nio.channels;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ConnectionPendingException;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.ProGuardNames;
import valvirel.core.utils.ConstructorAccess;
import valvirel.handle.net.InetAddressHandle;
import valvirel.handle.net.SocketImplFrontend;
import valvirel.handle.nio.BufferHooks;
import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.SocketBackend;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.channels.SocketChannelBackend;

import sun.nio.ch.SelectorProviderImpl;

@KeepClass
public abstract class SocketChannelImplJava4Plus extends SocketChannel {

	@KeepClassMember
	public int fdVal = -1;

	@Inaccessible
	protected SocketChannelBackend attachedBackend;

	@Inaccessible
	private boolean connected;

	@Inaccessible
	protected Socket socket;
	@Inaccessible
	protected SocketImplFrontend socketImpl;

	@Inaccessible
	protected boolean closed;

	/**
	 * Resolved once at class initialisation. The descriptor names the (SocketChannelBackend,
	 * SelectorProviderImpl, boolean) constructor of SocketChannelImplJava7Plus on Java 7+
	 * runtimes, and of this class otherwise, so newInstance yields the subclass there.
	 */
	private static final ConstructorAccess<SocketChannel> CONSTRUCTOR = new ConstructorAccess<SocketChannel>(
			BuiltInSelfTest.IO, (BootInfo.getJRE().isJava7Plus() ? ProGuardNames.valvirel_handle_nio_channels_SocketChannelImplJava7Plus
					.replace('.', '/') : ProGuardNames.valvirel_handle_nio_channels_SocketChannelImplJava4Plus.replace('.', '/'))
					+ ".<init>(L" + ProGuardNames.valvirel_host_nio_channels_SocketChannelBackend.replace('.', '/') + ";Lsun/nio/ch/SelectorProviderImpl;Z)V");

	public static SocketChannel newInstance(SocketChannelBackend peer, SelectorProviderImpl provider, boolean bc) {
		return CONSTRUCTOR.newInstance(peer, provider, bc);
	}

	/**
	 * The backend must be non-null, since its fd value is read here. bc seeds the local connected
	 * flag that socket(), connect and toString consult.
	 */
	@Inaccessible
	protected SocketChannelImplJava4Plus(SocketChannelBackend peer, SelectorProviderImpl provider, boolean bc) {
		super(provider);
		setAttachedBackend(peer);
		connected = bc;
		fdVal = peer.getRealFdVal();
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public synchronized Socket socket() {
		// The Socket is cached, so repeated calls return the same object; synchronized keeps two
		// threads from building two.
		if (socket != null) {
			return socket;
		}
		SocketBackend s = attachedBackend.socket();
		socketImpl = new SocketImplFrontend();
		socketImpl.setAttachedBackend(s);
		socketImpl.setStream(true);
		socketImpl.setNioSocket(true);
		// The ChannelSocket constructor declares SocketException, so the checked exception is
		// caught here and only an assertion is logged.
		try {
			socket = new ChannelSocket(socketImpl, this);
		} catch (SocketException e) {
			VMLog.__assert(false, "shouldn't happen");
		}

		// A Socket created after bind or connect would otherwise report unbound or unconnected.
		// Its flags are set to match, and the impl is told to refetch its addresses.
		if (isBound()) // Socket already bound, change status
		{
			PrivilegedAccessor.setBound(socket, true);
			socketImpl.setRefreshLocalInfo(true);
			socketImpl.setRefreshRemoteInfo(true);
		}
		if (connected) // Socket already connected, change status
		{
			PrivilegedAccessor.setCreated(socket, true);
			PrivilegedAccessor.setBound(socket, true);
			PrivilegedAccessor.setConnected(socket, true);
			socketImpl.setClosed(false);
		}
		return socket;
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public boolean isConnected() {
		return attachedBackend.isConnected();
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public boolean isConnectionPending() {
		return attachedBackend.isConnectionPending();
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public boolean connect(SocketAddress sa) throws IOException {
		// The checks run in a fixed order: closed, then already connected, then pending, and only
		// then the address. A closed channel therefore reports ClosedChannelException even for a
		// bad address.
		if (closed) {
			throw new ClosedChannelException();
		}
		// Checks the local flag, which is set only once the connection is established. A pending
		// connection makes a second connect call throw ConnectionPendingException.
		if (connected) {
			throw new AlreadyConnectedException();
		}
		if (isConnectionPending()) {
			throw new ConnectionPendingException();
		}
		// checkAddress throws for null, non-Inet, unresolved or non-IPv4/IPv6 addresses before the
		// backend is touched.
		InetSocketAddress isa = checkAddress(sa);
		SecurityManager manager = System.getSecurityManager();
		if (manager != null) {
			manager.checkConnect(isa.getAddress().getHostAddress(), isa.getPort());
		}
		boolean ret = attachedBackend.connect(InetAddressHandle.toStruct(isa.getAddress()), isa.getPort());
		// A false result from a non-blocking connect leaves connected false, and finishConnect
		// later completes the state.
		connected = ret;
		// This step only applies if socket() was already called. The address and port values are
		// copied from the backend eagerly here, whereas finishConnect and bind only set refresh
		// flags.
		if (ret && socket != null) {
			socketImpl.setBound(isBound());
			socketImpl.setLocalAddress(InetAddressHandle.fromStruct(socketImpl.getAttachedBackend().getLocalAddress()));
			socketImpl.setLocalPort(socketImpl.getAttachedBackend().getLocalPort());
			socketImpl.setRemoteAddress(InetAddressHandle.fromStruct(socketImpl.getAttachedBackend().getInetAddress()));
			socketImpl.setRemotePort(socketImpl.getAttachedBackend().getPort());

			PrivilegedAccessor.setBound(socket, true);
			PrivilegedAccessor.setCreated(socket, true);
			PrivilegedAccessor.setConnected(socket, true);
		}
		return ret;
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public boolean finishConnect() throws IOException {
		if (closed) {
			throw new ClosedChannelException();
		}
		// Returns false while the connection is still pending and changes no state then. On
		// success it mirrors the connected state into any existing Socket view.
		if (attachedBackend.finishConnect()) {
			connected = true;
			if (socketImpl != null) {
				socketImpl.setRefreshLocalInfo(true);
				socketImpl.setRefreshRemoteInfo(true);
			}
			if (socket != null) {
				PrivilegedAccessor.setBound(socket, true);
				PrivilegedAccessor.setCreated(socket, true);
				PrivilegedAccessor.setConnected(socket, true);
			}
			return true;
		}
		return false;
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public int read(ByteBuffer buffer) throws IOException {
		if (closed) {
			throw new ClosedChannelException();
		}
		// The guest ByteBuffer is swapped for its host-side byte backend, so the backend reads
		// straight into the same storage.
		return attachedBackend.read(PrivilegedAccessor.getByteBackend(buffer));
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public long read(ByteBuffer[] guestBuffers, int offset, int length) throws IOException {
		if (closed) {
			throw new ClosedChannelException();
		}
		// The subtraction form avoids int overflow in offset + length. For example, with 4
		// buffers, offset 3 and length 2, the test 3 > 2 throws.
		if (offset < 0 || length < 0 || offset > guestBuffers.length - length) {
			throw new IndexOutOfBoundsException();
		}

		// The guest offset is handed to makeHostBuffer, and the backend call then uses offset 0
		// with the same length.
		Object buffers[] = BufferHooks.makeHostBuffer(guestBuffers, offset, length);
		return attachedBackend.read(buffers, 0, length);
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public int write(ByteBuffer buffer) throws IOException {
		if (closed) {
			throw new ClosedChannelException();
		}

		return attachedBackend.write(PrivilegedAccessor.getByteBackend(buffer));
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public long write(ByteBuffer[] guestBuffers, int offset, int length) throws IOException {
		if (closed) {
			throw new ClosedChannelException();
		}
		if (offset < 0 || length < 0 || offset > guestBuffers.length - length) {
			throw new IndexOutOfBoundsException();
		}

		Object buffers[] = BufferHooks.makeHostBuffer(guestBuffers, offset, length);
		return attachedBackend.write(buffers, 0, length);
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public void implCloseSelectableChannel() throws IOException {
		if (closed) {
			return;
		}
		// The flag is set before the backend and Socket are closed, so any nested call that
		// arrives during socket.close() returns at once.
		closed = true;
		attachedBackend.close();
		if (socket != null) {
			socket.close();
		}
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public void implConfigureBlocking(boolean block) throws IOException {
		// No closed check is made here; the blocking mode is only forwarded.
		attachedBackend.configureBlocking(block);
	}

	/**
	 * A Socket whose getChannel returns the owning channel. Its impl is a SocketImplFrontend
	 * injected after construction instead of being created by Socket.
	 */
	@Inaccessible
	public static final class ChannelSocket extends Socket {
		SocketChannelImplJava4Plus channel;

		ChannelSocket(SocketImpl impl, SocketChannelImplJava4Plus channel) throws SocketException {
			// A null impl is passed up, and the real impl is then written into Socket's fields.
			// setSocket links the impl back to this socket.
			super((SocketImpl) null);
			PrivilegedAccessor.setImpl(this, impl);
			PrivilegedAccessor.setOldImpl(this, false);
			PrivilegedAccessor.setSocket(impl, this);
			this.channel = channel;
		}

		@Override
		public SocketChannel getChannel() {
			return channel;
		}
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public String toString() {
		socket();
		StringBuilder sb = new StringBuilder();
		// The name printed is the superclass of the runtime class, not the runtime class itself.
		sb.append(this.getClass().getSuperclass().getName());
		sb.append('[');

		if (!isOpen()) {
			sb.append("closed");
		} else {
			if (connected) {
				sb.append("connected");
			}
			if (socketImpl != null) {
				if (socketImpl.getLocalAddress() != null) {
					sb.append(" local=");
					sb.append(socketImpl.getLocalAddress().toString());
					sb.append(":");
					sb.append(socketImpl.getLocalPort());
				}
				if (socketImpl.getRemoteAddress() != null) {
					sb.append(" remote=");
					sb.append(socketImpl.getRemoteAddress().toString());
					sb.append(":");
					sb.append(socketImpl.getRemotePort());
				}
			}
		}
		sb.append(']');
		return sb.toString();
	}

	@Inaccessible
	@KeepClassMember
	public SocketChannelBackend getAttachedBackend() {
		return attachedBackend;
	}

	@Inaccessible
	@KeepClassMember
	public void setAttachedBackend(SocketChannelBackend attachedBackend) {
		this.attachedBackend = attachedBackend;
	}

	@Inaccessible
	protected static InetSocketAddress checkAddress(SocketAddress sa) {
		if (sa == null) {
			throw new NullPointerException();
		}
		if (!(sa instanceof InetSocketAddress)) {
			throw new UnsupportedAddressTypeException();
		}
		InetSocketAddress isa = (InetSocketAddress) sa;
		if (isa.isUnresolved()) {
			throw new UnresolvedAddressException();
		}

		InetAddress addr = isa.getAddress();
		if (!(addr instanceof Inet4Address || addr instanceof Inet6Address)) {
			throw new IllegalArgumentException("Invalid address type");
		}
		return isa;
	}

	// Whether the channel has a local address; errors count as unbound.
	@Inaccessible
	protected boolean isBound() {
		try {
			return getLocalAddress() != null;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public SocketAddress getLocalAddress() throws IOException {
		if (closed) {
			throw new ClosedChannelException();
		}
		// The backend reports its address as a struct. When it converts to null, the channel is
		// treated as unbound and null is returned rather than a wildcard address.
		InetAddress addr = InetAddressHandle.fromStruct(attachedBackend.getLocalAddress());
		return addr == null ? null : new InetSocketAddress(addr, attachedBackend.getLocalPort());
	}

	@Inaccessible
	protected static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		private static void setCreated(Socket object, boolean created) {
			object.created = created;
		}

		static void setBound(Socket object, boolean bound) {
			object.bound = bound;
		}

		private static void setConnected(Socket object, boolean connected) {
			object.connected = connected;
		}

		private static ByteBufferBackend getByteBackend(ByteBuffer object) {
			return ByteBufferHooks.getProxy(object).__byte_backend;
		}

		private static void setImpl(ChannelSocket object, SocketImpl impl) {
			object.impl = impl;
		}

		private static void setOldImpl(ChannelSocket object, boolean oldImpl) {
			object.oldImpl = oldImpl;
		}

		private static void setSocket(SocketImpl impl, ChannelSocket socket) {
			impl.setSocket(socket);
		}
	}

}
