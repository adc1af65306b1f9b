package java.net;

import java.io.IOException;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import valvirel.handle.nio.channels.ServerSocketChannelImplJava4Plus;

/**
 * The ServerSocket view of a ServerSocketChannelImplJava4Plus on JREs before 7
 * (ServerSocketChannel.socket()): binding, accepting, closing and the local address all go to
 * the channel.
 */
public class ChannelServerSocketJava4Plus extends ServerSocket {

    private final ServerSocketChannelImplJava4Plus channel;

    public ChannelServerSocketJava4Plus(ServerSocketChannelImplJava4Plus channel) throws IOException {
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

    @Override
    public boolean isBound() {
        return channel.isBound();
    }

    @Override
    public boolean isClosed() {
        return !channel.isOpen();
    }

    @Override
    public InetAddress getInetAddress() {
        return isBound() ? channel.localAddress().getAddress() : null;
    }

    @Override
    public int getLocalPort() {
        return isBound() ? channel.localAddress().getPort() : -1;
    }
}
