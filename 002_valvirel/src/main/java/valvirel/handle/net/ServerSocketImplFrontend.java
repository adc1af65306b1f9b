/*
 * Serves as the SocketImpl behind a ServerSocket, keeping the bind address, port and options
 * locally until listen attaches a ServerSocketBackend, then forwarding work to that backend. bind
 * only records the address and port. listen obtains or binds the backend, replays options buffered
 * by setOption, and copies back the address and port the backend actually chose. accept gives each
 * incoming connection to a SocketImplFrontend by attaching the backend returned from the listening
 * backend. Client-side calls such as connect, streams and shutdown only report an assertion
 * through VMLog.
 */
package valvirel.handle.net;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.net.ssl.SSLServerSocket;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.host.jaf.tcptossl.TCPtoSSLBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.ServerSocketBackend;
import valvirel.host.net.ServerSocketBackendFactory;

@Inaccessible
public class ServerSocketImplFrontend extends SocketImpl {

    /**
     * Default SO_RCVBUF answer from getOption when nothing else holds a value; the sum evaluates
     * to 43690.
     */
    private static final int DEFAULT_SOCKET_RECEIVE_BUFFER_SIZE = 32768 + 10922;

    /**
     * Shared by all instances and replaceable through setTCPToSSLBackend; getServerSocketBackend
     * routes listeners that are not SSL server sockets through it.
     */
    private static TCPtoSSLBackend tcpToSSLBackend;

    /**
     * Last fallback for getOption, after the backend and the per-instance options table.
     */
    private static Hashtable<Integer, Object> defaultOptions;

    /**
     * Read from a system property in __post_init_class; when true, accept gives each accepted
     * socket a real file descriptor.
     */
    static boolean exposeSocketFD;

    @Inaccessible
    private ServerSocketBackend attachedBackend;

    private boolean stream;

    private InetAddress localAddress;

    private int localPort = -1;

    private boolean closed;

    /**
     * Holds options set before listen; it is created lazily under a lock and reset to null once
     * listen has copied its entries to the backend.
     */
    private volatile Hashtable<Integer, Object> options;

    private boolean nioSocket;
    
    /**
     * Fixed in the constructor; chooses between the TCP-to-SSL backend and the direct backend
     * factory in getServerSocketBackend.
     */
    private boolean isPrimeSSLServerSocket;

    @KeepClassMember
    private static void __post_init_class() {
        // The null checks keep a repeated call from replacing the defaults, or a backend injected
        // earlier through setTCPToSSLBackend.
        if (null == defaultOptions) {
            defaultOptions = new Hashtable<Integer, Object>();
            defaultOptions.put(SO_TIMEOUT, new Integer(0));
            defaultOptions.put(SO_REUSEADDR, Boolean.FALSE);
            defaultOptions.put(SO_RCVBUF, new Integer(DEFAULT_SOCKET_RECEIVE_BUFFER_SIZE));
        }

        exposeSocketFD = Boolean.getBoolean("com.obnonex.exposeSocketFD");
        if (tcpToSSLBackend == null) {
            setTCPToSSLBackend(new TCPtoSSLBackend());
        }
    }

    static void setTCPToSSLBackend(TCPtoSSLBackend backend) {
        tcpToSSLBackend = backend;
    }

    InetAddress getCachedLocalAddress() {
        if (getLocalAddress() == null) {
            try {
                setLocalAddress(InetAddress.getByAddress("0.0.0.0", new byte[4]));
            } catch (UnknownHostException e) {
                VMLog.__assert(false, "shouldn't happen");
            }
        }
        return getLocalAddress();
    }

    public ServerSocketImplFrontend(ServerSocket serverSocket) {
        isPrimeSSLServerSocket = serverSocket instanceof SSLServerSocket;
    }
    
    @Override
    public void setOption(int option, Object value) throws SocketException {
        // Before listen the value is buffered in options; after a backend is attached it goes
        // straight to the backend. A closed socket rejects every option.
        if (!closed) {
            if (attachedBackend != null) {
                attachedBackend.setOption(option, value);
            } else {
                // Double-checked creation: the volatile field plus the lock ensure that concurrent
                // first calls share a single table.
                if (options == null) {
                    synchronized (this) {
                        if (options == null) {
                            options = new Hashtable<Integer, Object>();
                        }
                    }
                }
                options.put(option, value);
            }
        } else {
            throw new SocketException("Socket closed");
        }
    }

    @Override
    public Object getOption(int option) throws SocketException {
        if (!closed) {
            // The bind address is answered locally, never by the backend.
            if (option == SO_BINDADDR) {
                return getCachedLocalAddress();
            }
            if (attachedBackend != null) {
                return attachedBackend.getOption(option);
            }
            // Lookup order is backend, then buffered value, then default. For example, SO_TIMEOUT
            // with nothing set and no backend returns 0 from defaultOptions.
            if (options != null) {
                Object value = options.get(option);
                if (value != null) {
                    return value;
                }
            }
            return defaultOptions.get(option);
        } else {
            throw new SocketException("Socket closed");
        }
    }

    @Override
    public void create(boolean stream) throws IOException {
        // Only stream sockets are handled; a datagram request reports an assertion, yet the flag
        // is still stored.
        if (!stream) {
            VMLog.__assert(false, "not implemented yet");
        }
        this.stream = stream;
    }

    @Override
    public void connect(String host, int port) throws IOException {
        VMLog.__assert(false, "should not be called");
    }

    @Override
    public void connect(InetAddress address, int port) throws IOException {
        VMLog.__assert(false, "should not be called");
    }

    @Override
    public void connect(SocketAddress remoteAddr, int timeout) throws IOException {
        VMLog.__assert(false, "should not be called");
    }

    @Override
    public void bind(InetAddress host, int port) throws IOException {
        // Binding is deferred: listen reads these values when it creates or binds the backend. A
        // requested port of 0 stays 0 here until listen refreshes it from the backend.
        setLocalAddress(host);
        setLocalPort(port);
    }

    @Override
    public void listen(int backlog) throws IOException {

        // There are three paths. An NIO socket binds its already attached backend. On runtimes
        // older than Java 7 with a backend attached, Java 6 and lower bind that backend. Every
        // other case gets a new backend from getServerSocketBackend.
        if (!nioSocket) {
            if (! BootInfo.getJRE().isJava7Plus() && attachedBackend != null) {
                if(BootInfo.getJRE().isJava6Minus()) {
                    VMLog.__assert(!attachedBackend.isBound(), "Bind was invoked on a bounded serverSocket");
                    attachedBackend.bind(InetAddressHandle.toStruct(getLocalAddress()), getLocalPort(), backlog);
                    if(isPrimeSSLServerSocket)
                    BuiltInSelfTest.CRYPTO.failIfEnabled("not done yet");
                }
            } else {
                attachedBackend = getServerSocketBackend(InetAddressHandle.toStruct(getLocalAddress()), backlog);
            }
        } else {
            attachedBackend.bind(InetAddressHandle.toStruct(getLocalAddress()), localPort, backlog);
        }

        // Options buffered before listen are replayed onto the backend and the buffer is dropped,
        // so setOption afterwards goes directly to the backend.
        if (options != null) {
            for (Integer key : options.keySet()) {
                Object value = options.get(key);
                attachedBackend.setOption(key, value);
            }
            options = null;
        }

        closed = false;

        // Refresh local address. Local port can change when binding
        setLocalAddress(InetAddressHandle.fromStruct(attachedBackend.getInetAddress()));
        setLocalPort(attachedBackend.getLocalPort());
    }

    ServerSocketBackend getServerSocketBackend(InetAddressStruct address, int backlog)
            throws IOException {
    	// The port comes from the localPort field set by bind, not from a parameter. SSL server
    	// sockets skip the TCP-to-SSL backend and go straight to the factory.
    	if(!isPrimeSSLServerSocket) {
    		return tcpToSSLBackend.getServerSocketBackend(address, localPort, backlog);
    	}else {
    		return createServerSocketBackend(address, localPort, backlog);
    	}
    	        }
    ServerSocketBackend createServerSocketBackend(InetAddressStruct address, int port, int backlog)
    		throws IOException {
    	return ServerSocketBackendFactory.createServerSocketBackend(address, port, backlog, false);
	}

    @Override
    public void accept(SocketImpl socket) throws IOException {
        // Only a SocketImplFrontend can receive a connection; any other impl reports an assertion
        // and returns without accepting.
        if (!(socket instanceof SocketImplFrontend)) {
            VMLog.__assert(false, "should not happen");
            return;
        }

        SocketImplFrontend socketImpl = (SocketImplFrontend) socket;
        // The listening backend produces the connected backend, which is attached to the client
        // impl before that impl is marked open.
        socketImpl.setAttachedBackend(attachedBackend.accept(socketImpl));
        socketImpl.setClosed(false);
        if (exposeSocketFD) {
            // Create a matching file-descriptor for the newly connected socket
            socketImpl.setRealFD();
        }

        // Need to refresh the local and remote addresses as
        // it is possible that they have changed.
        socketImpl.setRefreshLocalInfo(true);
        socketImpl.setRefreshRemoteInfo(true);
    }

    @Override
    synchronized public OutputStream getOutputStream() throws IOException {
        VMLog.__assert(false, "should not be called");
        return null;
    }

    @Override
    synchronized public InputStream getInputStream() throws IOException {
        VMLog.__assert(false, "should not be called");
        return null;
    }

    @Override
    public int available() throws IOException {
        VMLog.__assert(false, "should not be called");
        return 0;
    }

    @Override
    public void sendUrgentData(int value) throws IOException {
        VMLog.__assert(false, "should not be called");
    }

    @Override
    synchronized public void close() throws IOException {
        // The flag is set before the backend is closed, so option calls fail afterwards even if
        // the backend close throws; the backend reference itself is kept.
        closed = true;
        if (attachedBackend != null) {
            attachedBackend.close();
        }
    }

    @Override
    public void shutdownOutput() throws IOException {
        VMLog.__assert(false, "should not be called");
    }

    @Override
    public void shutdownInput() throws IOException {
        VMLog.__assert(false, "should not be called");
    }

    @Override
    public InetAddress getInetAddress() {
        // After listen this reports the backend's actual address; before listen it is whatever
        // bind recorded.
        if (attachedBackend != null) {
            return InetAddressHandle.fromStruct(attachedBackend.getInetAddress());
        } else {
            return localAddress;
        }
    }

    @Override
    public int getPort() {
        // A listener has no remote peer, so the remote port is always reported as 0.
        return (0);
    }

    @Override
    public int getLocalPort() {
        // Holds -1 until bind or listen sets it.
        return localPort;
    }

    @Override
    public boolean supportsUrgentData() {
        VMLog.__assert(false, "should not be called");
        return (false);
    }

    // GETTERS AND SETTERS

    public ServerSocketBackend getAttachedBackend() {
        return attachedBackend;
    }

    public void setAttachedBackend(ServerSocketBackend attachedBackend) {
        this.attachedBackend = attachedBackend;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isNioSocket() {
        return nioSocket;
    }

    public void setNioSocket(boolean nioSocket) {
        this.nioSocket = nioSocket;
    }

    public InetAddress getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(InetAddress localAddress) {
        this.localAddress = localAddress;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }
}
