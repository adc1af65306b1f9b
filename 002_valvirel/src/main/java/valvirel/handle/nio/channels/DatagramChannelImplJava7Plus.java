/*
 * Implements the Java 7 DatagramChannel methods on top of the Java 4 channel class by forwarding
 * each call to the attached DatagramChannelBackend. Addresses, interfaces and socket options are
 * converted to and from host structs through the handle and marshalling classes. Binding updates
 * the backend and, when an adapter socket exists, also updates that socket's bound flag and its
 * local address and port. Multicast joins are cached in keyMap, so a join whose backend key equals
 * an earlier one returns the same MembershipKey. The supported option set is read from the backend
 * when a backend is attached and reused afterwards.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.channels.AlreadyBoundException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;
import java.nio.channels.spi.SelectorProvider;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.handle.net.InetAddressHandle;
import valvirel.handle.net.NetworkInterfaceHandle;
import valvirel.handle.net.StandardSocketOptionsMarshalling;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.StandardSocketOptionsEnum;
import valvirel.host.nio.channels.DatagramChannelBackend;
import valvirel.host.nio.channels.MembershipKeyBackend;

@KeepClass
@Inaccessible
@SuppressWarnings("unused")
public final class DatagramChannelImplJava7Plus extends DatagramChannelImplJava4Plus
{
	// membership keys by backend
	HashMap<MembershipKeyBackend, MembershipKey> keyMap = new HashMap<>();

	// default options
	private Set<SocketOption<?>> defaultOptions;

	private DatagramChannelImplJava7Plus( SelectorProvider provider )
	{
		super( provider );
	}

	@Override
	public void setAttachedBackend( DatagramChannelBackend attachedBackend )
	{
		// The super call must run first so that attachedBackend already points at the new backend
		// when getDefaultOptions asks it for its options; in the other order the cache would be
		// built from the previous backend, or from null.
		super.setAttachedBackend( attachedBackend );
		// caches default options
		defaultOptions = getDefaultOptions();
	}

	// ## STD METHODS

	@Override
	@KeepClassMember
	public DatagramChannel bind( SocketAddress local ) throws IOException
	{
		checkClosed();
		// The channel counts as bound once the backend reports a local address, so a second bind
		// throws AlreadyBoundException.
		if ( getLocalAddress() != null )
			throw new AlreadyBoundException();

		// A null local means binding to any address; it reaches the backend as a null struct with
		// port -1. Any other value is validated and converted by checkAddress.
		InetSocketAddress isa = (local == null )
								? null
								: checkAddress( local );

		InetAddress address = (isa == null) ? null : isa.getAddress();
		int port = (isa == null) ? -1 : isa.getPort();

		SecurityManager security = System.getSecurityManager();
		// A wildcard bind is checked as listening on port 0. An explicit address is checked with
		// its own port, so binding to port 5000 checks listen permission on port 5000.
		if ( security != null ) {
			if ( isa == null )
				security.checkListen( 0 );
			else
				security.checkListen( port );
		}

		InetAddressStruct as = (address != null)
							   ? InetAddressHandle.toStruct( address )
							   : null;

		// bound is set only after the backend bind returns without throwing.
		attachedBackend.bind( as, port );
		bound = true;
		// If an adapter DatagramSocket was already created, it is marked bound and its impl copies
		// the local address and port from its own backend, so socket-level queries agree with the
		// channel.
		if ( socket != null ) {
			DatagramChannelImplJava4Plus.PrivilegedAccessor.setBound( socket, true );
			socketImpl.setLocalAddress( InetAddressHandle.fromStruct( socketImpl.getAttachedBackend().getLocalAddress() ) );
			socketImpl.setLocalPort( socketImpl.getAttachedBackend().getLocalPort() );
		}

		return this;
	}

	@Override
	@KeepClassMember
	public SocketAddress getRemoteAddress() throws IOException
	{
		checkClosed();
		// When the channel is unconnected, the struct converts to a null address and the method
		// returns null instead of building an InetSocketAddress.
		InetAddress addr = InetAddressHandle.fromStruct( attachedBackend.getRemoteAddress() );
		return (addr == null)
			   ? null
			   : new InetSocketAddress( addr, attachedBackend.getRemotePort() );
	}

	@Override
	@KeepClassMember
	public MembershipKey join( InetAddress group, NetworkInterface interf ) throws IOException
	{
		if ( !group.isMulticastAddress() )
			throw new IllegalArgumentException( "Group not a multicast address" );

		// check family of group
		attachedBackend.checkGroup( InetAddressHandle.toStruct( group ) );

		// check multicast address is allowed
		SecurityManager security = System.getSecurityManager();
		if ( security != null )
			security.checkMulticast( group );

		checkClosed();

		MembershipKeyBackend mkb = attachedBackend.join(
				InetAddressHandle.toStruct( group ),
				NetworkInterfaceHandle.toStruct( interf ) );
		// Locking keyMap means concurrent joins whose backend keys are equal share one
		// MembershipKey. A duplicate join returns the stored key and creates no second wrapper.
		synchronized ( keyMap ) {
			if ( keyMap.containsKey( mkb ) )
				return keyMap.get( mkb );
			else {
				MembershipKey mk = new MembershipKeyImpl( this, mkb, group, interf, null );
				keyMap.put( mkb, mk );
				return mk;
			}
		}
	}

	@Override
	@KeepClassMember
	public MembershipKey join( InetAddress group, NetworkInterface interf, InetAddress source ) throws IOException
	{
		if ( !group.isMulticastAddress() )
			throw new IllegalArgumentException( "Group not a multicast address" );

		// check family of group
		attachedBackend.checkGroup( InetAddressHandle.toStruct( group ) );

		// check source
		if ( source != null ) {
			if ( source.isAnyLocalAddress() )
				throw new IllegalArgumentException( "Source address is a wildcard address" );
			if ( source.isMulticastAddress() )
				throw new IllegalArgumentException( "Source address is multicast address" );
			// Source and group must be the same InetAddress subclass, so an Inet4Address source
			// with an Inet6Address group is rejected. A null source skips all three checks.
			if ( source.getClass() != group.getClass() )
				throw new IllegalArgumentException( "Source address is different type to group" );
		}

		// check multicast address is allowed
		SecurityManager security = System.getSecurityManager();
		if ( security != null )
			security.checkMulticast( group );

		checkClosed();

		MembershipKeyBackend mkb = attachedBackend.join(
				InetAddressHandle.toStruct( group ),
				NetworkInterfaceHandle.toStruct( interf ),
				InetAddressHandle.toStruct( source ) );

		synchronized ( keyMap ) {
			if ( keyMap.containsKey( mkb ) )
				return keyMap.get( mkb );
			else {
				MembershipKey mk = new MembershipKeyImpl( this, mkb, group, interf, source );
				keyMap.put( mkb, mk );
				return mk;
			}
		}
	}

	// set option

	@Override
	@KeepClassMember
	public <T> DatagramChannel setOption( SocketOption<T> socketOption, T t )
			throws IOException
	{
		attachedBackend.setOption( StandardSocketOptionsMarshalling.toEnum( socketOption ),
		                           StandardSocketOptionsMarshalling.toValueStruct( socketOption, t ) );
		return this;
	}

	@Override
	@KeepClassMember
	public Set<SocketOption<?>> supportedOptions()
	{
		if ( defaultOptions == null )
			defaultOptions = getDefaultOptions();
		// The returned set is the same unmodifiable instance on every call, so callers cannot
		// alter the shared cache.
		return defaultOptions;
	}

	private Set<SocketOption<?>> getDefaultOptions()
	{
		StandardSocketOptionsEnum[] options = attachedBackend.supportedOptions();
		// The set is sized to the backend's enum array, and each enum is mapped back to a
		// SocketOption by fromEnum.
		HashSet<SocketOption<?>> set = new HashSet<>( options.length );
		for ( StandardSocketOptionsEnum option : options ) {
			set.add( StandardSocketOptionsMarshalling.fromEnum( option ) );
		}
		return Collections.unmodifiableSet( set );
	}

	@Override
	@KeepClassMember
	@SuppressWarnings("unchecked")
	public <T> T getOption( SocketOption<T> socketOption ) throws IOException
	{
		// The cast is unchecked; fromValueStruct converts the backend's value struct using the
		// type carried by socketOption.
		return (T) StandardSocketOptionsMarshalling.fromValueStruct( socketOption, attachedBackend.getOption( StandardSocketOptionsMarshalling.toEnum( socketOption ) ) );
	}

	@Override
	@KeepClassMember
	public SocketAddress getLocalAddress() throws IOException
	{
		checkClosed();
		// The backend reports no local address before a bind, so this returns null then, and bind
		// relies on that to detect a repeat bind.
		InetAddress addr = InetAddressHandle.fromStruct( attachedBackend.getLocalAddress() );
		return (addr == null)
			   ? null
			   : new InetSocketAddress( addr, attachedBackend.getLocalPort() );
	}
}
