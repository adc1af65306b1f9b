package valvirel.handle.net;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.util.Hashtable;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.FieldAccess;
import valvirel.host.net.SocketBackend;

/**
 * Client socket implementation that hands every operation to an attached {@link SocketBackend}.
 * The backend is made on create, or given by an accepting server socket or an NIO channel.
 */
@Inaccessible
public class SocketImplFrontend extends SocketImpl {

    private static final FieldAccess FD_FIELD = new FieldAccess(BuiltInSelfTest.NET, "java/io/FileDescriptor.fd");

    @Inaccessible
    private SocketBackend attachedBackend;

    private final Object proxy;

    private boolean stream;

    private boolean nioSocket;

    private boolean closed;

    private boolean bound;

    private InetAddress localAddress;

    private int localPort = -1;

    private InetAddress remoteAddress;

    private int remotePort;

    private boolean refreshLocalInfo;

    private boolean refreshRemoteInfo;

    /** Options set before a backend is attached; replayed onto it when it is. */
    private Hashtable<Integer, Object> options;

    public SocketImplFrontend() {
        this(null);
    }

    public SocketImplFrontend(Object proxy) {
        this.proxy = proxy;
    }

    @Override
    public synchronized void setOption(int option, Object value) throws SocketException {
        if (closed) {
            throw new SocketException("Socket closed");
        }
        if (attachedBackend != null) {
            attachedBackend.setOption(option, value);
        } else {
            if (options == null) {
                options = new Hashtable<Integer, Object>();
            }
            options.put(option, value);
        }
    }

    @Override
    public synchronized Object getOption(int option) throws SocketException {
        if (closed) {
            throw new SocketException("Socket closed");
        }
        if (option == SO_BINDADDR) {
            return getLocalAddress();
        }
        if (attachedBackend != null) {
            return attachedBackend.getOption(option);
        }
        return options != null ? options.get(option) : null;
    }

    @Override
    public void create(boolean stream) throws IOException {
        if (!stream) {
            VMLog.__assert(false, "not implemented yet");
        }
        this.stream = stream;
        if (attachedBackend == null) {
            setAttachedBackend(SocketBackend.attachToPrime(this));
        }
        closed = false;
    }

    @Override
    public void connect(String host, int port) throws IOException {
        attachedBackend.connect(null, host, port, 0);
        connected();
    }

    @Override
    public void connect(InetAddress address, int port) throws IOException {
        attachedBackend.connect(InetAddressHandle.toStruct(address), null, port, 0);
        connected();
    }

    @Override
    public void connect(SocketAddress remoteAddr, int timeout) throws IOException {
        InetSocketAddress target = (InetSocketAddress) remoteAddr;
        if (target.isUnresolved()) {
            attachedBackend.connect(null, target.getHostName(), target.getPort(), timeout);
        } else {
            attachedBackend.connect(InetAddressHandle.toStruct(target.getAddress()), null, target.getPort(), timeout);
        }
        connected();
    }

    private void connected() {
        bound = true;
        refreshLocalInfo = true;
        refreshRemoteInfo = true;
    }

    @Override
    public void bind(InetAddress host, int port) throws IOException {
        attachedBackend.bind(InetAddressHandle.toStruct(host), port);
        bound = true;
        refreshLocalInfo = true;
    }

    @Override
    public void listen(int backlog) throws IOException {
        VMLog.__assert(false, "should not be called");
    }

    @Override
    public void accept(SocketImpl s) throws IOException {
        VMLog.__assert(false, "should not be called");
    }

    @Override
    public InputStream getInputStream() throws IOException {
        attachedBackend.initInputStream();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) == 1 ? (b[0] & 0xff) : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return attachedBackend.read(b, off, len);
            }

            @Override
            public int available() throws IOException {
                return attachedBackend.available();
            }

            @Override
            public void close() throws IOException {
                SocketImplFrontend.this.close();
            }
        };
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        attachedBackend.initOutputStream();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                attachedBackend.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                SocketImplFrontend.this.close();
            }
        };
    }

    @Override
    public int available() throws IOException {
        return attachedBackend.available();
    }

    @Override
    public synchronized void close() throws IOException {
        // The flag is set before the backend closes, so option calls fail even if that throws.
        closed = true;
        if (attachedBackend != null) {
            attachedBackend.close();
        }
    }

    @Override
    public void sendUrgentData(int data) throws IOException {
        attachedBackend.sendUrgentData(data);
    }

    @Override
    public void shutdownInput() throws IOException {
        attachedBackend.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        attachedBackend.shutdownOutput();
    }

    @Override
    public boolean supportsUrgentData() {
        return true;
    }

    @Override
    public InetAddress getInetAddress() {
        return getRemoteAddress();
    }

    @Override
    public int getPort() {
        return getRemotePort();
    }

    /**
     * Gives the impl a file descriptor that carries the OS descriptor number of the backend's
     * socket.
     */
    public void setRealFD() throws IOException {
        FileDescriptor descriptor = new FileDescriptor();
        try {
            FD_FIELD.setInt(descriptor, attachedBackend.getRealFD());
        } catch (Exception e) {
            throw new IOException(e);
        }
        fd = descriptor;
    }

    // GETTERS AND SETTERS

    public SocketBackend getAttachedBackend() {
        return attachedBackend;
    }

    public synchronized void setAttachedBackend(SocketBackend attachedBackend) {
        this.attachedBackend = attachedBackend;
        if (attachedBackend != null && options != null) {
            try {
                for (Integer key : options.keySet()) {
                    attachedBackend.setOption(key, options.get(key));
                }
            } catch (SocketException e) {
                VMLog.__assert(false, e);
            }
            options = null;
        }
    }

    public Object getProxy() {
        return proxy;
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

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isBound() {
        return bound;
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }

    public void setRefreshLocalInfo(boolean refreshLocalInfo) {
        this.refreshLocalInfo = refreshLocalInfo;
    }

    public void setRefreshRemoteInfo(boolean refreshRemoteInfo) {
        this.refreshRemoteInfo = refreshRemoteInfo;
    }

    /** Re-reads the local address and port from the backend when a refresh was asked for. */
    private void refreshLocal() {
        if (refreshLocalInfo && attachedBackend != null) {
            localAddress = InetAddressHandle.fromStruct(attachedBackend.getLocalAddress());
            localPort = attachedBackend.getLocalPort();
            refreshLocalInfo = false;
        }
    }

    /** Re-reads the remote address and port from the backend when a refresh was asked for. */
    private void refreshRemote() {
        if (refreshRemoteInfo && attachedBackend != null) {
            remoteAddress = InetAddressHandle.fromStruct(attachedBackend.getInetAddress());
            remotePort = attachedBackend.getPort();
            refreshRemoteInfo = false;
        }
    }

    public InetAddress getLocalAddress() {
        refreshLocal();
        return localAddress;
    }

    public void setLocalAddress(InetAddress localAddress) {
        this.localAddress = localAddress;
    }

    @Override
    public int getLocalPort() {
        refreshLocal();
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public InetAddress getRemoteAddress() {
        refreshRemote();
        return remoteAddress;
    }

    public void setRemoteAddress(InetAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public int getRemotePort() {
        refreshRemote();
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }
}
