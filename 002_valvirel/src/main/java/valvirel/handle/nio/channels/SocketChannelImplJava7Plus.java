/*
 * Adds the Java 7 SocketChannel methods: remote address, half-close, explicit bind and socket
 * options. Each one forwards to the same attached backend after the inherited closed check. Option
 * names and values are converted to and from the backend's enum and struct forms by
 * StandardSocketOptionsMarshalling. The set of supported options is built once from the backend
 * and cached.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.channels.AlreadyBoundException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ConnectionPendingException;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.handle.net.InetAddressHandle;
import valvirel.handle.net.StandardSocketOptionsMarshalling;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.StandardSocketOptionsEnum;
import valvirel.host.nio.channels.SocketChannelBackend;

import sun.nio.ch.SelectorProviderImpl;

@KeepClass
public final class SocketChannelImplJava7Plus extends SocketChannelImplJava4Plus {

	/**
	 * This field hides the inherited fdVal of the same name, so the constructor copies the value
	 * the superclass just set.
	 */
	@KeepClassMember
	public int fdVal = -1;

	@Inaccessible
	private Set<SocketOption<?>> defaultOptions;

	@Inaccessible
	private SocketChannelImplJava7Plus(SocketChannelBackend peer, SelectorProviderImpl provider, boolean bc) {
		super(peer, provider, bc);
		fdVal = super.fdVal;
		// The backend's option list is captured at construction. supportedOptions rebuilds it only
		// if this field is null.
		defaultOptions = getDefaultOptions();
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public SocketAddress getRemoteAddress() throws IOException {
		if (closed) {
			throw new ClosedChannelException();
		}
		InetAddress addr = InetAddressHandle.fromStruct(attachedBackend.getRemoteAddress());
		return addr == null ? null : new InetSocketAddress(addr, attachedBackend.getRemotePort());
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public SocketChannel shutdownInput() throws IOException {
		if (closed) {
			throw new ClosedChannelException();
		}
		attachedBackend.shutdownInput();
		return this;
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public SocketChannel shutdownOutput() throws IOException {
		if (closed) {
			throw new ClosedChannelException();
		}
		attachedBackend.shutdownOutput();
		return this;
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public SocketChannel bind(SocketAddress local) throws IOException {
		if (closed) {
			throw new ClosedChannelException();
		}
		// Checks run as closed, then pending connect, then already bound, and only then is the
		// address validated.
		if (this.isConnectionPending()) {
			throw new ConnectionPendingException();
		}
		if (getLocalAddress() != null) {
			throw new AlreadyBoundException();
		}
		// A null local address becomes a null struct with port -1, so the backend receives no
		// address. For example, bind(new InetSocketAddress(8080)) passes port 8080 and runs
		// checkListen(8080), while bind(null) runs checkListen(0).
		InetSocketAddress addr = (local == null ? null : checkAddress(local));
		InetAddress address = addr == null ? null : addr.getAddress();
		int port = addr == null ? -1 : addr.getPort();
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
			if (addr == null) {
				security.checkListen(0);
			} else {
				security.checkListen(port);
			}
		}
		InetAddressStruct struct = address == null ? null : InetAddressHandle.toStruct(address);
		attachedBackend.bind(struct, port);

		// An existing Socket view gets its bound flag from the backend's new state and is told to
		// refetch both addresses.
		if (socket != null) {
			PrivilegedAccessor.setBound(socket, isBound());
			socketImpl.setRefreshLocalInfo(true);
			socketImpl.setRefreshRemoteInfo(true);
		}

		return this;
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public <T> SocketChannel setOption(SocketOption<T> name, T value) throws IOException {
		attachedBackend.setOption(StandardSocketOptionsMarshalling.toEnum(name), StandardSocketOptionsMarshalling.toValueStruct(name, value));
		return this;
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public Set<SocketOption<?>> supportedOptions() {
		if (defaultOptions == null) {
			defaultOptions = getDefaultOptions();
		}
		return defaultOptions;
	}

	@Inaccessible
	private Set<SocketOption<?>> getDefaultOptions() {
		StandardSocketOptionsEnum options[] = attachedBackend.supportedOptions();
		HashSet<SocketOption<?>> set = new HashSet<SocketOption<?>>(options.length);
		for (StandardSocketOptionsEnum item : options) {
			set.add(StandardSocketOptionsMarshalling.fromEnum(item));
		}
		// Returned unmodifiable because the same cached set is handed to every caller.
		return Collections.<SocketOption<?>> unmodifiableSet(set);
	}

	@Override
	@Inaccessible
	@KeepClassMember
	@SuppressWarnings("unchecked")
	public <T> T getOption(SocketOption<T> name) throws IOException {
		// The unchecked cast relies on fromValueStruct returning the value type that matches the
		// option name.
		return (T) StandardSocketOptionsMarshalling.fromValueStruct(name,
				attachedBackend.getOption(StandardSocketOptionsMarshalling.toEnum(name)));
	}

}
