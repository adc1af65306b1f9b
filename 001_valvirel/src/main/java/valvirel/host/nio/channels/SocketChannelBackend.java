/*
 * Wraps a host SocketChannel so guest-side callers can open, bind, connect, read, write and
 * configure it through struct and backend types instead of java.net objects. Before bind and
 * connect, the address is turned into an "address:port" string and checked by a security
 * interceptor, and a refusal surfaces as an ordinary BindException or ConnectException. Reads and
 * writes are serialized on two separate locks, so one reader and one writer can proceed at once,
 * while close synchronizes on the instance. Scatter and gather variants loop over the buffers
 * themselves instead of calling the channel's vectored methods, and option values are translated
 * between enum or struct form and SocketOption form.
 */
package valvirel.host.nio.channels;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Set;

import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.UncachedSecurityInterceptor;
import valvirel.core.utils.ThrowableUtils;
import valvirel.host.misc.SocketUtils;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.NetworkInterfaceBackend;
import valvirel.host.net.NetworkInterfaceStruct;
import valvirel.host.net.SocketBackend;
import valvirel.host.net.StandardSocketOptionsBackend;
import valvirel.host.net.StandardSocketOptionsEnum;
import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
public final class SocketChannelBackend {
	
	////// Non-accessible fields & constructors

	final SocketChannel channel;

    /**
     * Reads the private int field named fdVal from the channel's concrete class by reflection;
     * getDeclaredField looks only at that exact class, not its superclasses. When the field is
     * missing or cannot be read, the failure is reported through VMLog.__assert and -1 is
     * returned.
     */
    public int getRealFdVal()
    {
        int realFdval = -1;
        SocketChannel sc = channel;

        try
        {
            Field fdvalField = sc.getClass().getDeclaredField("fdVal");
            fdvalField.setAccessible(true);
            realFdval = fdvalField.getInt(channel);
        }
        catch(NoSuchFieldException nsfe)
        {
            VMLog.__assert(false, "Field fdVal doesn't exist in " + sc.getClass().getName());
        }
        catch(IllegalAccessException iae)
        {
            VMLog.__assert(false, "Signature changed for field 'fdVal' in " + sc.getClass().getName());
        }

        return realFdval;
    }

    private SocketUtils socketUtils = new SocketUtils();
    /**
     * Held around every channel write so that bytes from concurrent writers do not interleave; it
     * is separate from READ_LOCK so that a blocked read does not hold up writes.
     */
    private final Object WRITE_LOCK = new Object();
    private final Object READ_LOCK = new Object();

    /**
     * Each interceptor is built for one rule type and is queried with "address:port" strings, in
     * bind and connect respectively.
     */
    private final UncachedSecurityInterceptor bindSecurityInterceptor;
    private final UncachedSecurityInterceptor connectSecurityInterceptor;

	/**
	 * Package-private, so openSocketChannel is the public way to obtain an instance.
	 */
	SocketChannelBackend(java.nio.channels.SocketChannel channel) throws IOException {
        this.channel = channel;
        bindSecurityInterceptor = new UncachedSecurityInterceptor(RuleType.NETWORK_BIND);
        connectSecurityInterceptor = new UncachedSecurityInterceptor(RuleType.NETWORK_CONNECT);
    }

	////// Inaccessible methods

    public SocketBackend socket() {
        try {
            Socket sock = channel.socket();

            return new SocketBackend(sock);
        } catch (IOException ex){
            VMLog.__assert(false, ex);
            ThrowableUtils.rethrowAsUncheckedException(ex);
            return null;
        }
    }

    public SocketChannel getChannel() {
        return channel;
    }

    /**
     * Uses the system-wide default SelectorProvider, the same one SocketChannel.open uses.
     */
    public static SocketChannelBackend openSocketChannel() throws IOException {
		SocketChannel channel = SelectorProvider.provider().openSocketChannel();
		return new SocketChannelBackend(channel);
    }

    public boolean isConnected() {
        return channel.isConnected();
    }

    public boolean isConnectionPending() {
        return channel.isConnectionPending();
    }

    public boolean connect(InetAddressStruct remote, int port) throws IOException {
        InetSocketAddress remoteAddr = new InetSocketAddress(InetAddressBackend.fromStruct(remote), port);
        String address = remoteAddr.getAddress().getHostAddress()+":"+port;
        if(!connectSecurityInterceptor.isAllowed(address))
            throw new ConnectException("Connection refused");
        return channel.connect(remoteAddr);
    }

    public boolean finishConnect() throws IOException {
        return channel.finishConnect();
    }

    public int read(ByteBufferBackend dstBackend) throws IOException {
        return read(dstBackend.getByteBuffer());
    }

    /**
     * The current thread is flagged as receiving only for the length of the read, and the finally
     * clears the flag even when the read throws. The count is returned as SocketChannel.read gives
     * it, -1 at end of stream.
     */
    int read(ByteBuffer dst) throws IOException {
        int n = 0;
        Thread t = Thread.currentThread();
        try {
            socketUtils.setReceiving(t, true);
            synchronized(READ_LOCK) {
                n = channel.read(dst);
            }
        } finally {
            socketUtils.setReceiving(t, false);
        }

        return n;
    }

    /**
     * Fills dsts[offset..offset+length-1] in order, one channel read per buffer, and stops at the
     * first buffer that is not filled completely. Example: with buffers of 10 and 20 remaining
     * bytes, if the reads return 10 and then 5, n becomes 15 and any later buffers are left
     * untouched. End of stream returns -1 only when nothing has been read yet; after some bytes,
     * the remaining buffers are still tried and the total so far is returned.
     */
    public long read(Object[] dsts, int offset, int length) throws IOException {
        // The test compares offset with dsts.length minus length so that offset + length is never
        // computed while it could overflow int.
        if ((offset < 0) || (length < 0) || (offset > dsts.length - length))
            throw new IndexOutOfBoundsException();

        // The runtime array must be a ByteBuffer[]; any other array type fails this cast with
        // ClassCastException.
        ByteBuffer[] dsts0 = (ByteBuffer[]) dsts;

        long n = 0;

        // READ_LOCK is held over the whole loop so that no other reader can take bytes between
        // buffers; the inner read(ByteBuffer) enters the same monitor again, which Java monitors
        // allow.
        synchronized(READ_LOCK) {
            ensureOpen();
            int totalBufferToRead = offset + length;
            for (int i = offset; i < totalBufferToRead; i++) {
                ByteBuffer buf = dsts0[i];
                // Despite its name, pos holds the buffer's remaining space before the read and is
                // used to detect a partial fill.
                int pos = buf.remaining();
                int nb = read(buf);
                if (nb < 0) {
                    if (n == 0)
                        return nb;
                    continue;
                }
                n += nb;
                if (nb != pos)
                    break;
            }

            return n;
        }
    }

    public int write(ByteBufferBackend srcBackend) throws IOException {
        return write(srcBackend.getByteBuffer());
    }

    int write(ByteBuffer src) throws IOException {
        synchronized(WRITE_LOCK) {
            return channel.write(src);
        }
    }

    /**
     * Writes srcs[offset..offset+length-1] in order and stops at the first buffer whose remaining
     * bytes were not all written. Example: with two buffers of 8 remaining bytes, if the writes
     * return 8 and then 3, the method returns 11. Unlike the scatter read, this loop has no
     * end-of-stream case.
     */
    public long write(Object[] srcs, int offset, int length) throws IOException {
        if ((offset < 0) || (length < 0) || (offset > srcs.length - length))
            throw new IndexOutOfBoundsException();

        ByteBuffer[] srcs0 = (ByteBuffer[]) srcs;

        synchronized(WRITE_LOCK) {
            ensureOpen();

            long n = 0;
            int totalBufferToWrite = offset + length;
            for (int i = offset; i < totalBufferToWrite; i++) {
                ByteBuffer buf = srcs0[i];
                int pos = buf.remaining();
                int nb = write(buf);
                n += nb;
                if (nb != pos)
                    break;
            }

            return n;
        }
    }

    /**
     * Used only by the array read and write, which therefore fail fast: ClosedChannelException
     * when the channel is closed, or the unchecked NotYetConnectedException when it is not
     * connected, before any I/O.
     */
    private void ensureOpen() throws ClosedChannelException {
        if (!isOpen())
            throw new ClosedChannelException();
        if (!isConnected())
            throw new NotYetConnectedException();
    }

    /**
     * Locks the instance rather than READ_LOCK or WRITE_LOCK, so close can run while a read or
     * write is blocked inside the channel.
     */
    public synchronized void close() throws IOException {
        channel.close();
    }

    /**
     * begin and end bracket an interruptible I/O operation as AbstractInterruptibleChannel defines
     * it; end throws AsynchronousCloseException when the channel was closed during that operation.
     */
    public void begin() {
        PrivilegedAccessor.begin(channel);
    }

    public void end(boolean completed) throws AsynchronousCloseException{
        PrivilegedAccessor.end(channel, completed);
    }

    public void configureBlocking(boolean block) throws IOException {
        PrivilegedAccessor.configureBlocking(channel, block);
    }

    public boolean isOpen()
    {
        return channel.isOpen();
    }

    /**
     * Host options that StandardSocketOptionsBackend cannot map to an enum value are dropped, so
     * the array can be shorter than the channel's own set.
     */
    public StandardSocketOptionsEnum[] supportedOptions() {
        Set<SocketOption<?>> set = channel.supportedOptions();

        ArrayList<StandardSocketOptionsEnum> enums = new ArrayList<>();

        for(SocketOption<?> option : set) {
            try {
                enums.add(StandardSocketOptionsBackend.toEnum(option));
            } catch (java.lang.UnsupportedOperationException e){
                // Fail to convert to enum — ignore this option.
            }
        }

        return enums.toArray(new StandardSocketOptionsEnum[enums.size()]);
    }

    public Object getOption(StandardSocketOptionsEnum e) throws IOException {
        SocketOption<?> opt = StandardSocketOptionsBackend.fromEnum(e);
        Object val = channel.getOption(opt);
        return StandardSocketOptionsBackend.toValueStruct(opt, val);
    }

    /**
     * Integer and Boolean values are passed through unchanged. InetAddress and NetworkInterface
     * values arrive as structs and are converted first, and a value of the wrong class fails its
     * cast with ClassCastException. Any other option type throws UnsupportedOperationException
     * without touching the channel.
     */
    public void setOption(StandardSocketOptionsEnum e, Object val) throws IOException {
        SocketOption<?> opt = StandardSocketOptionsBackend.fromEnum(e);

        if(opt.type() == Integer.class || opt.type() == Boolean.class){
            channel.setOption((SocketOption<Object>)opt, val);
        } else if(opt.type() == InetAddress.class){
            InetAddressStruct valS = (InetAddressStruct)val;
            channel.setOption((SocketOption<InetAddress>)opt, InetAddressBackend.fromStruct(valS));
        } else if(opt.type() == NetworkInterface.class){
            NetworkInterfaceStruct valS = (NetworkInterfaceStruct)val;
            channel.setOption((SocketOption<NetworkInterface>)opt, NetworkInterfaceBackend.fromStruct(valS));
        } else
            throw new UnsupportedOperationException("unsupported value type");
    }

    /**
     * The channel reports null while unbound, and that null is passed on to
     * InetAddressBackend.getLocalHost rather than handled here.
     */
    public InetAddressStruct getLocalAddress() throws IOException{
        InetSocketAddress isa = (InetSocketAddress)channel.getLocalAddress();
        return InetAddressBackend.getLocalHost(isa == null ? null : isa.getAddress());
    }

    /**
     * Returns -1 when the channel is unbound or when the lookup throws, for example after close.
     */
    public int getLocalPort() {
        try {
            InetSocketAddress isa = (InetSocketAddress)channel.getLocalAddress();
            return isa == null ? -1 : isa.getPort();
        } catch (IOException ex) {
            return -1;
        }
    }

    /**
     * The channel reports null while unconnected, and that null is passed on to
     * InetAddressBackend.getLocalHost.
     */
    public InetAddressStruct getRemoteAddress() throws IOException{
        InetSocketAddress isa = (InetSocketAddress)channel.getRemoteAddress();
        return InetAddressBackend.getLocalHost(isa == null ? null : isa.getAddress());
    }

    /**
     * Returns -1 when the channel is not connected or when the lookup throws.
     */
    public int getRemotePort() {
        try {
            InetSocketAddress isa = (InetSocketAddress)channel.getRemoteAddress();
            return isa == null ? -1 : isa.getPort();
        } catch (IOException ex) {
            return -1;
        }
    }

    public void bind(InetAddressStruct local, int port) throws IOException {
        InetAddress localAddr = local != null ? InetAddressBackend.fromStruct(local) :  null;
        if(localAddr != null) {
            String address = localAddr.getHostAddress() + ":" + port;
            if (!bindSecurityInterceptor.isAllowed(address))
                throw new BindException("Address already in use");
            channel.bind(new InetSocketAddress(localAddr, port));
        } else {
            channel.bind(null);
        }
    }

    public void shutdownInput() throws IOException {
        channel.shutdownInput();
    }

    public void shutdownOutput() throws IOException {
        channel.shutdownOutput();
    }

    /**
     * Static forwarders behind begin, end and configureBlocking; each one passes its arguments
     * straight to the channel.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor{

        private static void begin(java.nio.channels.SocketChannel channel) {
            channel.begin();
        }

        private static void end(java.nio.channels.SocketChannel channel, boolean completed) throws AsynchronousCloseException {
            channel.end(completed);
        }

        private static void configureBlocking(java.nio.channels.SocketChannel channel, boolean block) throws IOException {
            channel.configureBlocking(block);
        }
    }
}
