/*
 * Implements a guest DatagramChannel that forwards every I/O call to a host
 * DatagramChannelBackend, which must be set through setAttachedBackend before use. newInstance
 * builds either this class or its Java 7+ subclass, chosen once when the class loads. The channel
 * keeps its own closed, connected and bound flags. socket() builds a DatagramSocket around a
 * DatagramSocketFrontend on first call and copies those flags into it, and connect and disconnect
 * update that socket's private fields afterwards through PrivilegedAccessor. Target addresses are
 * turned into InetSocketAddressStruct values by reading InetSocketAddress internals through
 * FieldAccess, with or without the holder object.
 */
package valvirel.handle.nio.channels;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.nio.channels.spi.SelectorProvider;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.ProGuardNames;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.handle.net.DatagramSocketFrontend;
import valvirel.handle.net.InetAddressHandle;
import valvirel.handle.nio.BufferHooks;
import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.DatagramPacketStruct;
import valvirel.host.net.DatagramSocketBackend;
import valvirel.host.net.InetSocketAddressStruct;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.channels.DatagramChannelBackend;

/**
 * The guest role class <code>DatagramChannelImplJava4Plus</code>.
 * <p>
 * It extends <code>DatagramChannel</code> class.
 *
 * @see DatagramChannel
 */
@Inaccessible
@KeepClass
public abstract class DatagramChannelImplJava4Plus extends DatagramChannel {

    /** backend associated with this class */
    protected DatagramChannelBackend attachedBackend;

    /** {@link DatagramSocket} of the particular channel */
    protected DatagramSocket socket;

    /** {@link DatagramSocketImpl} of the particular channel */
    protected DatagramSocketFrontend socketImpl;

    /**
     * Set by connect and cleared by disconnect; only socket() reads it, to seed a new socket,
     * while isConnected asks the backend instead.
     */
    private boolean   connected;
    /**
     * Set once by implCloseSelectableChannel and never cleared.
     */
    private boolean   closed;
    /**
     * Set to true here after each receive or send, even one that moved no data, and copied into
     * the socket by socket() and by disconnect on Java 6 and earlier.
     */
    protected boolean bound;

    // ----- lifecycle methods ----------------------------------------------------------

    /**
     * Constructor of the implementation class matching the running JRE.
     */
    private final static ConstructorAccess<DatagramChannel> CONSTRUCTOR;
    static {
        // The descriptor names a constructor that takes a SelectorProvider, with the dotted class
        // name turned into slash form; on Java 7+ the Java7Plus subclass is built instead of this
        // class.
        CONSTRUCTOR = new ConstructorAccess(BuiltInSelfTest.IO,
             BootInfo.getJRE().isJava7Plus()
                ? ProGuardNames.valvirel_handle_nio_channels_DatagramChannelImplJava7Plus.replace('.', '/') + ".<init>(Ljava/nio/channels/spi/SelectorProvider;)V"
                : ProGuardNames.valvirel_handle_nio_channels_DatagramChannelImplJava4Plus.replace('.', '/') + ".<init>(Ljava/nio/channels/spi/SelectorProvider;)V");
    }

    /**
     * Creates a new channel instance.
     *
     * @param provider - parent's provider parameter
     * @return a new instance of this class.
     * @see DatagramChannel
     */
    public static DatagramChannel newInstance(SelectorProvider provider) {
        return (DatagramChannel) CONSTRUCTOR.newInstance(new Object[]{provider});
    }

    /**
     * It is forbidden to create instances of this class directly.
     * The only way to create the instance of this class is to use static
     * method {@link #newInstance(SelectorProvider)}.
     *
     * @see DatagramChannel#DatagramChannel(SelectorProvider)
     */
    protected DatagramChannelImplJava4Plus(SelectorProvider provider) {
        super(provider);
    }

    // ----- helpers --------------------------------------------------------------------

    protected void checkClosed() throws ClosedChannelException {
        // Passes only while the flag is unset and the socket either does not exist yet or is still
        // open. A socket closed directly through DatagramSocket.close closes the whole channel
        // first, and any error from that is only asserted, so the caller still gets
        // ClosedChannelException.
        if (!closed) {
            DatagramSocket d;
            if ((d = socket) == null || !d.isClosed()) {
                return;
            }
            try {
                implCloseSelectableChannel();
            } catch (Throwable e) { VMLog.__assert(false, e); }
        }
        throw new ClosedChannelException();
    }

    // ----- interface implementation ---------------------------------------------------

    /*
     * (non-Javadoc)
     * @see java.nio.channels.DatagramChannel#socket()
     */
    @Override
    @KeepClassMember
    public synchronized DatagramSocket socket() {
        // Synchronized so concurrent callers share one socket; later calls return the cached
        // instance.
        if (socket != null) {
            return socket;
        }
        // The socket's backend comes from the channel's backend, so the socket and the channel act
        // on the same host socket.
        DatagramSocketBackend socketBackend = attachedBackend.socket();

        socketImpl = new DatagramSocketFrontend();
        socketImpl.setAttachedBackend(socketBackend);
        socketImpl.setNioSocket(true);

        // Separate packet structs for receiving and sending, so a receive and a send never share
        // one struct.
        socketImpl.setReceiveStruct(new DatagramPacketStruct());
        socketImpl.setSendStruct(new DatagramPacketStruct());

        try {
            // SocketException here is treated as an internal fault and rethrown as InternalError.
            socket = new ChannelSocket(socketImpl, this);
        } catch (SocketException e) {
            VMLog.__assert(false, e);
            throw new InternalError("DatagramChannelImpl error");
        }

        // The socket was built from an existing impl, so its private created flag is set directly
        // rather than through DatagramSocket's own creation path.
        PrivilegedAccessor.setCreated(socket, true);

        // A channel bound before its first socket() call passes its local address and port, read
        // from the backend, to the new socket.
        if (this.bound) {
            PrivilegedAccessor.setBound(socket, true);
            socketImpl.setLocalAddress(InetAddressHandle.fromStruct(
                    socketImpl.getAttachedBackend().getLocalAddress()));
            socketImpl.setLocalPort(socketImpl.getAttachedBackend().getLocalPort());
        }

        // Same connected state as connect writes, for a socket created after the channel was
        // connected.
        if (connected) {
            PrivilegedAccessor.setConnectState(socket, PrivilegedAccessor.getDatagramSocketStConnected());
            PrivilegedAccessor.setConnectedAddress(socket, InetAddressHandle.fromStruct(
                    socketImpl.getAttachedBackend().getConnectedAddress()));
            PrivilegedAccessor.setConnectedPort(socket, socketImpl.getAttachedBackend().getConnectedPort());
        }
        return socket;
    }

    /*
     * (non-Javadoc)
     * @see java.nio.channels.DatagramChannel#isConnected()
     */
    @Override
    @KeepClassMember
    public boolean isConnected() {
        return attachedBackend.isConnected();
    }

    /*
     * (non-Javadoc)
     * @see java.nio.channels.DatagramChannel#connect(java.net.SocketAddress)
     */
    @Override
    @KeepClassMember
    public DatagramChannel connect(SocketAddress remote) throws IOException {
        checkClosed();
        // Only InetSocketAddress is handled; any other type, including null, is logged and
        // rejected.
        if (!(remote instanceof InetSocketAddress)) {
            VMLog.warn("not supported, remote=" + remote);
            throw new UnsupportedAddressTypeException();
        }

        InetSocketAddress a = (InetSocketAddress) remote;
        InetSocketAddressStruct remoteStruct = null;
        if (a != null) {
            remoteStruct = new InetSocketAddressStruct();
            // Host name, address and port are read from the address's internal fields by
            // getHostname, getAddr and getPort.
            remoteStruct.setHost(getHostname(a));
            remoteStruct.setAddress(InetAddressHandle.toStruct(getAddr(a)));
            remoteStruct.setPort(getPort(a));
        }

        // The flag is set only after the backend connect returns, so a failed connect leaves it
        // false.
        attachedBackend.connect(remoteStruct);
        connected = true;

        // An existing socket gets the new peer, and its local address and port are read again from
        // the backend after connecting.
        if (socket != null) {
            PrivilegedAccessor.setConnectState(socket, PrivilegedAccessor.getDatagramSocketStConnected());
            PrivilegedAccessor.setConnectedAddress(socket, InetAddressHandle.fromStruct(
                    socketImpl.getAttachedBackend().getConnectedAddress()));
            PrivilegedAccessor.setConnectedPort(socket, socketImpl.getAttachedBackend().getConnectedPort());
            socketImpl.setLocalAddress(InetAddressHandle.fromStruct(
                    socketImpl.getAttachedBackend().getLocalAddress()));
            socketImpl.setLocalPort(socketImpl.getAttachedBackend().getLocalPort());
        }
        return this;
    }

    /*
     * (non-Javadoc)
     * @see java.nio.channels.DatagramChannel#disconnect()
     */
    @Override
    @KeepClassMember
    public DatagramChannel disconnect() throws IOException {
        // Unlike the I/O methods, disconnect does not call checkClosed first.
        attachedBackend.disconnect();
        connected = false;

        if (socket != null) {
            // On Java 6 and earlier the socket's bound flag is reset to the channel's bound value.
            if (BootInfo.getJRE().isJava6Minus()) {
                PrivilegedAccessor.setBound(socket, bound);
            }
            PrivilegedAccessor.setConnectState(socket, PrivilegedAccessor.getDatagramSocketStNotConnected());
            PrivilegedAccessor.setConnectedAddress(socket, null);
            PrivilegedAccessor.setConnectedPort(socket, -1);
            // On Java 7+ the socket keeps the backend's local address and port after
            // disconnecting; earlier versions clear them to null and 0.
            if (BootInfo.getJRE().isJava7Plus()) {
                socketImpl.setLocalAddress(InetAddressHandle.fromStruct(
                        socketImpl.getAttachedBackend().getLocalAddress()));
                socketImpl.setLocalPort(socketImpl.getAttachedBackend().getLocalPort());
            } else {
                socketImpl.setLocalAddress(null);
                socketImpl.setLocalPort(0);
            }
        }
        return this;
    }

    /*
     * (non-Javadoc)
     * @see java.nio.channels.DatagramChannel#receive(java.nio.ByteBuffer)
     */
    @Override
    @KeepClassMember
    public SocketAddress receive(ByteBuffer target) throws IOException {
        checkClosed();
        // The guest buffer's host backend is passed so the backend fills that buffer's storage. A
        // null sender from the backend is returned as null, the DatagramChannel result for no
        // datagram received.
        InetSocketAddressStruct sender = attachedBackend.receive(
                PrivilegedAccessor.getByteBackend(target));
        bound = true;

        if (sender == null) {
            return null;
        } else {
            return new InetSocketAddress(InetAddressHandle.fromStruct(
                    sender.getAddress()), sender.getPort());
        }
    }

    /*
     * (non-Javadoc)
     * @see java.nio.channels.DatagramChannel#send(java.nio.ByteBuffer,
     *      java.net.SocketAddress)
     */
    @Override
    @KeepClassMember
    public int send(ByteBuffer source, SocketAddress target)
        throws IOException
    {
        checkClosed();
        if (!(target instanceof InetSocketAddress)) {
            VMLog.__assert(false, "not supported");
        }

        // checkAddress throws for null, non-Inet, unresolved, or non-IPv4/IPv6 targets before the
        // null-address check below.
        InetSocketAddress isaTarget = checkAddress(target);
        if (isaTarget.getAddress() == null) {
            throw new IOException("Target address not resolved");
        }

        InetSocketAddressStruct targetStruct = null;
        if (isaTarget != null) {
            targetStruct = new InetSocketAddressStruct();
            targetStruct.setHost(getHostname(isaTarget));
            targetStruct.setAddress(InetAddressHandle.toStruct(getAddr(isaTarget)));
            targetStruct.setPort(getPort(isaTarget));
        }

        // Returns the backend's count of bytes sent.
        int res = attachedBackend.send(PrivilegedAccessor.getByteBackend(source), targetStruct);
        bound = true;
        return res;
    }

    /*
     * (non-Javadoc)
     * @see java.nio.channels.DatagramChannel#read(java.nio.ByteBuffer)
     */
    @Override
    @KeepClassMember
    public int read(ByteBuffer target) throws IOException {
        checkClosed();
        return attachedBackend.read(PrivilegedAccessor.getByteBackend(target));
    }

    /*
     * (non-Javadoc)
     * @see java.nio.channels.DatagramChannel#read(java.nio.ByteBuffer[], int, int)
     */
    @Override
    @KeepClassMember
    public long read(ByteBuffer[] targets, int offset, int length)
        throws IOException
    {
        checkClosed();
        // Written as offset > length of array minus length so that offset + length cannot
        // overflow; for an array of 5, offset 3 and length 3 fail because 3 > 5 - 3.
        if (offset < 0 || length < 0 || offset > targets.length - length) {
            throw new IndexOutOfBoundsException();
        }

        // Only the selected slice is converted into host buffers, so the backend reads from index
        // 0 of the new array.
        Object [] targetByteBuffers = BufferHooks.makeHostBuffer(targets,
            offset, length);

        return attachedBackend.read(targetByteBuffers, 0, length);
    }

    /*
     * (non-Javadoc)
     * @see java.nio.channels.DatagramChannel#write(java.nio.ByteBuffer)
     */
    @Override
    @KeepClassMember
    public int write(ByteBuffer source) throws IOException {
        checkClosed();
        return attachedBackend.write(PrivilegedAccessor.getByteBackend(source));
    }

    /*
     * (non-Javadoc)
     * @see java.nio.channels.DatagramChannel#write(java.nio.ByteBuffer[],int,int)
     */
    @Override
    @KeepClassMember
    public long write(ByteBuffer[] sources, int offset, int length)
        throws IOException
    {
        checkClosed();
        // Same overflow-free bounds check as the scattering read.
        if (offset < 0 || length < 0 || offset > sources.length - length) {
            throw new IndexOutOfBoundsException();
        }

        // The slice becomes a fresh host array, hence offset 0 below.
        Object [] sourceByteBuffers = BufferHooks.makeHostBuffer(sources,
            offset, length);

        return attachedBackend.write(sourceByteBuffers, 0, length);
    }

    /*
     * (non-Javadoc)
     * @see java.nio.channels.DatagramChannel#implCloseSelectableChannel()
     */
    @Override
    @KeepClassMember
    public void implCloseSelectableChannel() throws IOException {
        // Idempotent, since both the closing machinery and checkClosed may call it.
        if (closed) {
            return;
        }
        // Set before the backend is closed so a second call, including one made while this close
        // is in progress, returns at once.
        closed = true;
        attachedBackend.close();

        DatagramSocket s;
        if ((s = socket) != null) {
            try {
                // The socket is closed too so that its isClosed matches the channel; errors here
                // are asserted, not thrown.
                s.close();
            } catch (Throwable e) { VMLog.__assert(false, e); }
        }
    }

    /*
     * (non-Javadoc)
     * @see java.nio.channels.DatagramChannel#implConfigureBlocking(boolean)
     */
    @Override
    @KeepClassMember
    public void implConfigureBlocking(boolean mode) throws IOException {
        // Only the backend is told; the blocking flag itself is kept by the superclass's
        // configureBlocking.
        attachedBackend.configureBlocking(mode);
    }

    // ----- accessor methods -----------------------------------------------------------

    public DatagramChannelBackend getAttachedBackend() {
        return attachedBackend;
    }

    public void setAttachedBackend(DatagramChannelBackend attachedBackend) {
        this.attachedBackend = attachedBackend;
    }

    // ----- helpers --------------------------------------------------------------------

    public final static class ChannelSocket extends DatagramSocket {

        /**
         * Wraps the frontend impl and remembers the owning channel for getChannel and the blocking
         * checks.
         */
        ChannelSocket(DatagramSocketImpl impl, DatagramChannelImplJava4Plus c)
            throws SocketException
        {
            super(impl);
            channel = c;
        }

        final DatagramChannelImplJava4Plus channel;

        @Override
        public void receive(DatagramPacket p) throws IOException {
            // Classic socket receive is allowed only while the channel is blocking; holding
            // blockingLock keeps the mode from changing during the call.
            synchronized (channel.blockingLock()) {
                if (!channel.isBlocking()) {
                    throw new IllegalBlockingModeException();
                }
                super.receive(p);
            }
        }

        @Override
        public void send(DatagramPacket p) throws IOException {
            // Same blocking-mode rule as receive, applied to sending.
            synchronized (channel.blockingLock()) {
                if (!channel.isBlocking()) {
                    throw new IllegalBlockingModeException();
                }
                super.send(p);
            }
        }

        @Override
        public DatagramChannel getChannel() {
            return channel;
        }

    }

    /**
     * Checks run in order: null gives NullPointerException, a non-Inet type gives
     * UnsupportedAddressTypeException, an unresolved address gives UnresolvedAddressException, and
     * an address that is neither IPv4 nor IPv6 gives IllegalArgumentException.
     */
    protected static InetSocketAddress checkAddress(SocketAddress socketAddress) {
        if (socketAddress == null) {
            throw new NullPointerException();
        }

        if (!(socketAddress instanceof InetSocketAddress)) {
            throw new UnsupportedAddressTypeException();
        }

        InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;

        if (inetSocketAddress.isUnresolved()) {
            throw new UnresolvedAddressException();
        }

        InetAddress inetAddress = inetSocketAddress.getAddress();
        if ((!(inetAddress instanceof Inet4Address))
            && (!(inetAddress instanceof Inet6Address)))
        {
            throw new IllegalArgumentException("Invalid address type");
        }

        return inetSocketAddress;
    }

    /**
     * Writes DatagramSocket's internal fields directly, so socket state can follow the channel
     * without calling bind or connect on the socket.
     */
    @Inaccessible
    protected static final class PrivilegedAccessor extends sylara
        .unsafe.PrivilegedAccessor
    {
        private static void setCreated(DatagramSocket socket,  boolean value) {
            socket.created = value;
        }

        static void setBound(DatagramSocket socket, boolean bound) {
            socket.bound = bound;
        }

        private static int getDatagramSocketStConnected() {
            return 1;
        }

        private static int getDatagramSocketStNotConnected() {
            return 0;
        }

        private static void setConnectState(DatagramSocket socket, int state) {
            socket.connectState = state;
        }

        private static void setConnectedAddress(DatagramSocket socket,
            InetAddress address)
        {
            socket.connectedAddress = address;
        }

        private static void setConnectedPort(DatagramSocket socket, int port) {
            socket.connectedPort = port;
        }

        /**
         * Returns the host backend behind a guest ByteBuffer, which is what the backend read,
         * write, send and receive calls take.
         */
        private static ByteBufferBackend getByteBackend(ByteBuffer buffer) {
            return ByteBufferHooks.getProxy(buffer).__byte_backend;
        }
    }

    // ----- inaccessible workaround ----------------------------------------------------

    private static final FieldAccess INET_SOCKET_ADDRESS_HOLDER_FIELD =
        new FieldAccess(
            BuiltInSelfTest.REFLECTION, "java/net/InetSocketAddress.holder"
        );

    /**
     * When InetSocketAddress has a holder field, its hostname, addr and port fields live in the
     * nested holder class; otherwise they are read from InetSocketAddress itself.
     */
    private static final String HOLDER_CLASS_NAME =
        INET_SOCKET_ADDRESS_HOLDER_FIELD.isSupported() ?
        "java/net/InetSocketAddress$InetSocketAddressHolder" :
        "java/net/InetSocketAddress";

    private static final FieldAccess<String> INET_SOCKET_ADDRESS_HOST_NAME_FIELD =
        new FieldAccess(
            BuiltInSelfTest.REFLECTION, HOLDER_CLASS_NAME + ".hostname"
        );

    private static final FieldAccess<InetAddress> INET_SOCKET_ADDRESS_ADDR_FIELD =
        new FieldAccess(
            BuiltInSelfTest.REFLECTION, HOLDER_CLASS_NAME + ".addr"
        );

    private static final FieldAccess INET_SOCKET_ADDRESS_PORT_FIELD =
        new FieldAccess(
            BuiltInSelfTest.REFLECTION, HOLDER_CLASS_NAME + ".port"
        );

    /**
     * Reads through the holder object first when it exists, otherwise straight from the address.
     */
    private static String getHostname(InetSocketAddress endp) {
        if (INET_SOCKET_ADDRESS_HOLDER_FIELD.isSupported()) {
            return ((FieldAccess) INET_SOCKET_ADDRESS_HOST_NAME_FIELD).getString(
                INET_SOCKET_ADDRESS_HOLDER_FIELD.getObject(endp));
        }
        return INET_SOCKET_ADDRESS_HOST_NAME_FIELD.getString(endp);
    }

    /**
     * Same two-path read as getHostname, returning the stored InetAddress.
     */
    private static InetAddress getAddr(InetSocketAddress endp) {
        if (INET_SOCKET_ADDRESS_HOLDER_FIELD.isSupported()) {
            return (InetAddress) ((FieldAccess) INET_SOCKET_ADDRESS_ADDR_FIELD).getObject(
                    INET_SOCKET_ADDRESS_HOLDER_FIELD.getObject(endp));
        }
        return (InetAddress) INET_SOCKET_ADDRESS_ADDR_FIELD.getObject(endp);
    }

    /**
     * Same two-path read, returning the stored port number.
     */
    private static int getPort(InetSocketAddress endp) {
        if (INET_SOCKET_ADDRESS_HOLDER_FIELD.isSupported()) {
            return INET_SOCKET_ADDRESS_PORT_FIELD.getInt(
                    INET_SOCKET_ADDRESS_HOLDER_FIELD.getObject(endp));
        }
        return INET_SOCKET_ADDRESS_PORT_FIELD.getInt(endp);
    }

}
