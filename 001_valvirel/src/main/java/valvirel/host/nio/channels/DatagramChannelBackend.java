/*
 * Exposes a host DatagramChannel to guest code. Address, option and interface structs are
 * converted through the host.net backends. connect and send go through the connect interceptor,
 * and bind through the bind interceptor. Each interceptor is asked about an "address:port" string
 * and refuses by throwing before the host channel is used. join caches one MembershipKeyBackend
 * per host MembershipKey. The nested PrivilegedAccessor reaches JDK internals: raw
 * InetSocketAddress fields, the channel's protected begin/end, and the channel's protocol family.
 */
package valvirel.host.nio.channels;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ProtocolFamily;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.UncachedSecurityInterceptor;
import valvirel.host.net.DatagramSocketBackend;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.InetSocketAddressStruct;
import valvirel.host.net.NetworkInterfaceBackend;
import valvirel.host.net.NetworkInterfaceStruct;
import valvirel.host.net.StandardSocketOptionsBackend;
import valvirel.host.net.StandardSocketOptionsEnum;
import valvirel.host.nio.ByteBufferBackend;

import sun.nio.ch.DatagramChannelImpl;
import sun.nio.ch.Net;

@Inaccessible
final public class DatagramChannelBackend {

    /**
     * Package-private rather than private, so code elsewhere in the package can reach the host
     * channel.
     */
    final DatagramChannel channel;

    private final UncachedSecurityInterceptor connectSecurityInterceptor;

    private final UncachedSecurityInterceptor bindSecurityInterceptor;

    /**
     * Maps each host key to the single backend made for it, so repeated joins return the same
     * backend object; the map is unsynchronized and is only added to here.
     */
    HashMap<MembershipKey, MembershipKeyBackend> membershipKeyMap = new HashMap<MembershipKey, MembershipKeyBackend>();

    // the constructor is only called from open() methods
    private DatagramChannelBackend( DatagramChannel channel2 ) throws IOException {
        channel = channel2;

        this.connectSecurityInterceptor = new UncachedSecurityInterceptor( RuleType.NETWORK_CONNECT );
        this.bindSecurityInterceptor = new UncachedSecurityInterceptor( RuleType.NETWORK_BIND );
    }

    /**
     * Each call builds a new DatagramSocketBackend over the same host channel, so all of them
     * share its state.
     */
    public DatagramSocketBackend socket() {
        return new DatagramSocketBackend( channel );
    }

    /**
     * The protocol family is left to the default provider's choice.
     */
    public static DatagramChannelBackend openDatagramChannel() throws IOException {
        DatagramChannel channel = SelectorProvider.provider().openDatagramChannel();
        return new DatagramChannelBackend( channel );
    }

    /**
     * index is a StandardProtocolFamily ordinal in declaration order, so 0 selects INET and 1
     * selects INET6; a value outside the enum throws ArrayIndexOutOfBoundsException.
     */
    public static DatagramChannelBackend openDatagramChannel( int index ) throws IOException {
        DatagramChannel channel = SelectorProvider.provider().openDatagramChannel( StandardProtocolFamily.values()[index] );
        return new DatagramChannelBackend( channel );
    }

    public boolean isConnected() {
        return channel.isConnected();
    }

    /**
     * A null remote skips both the conversion and the policy check, and null is passed straight to
     * the host connect.
     */
    public void connect( InetSocketAddressStruct remote ) throws IOException {
        InetSocketAddress socketAddress = null;

        if ( remote != null )
            socketAddress = new InetSocketAddress( InetAddressBackend.fromStruct( remote.getAddress() ), remote.getPort() );

        // check security policy (if there is one) and throw exception if it says no
        if ( socketAddress != null ) {
            String hostPort = socketAddress.getAddress().getHostAddress() + ":" + String.valueOf( socketAddress.getPort() );
            if ( !connectSecurityInterceptor.isAllowed( hostPort ) ) {
                throw new java.io.IOException( "Connection refused" );
            }
        }
        channel.connect( socketAddress );
    }

    public void disconnect() throws IOException {
        channel.disconnect();
    }

    /**
     * In non-blocking mode with nothing queued the host returns null, and the guest then gets null
     * instead of a struct.
     */
    public InetSocketAddressStruct receive( ByteBufferBackend dst ) throws IOException {
        ByteBuffer dstBuffer = dst.getByteBuffer();
        SocketAddress sender = channel.receive( dstBuffer );
        if ( sender == null ) {
            // no message available
            return null;
        }

        if ( !( sender instanceof InetSocketAddress ) ) {
            VMLog.__assert( false, "shouldn't happen" );
        }
        InetSocketAddress inetSockAddr = (InetSocketAddress)sender;

        InetSocketAddressStruct hostSockAddr = new InetSocketAddressStruct();
        // Fields are read raw through PrivilegedAccessor, so the struct carries exactly what the
        // sender address holds and no lookup is done.
        hostSockAddr.setHost( PrivilegedAccessor.getHostname( inetSockAddr ) );
        hostSockAddr.setAddress( InetAddressBackend.toStruct( PrivilegedAccessor.getAddr( inetSockAddr ) ) );
        hostSockAddr.setPort( PrivilegedAccessor.getPort( inetSockAddr ) );
        return hostSockAddr;
    }

    public int read( ByteBufferBackend dst ) throws IOException {
        ByteBuffer dstBuffer = dst.getByteBuffer();
        return channel.read( dstBuffer );
    }

    /**
     * The runtime type of dsts must be ByteBuffer[]; any other array type fails the cast with
     * ClassCastException.
     */
    public long read( Object[] dsts, int offset, int length ) throws IOException {
        return channel.read( (ByteBuffer[])dsts, offset, length );
    }

    /**
     * Unlike connect, the policy check runs only when a target with a non-null address is given; a
     * null target reaches channel.send unchecked.
     */
    public int send( ByteBufferBackend src, InetSocketAddressStruct target ) throws IOException {
        ByteBuffer srcBuffer = src.getByteBuffer();

        InetSocketAddress addr = null;
        if ( target != null ) {
            addr = new InetSocketAddress( InetAddressBackend.fromStruct( target.getAddress() ), target.getPort() );
        }

        // check security policy (if there is one) and throw exception if it says no
        if ( addr != null && addr.getAddress() != null ) {
            String hostPort = addr.getAddress().getHostAddress() + ":" + String.valueOf( addr.getPort() );
            if ( !connectSecurityInterceptor.isAllowed( hostPort ) ) {
                throw new java.io.IOException( "Connection refused" );
            }
        }
        return channel.send( srcBuffer, addr );
    }

    public int write( ByteBufferBackend src ) throws IOException {
        ByteBuffer srcBuffer = src.getByteBuffer();
        return channel.write( srcBuffer );
    }

    /**
     * The same cast rule as the scattering read applies: srcs must really be a ByteBuffer[].
     */
    public long write( Object[] srcs, int offset, int length ) throws IOException {
        ByteBuffer[] smsgs = (ByteBuffer[])srcs;
        return channel.write( smsgs, offset, length );
    }

    /**
     * Calls the channel's protected begin through PrivilegedAccessor. It must be paired with end
     * around a blocking operation so that a close or interrupt during the wait can end it.
     */
    public void begin() {
        PrivilegedAccessor.begin( channel );
    }

    /**
     * Pass true only if the operation completed. If the channel was closed meanwhile, this throws
     * AsynchronousCloseException.
     */
    public void end( boolean completed ) throws AsynchronousCloseException {
        PrivilegedAccessor.end( channel, completed );
    }

    /**
     * Synchronized on this backend, so concurrent close calls through it run one at a time; other
     * methods take no lock.
     */
    public synchronized void close() throws IOException {
        channel.close();
    }

    public void configureBlocking( boolean block ) throws IOException {
        channel.configureBlocking( block );
    }

    public boolean isOpen() {
        return channel.isOpen();
    }

    /**
     * Host options with no enum counterpart are dropped, so the result can be shorter than the
     * host set; order follows the set's iteration.
     */
    public StandardSocketOptionsEnum[] supportedOptions() {
        Set<SocketOption<?>> hostSet = channel.supportedOptions();

        List<StandardSocketOptionsEnum> enumOptions = new ArrayList<StandardSocketOptionsEnum>();
        for ( SocketOption<?> option : hostSet ) {
            try {
                StandardSocketOptionsEnum enumValue = StandardSocketOptionsBackend.toEnum( option );
                enumOptions.add( enumValue );
            } catch ( UnsupportedOperationException e ) {
                // don't do anything - just skip the unsupported option
            }
        }
        return enumOptions.toArray( new StandardSocketOptionsEnum[enumOptions.size()] );
    }

    /**
     * The raw host value is handed to toValueStruct along with its option, which decides how it is
     * converted for the guest.
     */
    public Object getOption( StandardSocketOptionsEnum name ) throws IOException {
        SocketOption<?> option = StandardSocketOptionsBackend.fromEnum( name );
        return StandardSocketOptionsBackend.toValueStruct( option, channel.getOption( option ) );
    }

    /**
     * Raw SocketOption lets one call site pass the Object value for any option type; the branch
     * below picks the conversion from option.type().
     */
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public void setOption( StandardSocketOptionsEnum name, Object value ) throws IOException {
        SocketOption option = StandardSocketOptionsBackend.fromEnum( name );
        // Integer and Boolean values are passed through as given, so the guest must supply boxed
        // values of the exact type.
        if ( option.type() == Integer.class || option.type() == Boolean.class ) {
            channel.setOption( option, value );
        } else if ( option.type() == InetAddress.class ) {
            channel.setOption( option, InetAddressBackend.fromStruct( (InetAddressStruct)value ) );
        } else if ( option.type() == NetworkInterface.class ) {
            channel.setOption( option, NetworkInterfaceBackend.fromStruct( (NetworkInterfaceStruct)value ) );
        } else {
            // Any other value type is refused before the host channel is touched.
            throw new UnsupportedOperationException( "unsupported value type" );
        }
    }

    /**
     * When the channel is unbound the host returns null, and null is what gets passed on to
     * getLocalHost.
     */
    public InetAddressStruct getLocalAddress() throws IOException {
        InetSocketAddress inetSockAddr = (InetSocketAddress)channel.getLocalAddress();

        return InetAddressBackend.getLocalHost( inetSockAddr == null
                ? null
                : inetSockAddr.getAddress() );
    }

    /**
     * Returns -1 both when the channel is unbound and when the host lookup throws, such as after
     * close, so -1 alone does not tell the two apart.
     */
    public int getLocalPort() {
        try {
            InetSocketAddress inetSockAddr = (InetSocketAddress)channel.getLocalAddress();
            return inetSockAddr == null ? -1 : inetSockAddr.getPort();
        } catch ( IOException e ) {
            return -1;
        }
    }

    public InetAddressStruct getRemoteAddress() throws IOException {
        InetSocketAddress inetSockAddr = (InetSocketAddress)channel.getRemoteAddress();

        return InetAddressBackend.getLocalHost( inetSockAddr == null
                ? null
                : inetSockAddr.getAddress() );
    }

    /**
     * Same -1 rule as getLocalPort: not connected and a failed lookup both give -1.
     */
    public int getRemotePort() {
        try {
            InetSocketAddress inetSockAddr = (InetSocketAddress)channel.getRemoteAddress();
            return inetSockAddr == null ? -1 : inetSockAddr.getPort();
        } catch ( IOException e ) {
            return -1;
        }
    }

    /**
     * A null hostAddress skips the policy check entirely and binds to an address the host picks.
     */
    public void bind( InetAddressStruct hostAddress, int port ) throws IOException {
        InetAddress inetAddress = null;
        if ( hostAddress != null ) {
            inetAddress = InetAddressBackend.fromStruct( hostAddress );
        }
        // check security policy (if there is one) and throw exception if it says no
        if ( inetAddress != null ) {
            String hostPort = inetAddress.getHostAddress() + ":" + String.valueOf( port );
            if ( !bindSecurityInterceptor.isAllowed( hostPort ) ) {
                throw new BindException( "Address already in use" );
            }
        }

        if ( inetAddress != null ) {
            channel.bind( new InetSocketAddress( inetAddress, port ) );
        } else {
            // bind(null) lets the host choose both the address and the port.
            channel.bind( null );
        }
    }

    /**
     * If the channel already holds this membership, the host join returns the existing key, which
     * is what makes the map lookup below find it.
     */
    public MembershipKeyBackend join( InetAddressStruct group, NetworkInterfaceStruct interf ) throws IOException {
        InetAddress inetAddress = InetAddressBackend.fromStruct( group );
        NetworkInterface inetNif = NetworkInterfaceBackend.fromStruct( interf );
        MembershipKey key = channel.join( inetAddress, inetNif );

        // the key could have already existed in map and did not changed since previous call -> reuse
        if ( membershipKeyMap.containsKey( key ) ) {
            return membershipKeyMap.get( key );
        } else { //or the key could be new -> register new backend at the map
            MembershipKeyBackend backend = new MembershipKeyBackend( key, this );
            membershipKeyMap.put( key, backend );
            return backend;
        }
    }

    /**
     * Source-specific join. The cache works the same way, and the key differs from the any-source
     * join for the same group and interface.
     */
    public MembershipKeyBackend join( InetAddressStruct group, NetworkInterfaceStruct interf, InetAddressStruct source ) throws IOException {
        InetAddress inetAddress = InetAddressBackend.fromStruct( group );
        NetworkInterface inetNif = NetworkInterfaceBackend.fromStruct( interf );
        InetAddress sourceAddress = InetAddressBackend.fromStruct( source );
        MembershipKey key = channel.join( inetAddress, inetNif, sourceAddress );

        // the key could have already existed in map and did not changed since previous call -> reuse
        if ( membershipKeyMap.containsKey( key ) ) {
            return membershipKeyMap.get( key );
        } else { //or the key could be new -> register new backend at the map
            MembershipKeyBackend backend = new MembershipKeyBackend( key, this );
            membershipKeyMap.put( key, backend );
            return backend;
        }
    }

    /**
     * Validates a group against the channel's family without joining. An IPv4 group is accepted on
     * an INET6 channel only when the platform allows it, and an IPv6 group needs an INET6 channel.
     */
    public void checkGroup( InetAddressStruct group ) {
        InetAddress groupAddr = InetAddressBackend.fromStruct( group );
        ProtocolFamily family = PrivilegedAccessor.getProtocolFamily( channel );

        if ( groupAddr instanceof Inet4Address ) {
            // An INET channel joining an IPv4 group passes with no further check.
            if ( family == StandardProtocolFamily.INET6 && !PrivilegedAccessor.canIPv6SocketJoinIPv4Group() )
                throw new IllegalArgumentException( "IPv6 socket cannot join IPv4 multicast group" );

        } else if ( groupAddr instanceof Inet6Address ) {
            if ( family != StandardProtocolFamily.INET6 )
                throw new IllegalArgumentException( "Only IPv6 sockets can join IPv6 multicast group" );

        } else {
            throw new IllegalArgumentException( "Address type not supported" );
        }
    }

    /**
     * Each helper reads a non-public field or calls a protected method of a JDK class. The raw
     * reads skip the InetSocketAddress getters, and getHostName among them can trigger a reverse
     * lookup.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        /**
         * Returns the stored hostname field, which stays null when the address was built from an
         * InetAddress alone.
         */
        private static String getHostname( InetSocketAddress sockAddr ) {
            return sockAddr.holder.hostname;
        }

        private static InetAddress getAddr( InetSocketAddress sockAddr ) {
            return sockAddr.holder.addr;
        }

        private static int getPort( InetSocketAddress sockAddr ) {
            return sockAddr.holder.port;
        }

        private static void begin( DatagramChannel channel ) {
            channel.begin();
        }

        private static void end( DatagramChannel channel, boolean completed ) throws AsynchronousCloseException {
            channel.end( completed );
        }

        /**
         * Assumes the provider returned a DatagramChannelImpl; any other channel class fails this
         * cast.
         */
        private static ProtocolFamily getProtocolFamily( DatagramChannel channel ) {
            return ( (DatagramChannelImpl)(Object)channel ).family;
        }

        private static boolean canIPv6SocketJoinIPv4Group() {
            return Net.canIPv6SocketJoinIPv4Group();
        }
    }
}
