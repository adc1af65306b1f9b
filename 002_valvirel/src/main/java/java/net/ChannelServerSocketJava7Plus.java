package java.net;

import java.io.IOException;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * The ServerSocket view of a server socket channel on JREs 7 and later
 * (ServerSocketChannelImplJava4Plus.socket(), through its constructor descriptor): binding,
 * accepting, closing and the local address all go to the channel.
 */
public class ChannelServerSocketJava7Plus extends ServerSocket {

    private final ServerSocketChannel channel;

    public ChannelServerSocketJava7Plus(ServerSocketChannel channel) throws IOException {
        this.channel = channel;
    }

    @Override
    public void bind(SocketAddress local, int backlog) throws IOException {
        channel.bind(local, backlog);
    }

    /**
     * A non-blocking channel with no pending connection cannot give a socket.
     */
    @Override
    public Socket accept() throws IOException {
        SocketChannel sc = channel.accept();
        if (sc == null)
            throw new IllegalBlockingModeException();
        return sc.socket();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    @Override
    public ServerSocketChannel getChannel() {
        return channel;
    }

    /**
     * Unbound while the channel has no local address; a closed channel counts as unbound.
     */
    private InetSocketAddress localAddress() {
        try {
            return (InetSocketAddress) channel.getLocalAddress();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean isBound() {
        return localAddress() != null;
    }

    @Override
    public boolean isClosed() {
        return !channel.isOpen();
    }

    @Override
    public InetAddress getInetAddress() {
        InetSocketAddress local = localAddress();
        return local == null ? null : local.getAddress();
    }

    @Override
    public int getLocalPort() {
        InetSocketAddress local = localAddress();
        return local == null ? -1 : local.getPort();
    }
}
