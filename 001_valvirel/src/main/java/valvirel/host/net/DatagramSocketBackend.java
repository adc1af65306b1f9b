/*
 * Wraps a host DatagramSocket so that struct-based callers can bind, connect, send, receive and
 * set options on it. Addresses and interfaces are converted through InetAddressBackend and
 * NetworkInterfaceBackend on the way in and on the way out. Bind and connect targets are first
 * checked by security interceptors keyed by "address:port". Send and receive each reuse one
 * DatagramPacket per backend: they load its fields straight from the caller's struct and write the
 * outcome back into that same struct. The multicast calls and several options cast the socket to
 * MulticastSocket, which attachToPrime creates unbound so that bind later sets its local address.
 */
package valvirel.host.net;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;

import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.UncachedSecurityInterceptor;
import valvirel.host.misc.SocketUtils;

@Inaccessible
public class DatagramSocketBackend {

    /**
     * Used by attachToPrime. Both packets start with one-byte placeholder buffers that send and
     * receive replace on every call. SocketUtils is given the same socket so its timeout and
     * receiving state follow it.
     */
    private DatagramSocketBackend(DatagramSocket socket) throws SocketException {
        this.socket = socket;
        socketUtils = new SocketUtils(this.socket);
        receivePacket = new DatagramPacket(new byte[1], 0, 1);
        sendPacket = new DatagramPacket(new byte[1], 0, 1);

        bindSecurityInterceptor = new UncachedSecurityInterceptor(RuleType.NETWORK_BIND);
        connectSecurityInterceptor = new UncachedSecurityInterceptor(RuleType.NETWORK_CONNECT);
    }

    /**
     * Wraps the socket view of an existing channel, with the same per-call packets and
     * interceptors as the private constructor.
     */
    public DatagramSocketBackend(DatagramChannel channel) {
        socket = channel.socket();
        socketUtils = new SocketUtils(socket);
        receivePacket = new DatagramPacket(new byte[1], 0, 1);
        sendPacket = new DatagramPacket(new byte[1], 0, 1);

        bindSecurityInterceptor = new UncachedSecurityInterceptor(RuleType.NETWORK_BIND);
        connectSecurityInterceptor = new UncachedSecurityInterceptor(RuleType.NETWORK_CONNECT);
    }

    // Creates an unbound multicast-capable backend
    public static DatagramSocketBackend attachToPrime(Object peer, boolean isMulticast) throws SocketException {
        try {
            // A null SocketAddress leaves the MulticastSocket unbound, so bind decides the local
            // address later.
            DatagramSocket socket = new MulticastSocket((SocketAddress) null);
            // MulticastSocket turns SO_REUSEADDR on in its constructor, so it is switched off here
            // before any bind; setOption can turn it back on.
            socket.setReuseAddress(false);
            return new DatagramSocketBackend(socket);
        } catch (IOException e) {
            // Only the message of the IOException is kept, not its cause or stack.
            throw new SocketException(e.getMessage());
        }
    }

    /**
     * Tries the requested address first. It falls back to the first IPv4 address of the
     * container's interfaces when the struct is null, when it does not convert, or when
     * socket.bind throws a SocketException that is not a BindException. For example, a null struct
     * with port 6000 goes straight to the fallback and binds that address on port 6000.
     */
    public void bind(InetAddressStruct addressStruct, int port) throws SocketException {
        InetAddress address = null;
        if (addressStruct != null) {
            address = InetAddressBackend.fromStruct(addressStruct);
        }
        if (address != null) {
            try {
                String key = address.getHostAddress() + ":" + port;
                // A refusal by the interceptor is reported as a BindException, the same type
                // callers get when the port is taken.
                if (!bindSecurityInterceptor.isAllowed(key)) {
                    throw new BindException("Address already in use");
                }
                socket.bind(new InetSocketAddress(address, port));
                return;
            } catch (BindException e) {
                throw new BindException(e.getMessage());
            } catch (SocketException e) {
                // Any other socket error is logged with a trace, and control drops to the fallback
                // below.
                VMLog.errorWithTrace(e.toString());
            }
        }
        // fall back to a local IPv4 address
        address = InetAddressBackend.getValidLocalHost();
        String key = address.getHostAddress() + ":" + port;
        if (!bindSecurityInterceptor.isAllowed(key)) {
            throw new BindException("Address already in use");
        }
        socket.bind(new InetSocketAddress(address, port));
    }

    /**
     * A null address, from a null or unconvertible struct, skips the interceptor check and goes
     * straight to socket.connect. A refusal surfaces as IllegalArgumentException with the message
     * "Connection refused".
     */
    public void connect(InetAddressStruct addressStruct, int port) {
        InetAddress address = InetAddressBackend.fromStruct(addressStruct);
        if (address != null) {
            String key = address.getHostAddress() + ":" + port;
            if (!connectSecurityInterceptor.isAllowed(key)) {
                throw new IllegalArgumentException("Connection refused");
            }
        }
        socket.connect(address, port);
    }

    public void disconnect() {
        socket.disconnect();
    }

    /**
     * Blocks until a datagram arrives. It then copies the buffer, offset, received length, sender
     * address and port into the given struct and returns that same struct.
     */
    public DatagramPacketStruct receive(DatagramPacketStruct datagramPacketStruct) throws IOException {
        Thread currentThread = Thread.currentThread();
        try {
            // Marks the current thread as receiving in SocketUtils; the finally block clears the
            // mark on every exit, including a timeout or a close.
            socketUtils.setReceiving(currentThread, true);
            // determine whether socket has timeout set and when if so
            long timeout = 0L;
            // A start time is recorded only when a user timeout is set. With no user timeout,
            // timeouts from the socket are swallowed and the receive is retried.
            if (socketUtils.getUserTimeout() > 0) {
                timeout = System.currentTimeMillis();
            }
            //
            // Re-use the receivePacket across calls
            //
            PrivilegedAccessor.setBuf(receivePacket, datagramPacketStruct.getBuffer());
            PrivilegedAccessor.setOffset(receivePacket, datagramPacketStruct.getOffset());
            PrivilegedAccessor.setLength(receivePacket, datagramPacketStruct.getLength());
            PrivilegedAccessor.setBufLength(receivePacket, datagramPacketStruct.getBufferLength());
            PrivilegedAccessor.setAddress(receivePacket, InetAddressBackend.fromStruct(datagramPacketStruct.getAddress()));
            PrivilegedAccessor.setPort(receivePacket, datagramPacketStruct.getPort());
            // The loop ends only when socketUtils.hasData is true, which is set only after
            // socket.receive returns normally.
            while (!socketUtils.hasData) {
                try {
                    socket.receive(receivePacket);
                    // only got here if no exception ...
                    socketUtils.hasData = true;
                } catch (SocketTimeoutException e) {
                    // Example: the start time is T and the socket times out at T+200 ms, so
                    // hasTimeoutExpired is asked about 200 ms. Depending on its answer the
                    // exception is rethrown or receive is called again.
                    if (timeout > 0L) {
                        if (socketUtils.hasTimeoutExpired(System.currentTimeMillis() - timeout)) {
                            throw e;
                        }
                    }
                }
            }
            //
            // Grab the details from the receivePacket and write them across to the datagramPacketStruct
            //
            int offset = receivePacket.getOffset();
            int length = receivePacket.getLength();
            datagramPacketStruct.setBuffer(receivePacket.getData());
            datagramPacketStruct.setOffset(offset);
            datagramPacketStruct.setLength(length);
            datagramPacketStruct.setAddress(InetAddressBackend.toStruct(receivePacket.getAddress()));
            datagramPacketStruct.setPort(receivePacket.getPort());
        } finally {
            socketUtils.setReceiving(currentThread, false);
        }
        return datagramPacketStruct;
    }

    /**
     * Loads the struct into the shared sendPacket and sends it. It then writes the packet's
     * address and port back, so the struct reflects the packet as the socket left it.
     */
    public void send(DatagramPacketStruct datagramPacketStruct) throws IOException {
        //
        // Re-use the sendPacket across calls
        //
        PrivilegedAccessor.setBuf(sendPacket, datagramPacketStruct.getBuffer());
        PrivilegedAccessor.setOffset(sendPacket, datagramPacketStruct.getOffset());
        PrivilegedAccessor.setLength(sendPacket, datagramPacketStruct.getLength());
        PrivilegedAccessor.setBufLength(sendPacket, datagramPacketStruct.getBufferLength());
        PrivilegedAccessor.setAddress(sendPacket, InetAddressBackend.fromStruct(datagramPacketStruct.getAddress()));
        PrivilegedAccessor.setPort(sendPacket, datagramPacketStruct.getPort());
        socket.send(sendPacket);
        datagramPacketStruct.setAddress(InetAddressBackend.toStruct(sendPacket.getAddress()));
        datagramPacketStruct.setPort(sendPacket.getPort());
    }

    public synchronized void close() {
        // Closing the socket makes a receive blocked in another thread end with a SocketException,
        // which the receive loop does not catch.
        socket.close();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    // MulticastSocket method
    public void setTTL(byte ttl) throws IOException {
        // The cast succeeds only when the socket is a MulticastSocket, as attachToPrime creates;
        // any other socket throws ClassCastException. The same holds for every multicast method
        // below.
        MulticastSocket mcSocket = (MulticastSocket) socket;
        mcSocket.setTTL(ttl);
    }

    // MulticastSocket method
    public byte getTTL() throws IOException {
        MulticastSocket mcSocket = (MulticastSocket) socket;
        return mcSocket.getTTL();
    }

    // MulticastSocket method
    public void setTimeToLive(int ttl) throws IOException {
        MulticastSocket mcSocket = (MulticastSocket) socket;
        // The int form takes the TTL as 0 to 255, where setTTL takes a signed byte.
        mcSocket.setTimeToLive(ttl);
    }

    // MulticastSocket method
    public int getTimeToLive() throws IOException {
        MulticastSocket mcSocket = (MulticastSocket) socket;
        return mcSocket.getTimeToLive();
    }

    // MulticastSocket method
    public void join(InetAddressStruct groupAddressStruct) throws IOException {
        MulticastSocket mcSocket = (MulticastSocket) socket;
        // Takes no interface, unlike joinGroup below, which names one explicitly.
        mcSocket.joinGroup(InetAddressBackend.fromStruct(groupAddressStruct));
    }

    // MulticastSocket method
    public void leave(InetAddressStruct groupAddressStruct) throws IOException {
        MulticastSocket mcSocket = (MulticastSocket) socket;
        mcSocket.leaveGroup(InetAddressBackend.fromStruct(groupAddressStruct));
    }

    // MulticastSocket method
    public void joinGroup(InetAddressStruct mcastAddrStruct, int port, NetworkInterfaceStruct netIfStruct) throws IOException {
        MulticastSocket mcSocket = (MulticastSocket) socket;
        InetAddress mcastAddr = InetAddressBackend.fromStruct(mcastAddrStruct);
        // The port only fills the SocketAddress that MulticastSocket.joinGroup expects.
        SocketAddress addr = new InetSocketAddress(mcastAddr, port);
        NetworkInterface netIf = NetworkInterfaceBackend.fromStruct(netIfStruct);
        mcSocket.joinGroup(addr, netIf);
    }

    // MulticastSocket method
    public void leaveGroup(InetAddressStruct mcastAddrStruct, int port, NetworkInterfaceStruct netIfStruct) throws IOException {
        MulticastSocket mcSocket = (MulticastSocket) socket;
        InetAddress mcastAddr = InetAddressBackend.fromStruct(mcastAddrStruct);
        SocketAddress addr = new InetSocketAddress(mcastAddr, port);
        NetworkInterface netIf = NetworkInterfaceBackend.fromStruct(netIfStruct);
        mcSocket.leaveGroup(addr, netIf);
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public InetAddressStruct getLocalAddress() {
        return InetAddressBackend.getLocalHost(socket.getLocalAddress());
    }

    /**
     * Applies one option by its SocketOptions code. The value's runtime type must match the case
     * (Integer, Boolean, InetAddressStruct or NetworkInterfaceStruct), or the cast throws
     * ClassCastException.
     */
    public void setOption(int type, Object option) throws SocketException {
        switch (type) {
            case SocketOptions.SO_TIMEOUT :
                // The timeout goes to SocketUtils, which receive consults through getUserTimeout
                // and hasTimeoutExpired.
                socketUtils.setupTimeout(((Integer) option));
                break;
            case SocketOptions.SO_RCVBUF :
                socket.setReceiveBufferSize((Integer) option);
                break;
            case SocketOptions.SO_SNDBUF :
                socket.setSendBufferSize((Integer) option);
                break;
            case SocketOptions.IP_TOS :
                socket.setTrafficClass(((Integer) option));
                break;
            case SocketOptions.SO_REUSEADDR:
                // Integer values map -1 to true and 0 to false. Any other integer, say 5, reaches
                // the assertion and then becomes false.
                if (option instanceof Integer) {
                    int integ = ((Integer)option).intValue();
                    if (integ != -1 && integ != 0) {
                        VMLog.__assert(false, "shouldn't happen, integ="+integ);
                    }
                    option = new Boolean(integ == -1);
                }
                socket.setReuseAddress((Boolean) option);
                break;
            case SocketOptions.SO_BROADCAST :
                socket.setBroadcast(((Boolean) option));
                break;
            // These options are only available on a MulticastSocket
            case SocketOptions.IP_MULTICAST_IF : {
                InetAddress inetAddress = InetAddressBackend.fromStruct((InetAddressStruct) option);
                ((MulticastSocket)socket).setInterface(inetAddress);
                break;
            }
            case SocketOptions.IP_MULTICAST_LOOP:
                ((MulticastSocket)socket).setLoopbackMode((Boolean) option);
                break;
            // Takes a NetworkInterfaceStruct and sets the socket's multicast network interface
            // from it.
            case 0x1F:  {
                NetworkInterface ni = NetworkInterfaceBackend.fromStruct((NetworkInterfaceStruct) option);
                ((MulticastSocket)socket).setNetworkInterface(ni);
                break;
            }
            default :
                VMLog.__assert(false, "unknown type");
        }
    }

    /**
     * Returns a boxed value, or a struct for the address and interface options. An unknown code
     * reaches the assertion and returns null.
     */
    public Object getOption(int type) throws SocketException {
        Object retVal = null;
        switch (type) {
            case SocketOptions.SO_BINDADDR:
                retVal = InetAddressBackend.toStruct(socket.getLocalAddress());
                break;
            case SocketOptions.SO_TIMEOUT:
                // Reads the timeout from the socket itself, whereas setOption hands it to
                // SocketUtils.
                retVal = new Integer(socket.getSoTimeout());
                break;
            case SocketOptions.SO_REUSEADDR :
                retVal = new Boolean(socket.getReuseAddress());
                break;
            case SocketOptions.SO_RCVBUF :
                retVal = new Integer(socket.getReceiveBufferSize());
                break;
            case SocketOptions.SO_SNDBUF:
                retVal = new Integer(socket.getSendBufferSize());
                break;
            case SocketOptions.IP_TOS:
                retVal = new Integer(socket.getTrafficClass());
                break;
            case SocketOptions.SO_BROADCAST:
                retVal = new Boolean(socket.getBroadcast());
                break;
            case SocketOptions.IP_MULTICAST_IF :
                {
                    InetAddress inetAddress = ((MulticastSocket)socket).getInterface();
                    retVal = InetAddressBackend.toStruct(inetAddress);
                    break;
                }
            case SocketOptions.IP_MULTICAST_LOOP :
                retVal = new Boolean(((MulticastSocket)socket).getLoopbackMode());
                break;
            // Converts the socket's multicast network interface back to a struct, mirroring the
            // 0x1F case in setOption.
            case 0x1F: {
                NetworkInterface ni = ((MulticastSocket)socket).getNetworkInterface();
                retVal = NetworkInterfaceBackend.toStruct(ni);
                break;
            }
            default:
                VMLog.__assert(false,"unknown type");
                break;
        }
        return retVal;
    }

    public InetAddressStruct getConnectedAddress() {
        // An unconnected socket reports a null address, which toStruct turns into a null struct.
        return InetAddressBackend.toStruct(socket.getInetAddress());
    }

    public int getConnectedPort() {
        // DatagramSocket.getPort returns -1 while the socket is unconnected.
        return socket.getPort();
    }

    private final DatagramSocket socket;
    /**
     * Shared by every receive call on this backend; all six fields are overwritten from the
     * caller's struct each time.
     */
    private final DatagramPacket receivePacket;
    private final DatagramPacket sendPacket;
    /**
     * Holds the user timeout, the hasData flag that ends the receive loop, and which thread is
     * receiving.
     */
    private final SocketUtils socketUtils;
    private final UncachedSecurityInterceptor bindSecurityInterceptor;
    private final UncachedSecurityInterceptor connectSecurityInterceptor;

    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        private static void setBuf(DatagramPacket packet, byte[] buf) {
            packet.buf = buf;
        }

        private static void setOffset(DatagramPacket packet, int offset) {
            packet.offset = offset;
        }

        private static void setLength(DatagramPacket packet, int length) {
            packet.length = length;
        }

        private static void setBufLength(DatagramPacket packet, int bufLength) {
            packet.bufLength = bufLength;
        }

        private static void setAddress(DatagramPacket packet, InetAddress address) {
            packet.address = address;
        }

        private static void setPort(DatagramPacket packet, int port) {
            packet.port = port;
        }
    }

}
