/*
 * Wraps one java.net.Socket and forwards bind, connect, option, stream, shutdown and address calls
 * to it. Bind and connect targets are first checked as "host:port" keys against network bind and
 * connect rules, and a denial is thrown as the same exception type a real network failure would
 * raise. The constructor may replace the socket's internal implementation object before anything
 * else touches it. read, available and write use streams that initInputStream and initOutputStream
 * must cache first. The address getters that take an array can return an existing struct from it
 * instead of building a new one.
 */
package valvirel.host.net;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.nio.channels.Selector;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.UncachedSecurityInterceptor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ReflectionUtils;

import sun.net.PortConfig;

@Inaccessible
public class SocketBackend {

    /**
     * Evaluated once at class load, so the implementation swap in the constructor is decided by
     * the host JRE and not by the individual socket.
     */
    private static final boolean IS_JAVA13PLUS = JREInfo.getHostInfo().isJava13Plus();

    /**
     * Reflective handle to Socket's private impl field, used to read and replace a socket's
     * implementation object.
     */
    private final static FieldAccess IMPL =
            new FieldAccess(BuiltInSelfTest.NET, "java/net/Socket.impl");
    /**
     * Reflective handle to PlainSocketImpl's one-boolean constructor, used only by the Java 13+
     * branch of the constructor.
     */
    private final static ConstructorAccess PLAIN_SOCKET_IMPL =
            new ConstructorAccess(BuiltInSelfTest.NET, "java/net/PlainSocketImpl.<init>(Z)V");

    private final Socket socket;
    /**
     * Null until initInputStream runs, and read and available dereference it without a check.
     */
    private InputStream socketInput;
    /**
     * Null until initOutputStream runs, and write dereferences it without a check.
     */
    private OutputStream socketOutput;
    private Selector selector;

    /**
     * Each interceptor is created per backend, so every wrapped socket has its own pair.
     */
    private final UncachedSecurityInterceptor bindSecurityInterceptor;
    private final UncachedSecurityInterceptor connectSecurityInterceptor;

    public SocketBackend(Socket socket) throws IOException {
        this.socket = socket;

        // The impl is read before any bind or connect, so the swap below happens while the socket
        // is still unused.
        Object impl = IMPL.getObject(socket);
        if (IS_JAVA13PLUS) {
            // On Java 13 and later, a socket whose impl is sun.nio.ch.DummySocketImpl gets a
            // PlainSocketImpl(false) written into its impl field, and any other impl is left
            // untouched.
            if (impl != null && impl.getClass().getName().equals("sun.nio.ch.DummySocketImpl")) {
                Object plainImpl = PLAIN_SOCKET_IMPL.newInstance(false);
                IMPL.setObject(socket, plainImpl);
            }
        }

        this.bindSecurityInterceptor = new UncachedSecurityInterceptor(RuleType.NETWORK_BIND);
        this.connectSecurityInterceptor = new UncachedSecurityInterceptor(RuleType.NETWORK_CONNECT);
    }

    /**
     * The argument is passed on but never read, so the result always wraps a new unconnected
     * Socket.
     */
    public static SocketBackend attachToPrime(Object socket) throws IOException {
        return attachToPrime(socket, new Socket());
    }

    /**
     * Only primeSocket is used, and it must be a java.net.Socket or the cast throws
     * ClassCastException.
     */
    private static SocketBackend attachToPrime(Object socket, Object primeSocket) throws IOException {
        return new SocketBackend((Socket) primeSocket);
    }

    /**************/
    /* Interface */
    /************/

    public Socket getSocket() {
        return socket;
    }

    public void bind(InetAddressStruct addrStruct, int localPort) throws IOException {
        InetAddress addr = null;
        // A null struct or address is replaced by the wildcard address, so the rule check still
        // applies.
        if (addrStruct != null) {
            addr = InetAddressBackend.fromStruct(addrStruct);
        }
        if (addr == null) {
            addr = new InetSocketAddress(localPort).getAddress();
        }

        if (addr != null) {
            String keyBind = addr.getHostAddress() + ":" + localPort;
            if (!bindSecurityInterceptor.isAllowed(keyBind)) {
                throw new BindException("Address already in use");
            }
        }

        socket.bind(new InetSocketAddress(addr, localPort));
    }

    public void connect(InetAddressStruct addrStruct,
                        String hostStr, int port, int timeout) throws IOException {
        // A resolved struct takes priority, and hostStr is only consulted when the struct yields
        // no address.
        InetAddress addr = InetAddressBackend.fromStruct(addrStruct);
        if (addr != null) {
            String keyConnect = addr.getHostAddress() + ":" + port;
            if (!connectSecurityInterceptor.isAllowed(keyConnect)) {
                throw new ConnectException("Connection refused");
            }
        } else if (hostStr != null) {
            InetSocketAddress target = new InetSocketAddress(hostStr, port);
            // An unresolved name skips the rule check, and Socket.connect then throws
            // UnknownHostException for it.
            if (!target.isUnresolved()) {
                String keyConnect = target.getAddress().getHostAddress() + ":" + port;
                if (!connectSecurityInterceptor.isAllowed(keyConnect)) {
                    throw new ConnectException("Connection refused");
                }
            }
            socket.connect(target, timeout);
            return;
        }

        socket.connect(new InetSocketAddress(addr, port), timeout);
    }

    public void create(boolean isServer) throws SocketException {
        // Socket.createImpl is package-private, so the call goes through the nested accessor
        // class.
        SocketBackend.PrivilegedAccessor.createImpl(socket, isServer);
    }

    /**
     * Values are boxed Boolean or Integer according to the option, and a wrong type throws
     * ClassCastException. The four multicast and broadcast ids and any unknown id only trigger a
     * logged assertion and change nothing.
     */
    public void setOption(int optId, Object optVal) throws SocketException {
        switch (optId) {
            case 1: // TCP_NODELAY
                socket.setTcpNoDelay(((Boolean) optVal).booleanValue());
                break;
            case 8: // SO_KEEPALIVE
                socket.setKeepAlive(((Boolean) optVal).booleanValue());
                break;
            case 128: // SO_LINGER
                // Any Boolean, even true, turns lingering off, while an Integer turns it on with
                // that many seconds. For example, 5 becomes setSoLinger(true, 5).
                if (optVal instanceof Boolean) {
                    socket.setSoLinger(false, 0);
                } else {
                    socket.setSoLinger(true, ((Integer) optVal).intValue());
                }
                break;
            case 16: // IP_MULTICAST_IF
                VMLog.__assert(false, "not supported here");
                break;
            case 31: // IP_MULTICAST_IF2
                VMLog.__assert(false, "not supported here");
                break;
            case 18: // IP_MULTICAST_LOOP
                VMLog.__assert(false, "not supported here");
                break;
            case 32: // SO_BROADCAST
                VMLog.__assert(false, "not supported here");
                break;
            case 4097: // SO_SNDBUF
                socket.setSendBufferSize(((Integer) optVal).intValue());
                break;
            case 4098: // SO_RCVBUF
                socket.setReceiveBufferSize(((Integer) optVal).intValue());
                break;
            case 4099: // SO_OOBINLINE
                socket.setOOBInline(((Boolean) optVal).booleanValue());
                break;
            case 4: // SO_REUSEADDR
                socket.setReuseAddress(((Boolean) optVal).booleanValue());
                break;
            case 4102: // SO_TIMEOUT
                socket.setSoTimeout(((Integer) optVal).intValue());
                break;
            case 3: // IP_TOS
                socket.setTrafficClass(((Integer) optVal).intValue());
                break;
            default:
                VMLog.__assert(false, "unknown type");
        }
    }

    /**
     * Returns Boolean or Integer values that mirror what setOption accepts. Unsupported and
     * unknown ids return null after a logged assertion.
     */
    public Object getOption(int optId) throws SocketException {
        try {
            switch (optId) {
                case 1: // TCP_NODELAY
                    return socket.getTcpNoDelay();
                case 8: // SO_KEEPALIVE
                    return socket.getKeepAlive();
                case 128: // SO_LINGER, returns -1 or value as Integer
                    // Socket.getSoLinger gives -1 when lingering is off, so callers see -1 or the
                    // timeout in seconds.
                    return new Integer(socket.getSoLinger());
                case 16: // IP_MULTICAST_IF
                    VMLog.__assert(false, "not supported here");
                    return null;
                case 31: // IP_MULTICAST_IF2
                    VMLog.__assert(false, "not supported here");
                    return null;
                case 18: // IP_MULTICAST_LOOP
                    VMLog.__assert(false, "not supported here");
                    return null;
                case 32: // SO_BROADCAST
                    VMLog.__assert(false, "not supported here");
                    return null;
                case 4097: // SO_SNDBUF
                    return new Integer(socket.getSendBufferSize());
                case 4098: // SO_RCVBUF
                    return new Integer(socket.getReceiveBufferSize());
                case 4: // SO_REUSEADDR
                    return socket.getReuseAddress();
                case 4102: // SO_TIMEOUT
                    return new Integer(socket.getSoTimeout());
                case 3: // IP_TOS
                    return new Integer(socket.getTrafficClass());
                case 4099: // SO_OOBINLINE
                    return socket.getOOBInline();
                default:
                    VMLog.__assert(false, "unknown type " + optId);
                    return null;
            }
        } catch (IOException ioe) {
            throw new SocketException(ioe.toString());
        }
    }

    /**
     * Idempotent, so repeated calls keep the first stream. This must run before read or available.
     */
    public void initInputStream() throws IOException {
        if (socketInput == null) {
            socketInput = socket.getInputStream();
        }
    }

    /**
     * Idempotent in the same way, and it must run before write.
     */
    public void initOutputStream() throws IOException {
        if (socketOutput == null) {
            socketOutput = socket.getOutputStream();
        }
    }

    /**
     * Synchronized so that concurrent closes do not interleave closing the socket and the
     * selector.
     */
    public synchronized void close() throws IOException {
        socket.close();
        if (selector != null) {
            selector.close();
        }
    }

    public void sendUrgentData(int data) throws IOException {
        socket.sendUrgentData(data);
    }

    public void write(byte[] data, int offset, int len) throws IOException {
        socketOutput.write(data, offset, len);
    }

    public int read(byte[] data, int offset, int count) throws IOException {
        // Follows InputStream.read, returning -1 at end of stream and otherwise the number of
        // bytes stored at data[offset..].
        return socketInput.read(data, offset, count);
    }

    public int available() throws IOException {
        return socketInput.available();
    }

    public void shutdownOutput() throws IOException {
        if (socket != null) {
            socket.shutdownOutput();
        }
    }

    public void shutdownInput() throws IOException {
        if (socket != null) {
            socket.shutdownInput();
        }
    }

    public int getPort() {
        return socket.getPort();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public InetAddressStruct getLocalAddress() {
        // The local address is converted through getLocalHost and not through toStruct, which
        // getInetAddress uses for the remote address.
        return InetAddressBackend.getLocalHost(socket.getLocalAddress());
    }

    public InetAddressStruct getInetAddress() {
        return InetAddressBackend.toStruct(socket.getInetAddress());
    }

    // reuses a cached struct for the address if there is one, else builds a new one
    public InetAddressStruct getLocalAddress(InetAddressStruct[] strings, char head) {
        // Looks in the cache first and builds a new struct only on a miss.
        InetAddress addr = socket.getLocalAddress();
        if (addr != null) {
            InetAddressStruct str = lookupCache(addr, strings, head);
            if (str != null) {
                return str;
            }

            str = InetAddressBackend.getLocalHost(addr);
            // Records the address on the new struct, because getHost is the value lookupCache
            // compares against.
            str.setHost(addr);
            return str;
        }

        return null;
    }

    // walks the slots below head (wrapping around the char range), the slot index being the top bits
    private InetAddressStruct lookupCache
            (InetAddress addr, InetAddressStruct[] strings, char head) {

        // With 13 bits per step, the 16-bit char range splits into 8 slots of 8192 values each.
        final int LENGTH_POWER = 13;
        final int LENGTH = 1 << LENGTH_POWER;

        // The loop checks at most 7 slots and never head's own. For example, head 0x6000 visits cc
        // 0x4000, 0x2000, 0x0000, 0xE000, 0xC000, 0xA000 and 0x8000, which are slots 2, 1, 0, 7,
        // 6, 5 and 4, and slot 3 is skipped.
        for (char cc = (char) (head - LENGTH); cc != head; cc -= LENGTH) {
            int uid = cc >> LENGTH_POWER;
            // strings needs at least 8 entries, and every visited entry must be non-null or
            // getHost throws NullPointerException.
            InetAddressStruct str = strings[uid];

            if (addr.equals(str.getHost())) {
                return str;
            }
        }

        return null;
    }

    public InetAddressStruct getInetAddress(InetAddressStruct[] strings, char head) {
        // Socket.getInetAddress is null for an unconnected socket, so this returns null and skips
        // the cache.
        InetAddress addr = socket.getInetAddress();
        if (addr != null) {
            InetAddressStruct str = lookupCache(addr, strings, head);
            if (str != null) {
                return str;
            }

            str = InetAddressBackend.toStruct(addr);
            str.setHost(addr);
            return str;
        }

        return null;
    }

    public void closeInput() throws IOException {
        if (socketInput != null) {
            // Closing a socket's input stream also closes the socket itself.
            socketInput.close();
        }
    }

    public static int portConfigGetLower() {
        // Lower bound of the host's ephemeral port range as reported by sun.net.PortConfig.
        return PortConfig.getLower();
    }

    public static int portConfigGetUpper() {
        return PortConfig.getUpper();
    }

    /**
     * Follows Socket.impl, then SocketImpl.fd, then FileDescriptor.fd through reflection and
     * returns that int. A field missing on the host JRE surfaces as NoSuchFieldException.
     */
    public int getRealFD() throws NoSuchFieldException, IllegalAccessException {
        SocketImpl impl = (SocketImpl) ReflectionUtils.getDeclaredFieldUnsafe(Socket.class, "impl")
                .get(socket);
        FileDescriptor fd = (FileDescriptor) ReflectionUtils.getDeclaredFieldUnsafe(SocketImpl.class, "fd")
                .get(impl);
        return (int) ReflectionUtils.getDeclaredFieldUnsafe(FileDescriptor.class, "fd")
                .get(fd);
    }

    // Socket.createImpl is package-private...
    @Inaccessible
    private final static class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        private static void createImpl(Socket socket, boolean server) throws SocketException {
            // The server flag is passed through unchanged, since create's isServer arrives here as
            // server.
            socket.createImpl(server);
        }
    }
}
