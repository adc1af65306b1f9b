/*
 * Adapts a guest WritableByteChannel to the host's WritableByteChannelFrontend interface. close
 * and isOpen call the channel directly, and write first turns the ByteBufferBackend into a
 * ByteBuffer handle through ByteBufferHooks.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.channels.WritableByteChannelFrontend;

@Inaccessible
public final class WritableByteChannelFrontendImpl implements WritableByteChannelFrontend {
    private WritableByteChannel
        channel;

    /**
     * The constructor is private, so instances are made only through wrap, which sets the channel.
     */
    private WritableByteChannelFrontendImpl() { }

    /**
     * The channel is not checked for null; a null channel fails with NullPointerException on the
     * first call.
     */
    static WritableByteChannelFrontendImpl wrap(final WritableByteChannel channel) {
        final WritableByteChannelFrontendImpl ret =
            new WritableByteChannelFrontendImpl();
        ret.channel = channel;
        return ret;
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public int write(final ByteBufferBackend src) throws IOException {
        // Returns the channel's own byte count unchanged, so 0 and the channel's exceptions reach
        // the caller as they are.
        return channel.write(PrivilegedAccessor.byteBufferNewHandle(src));
    }

    private static final class PrivilegedAccessor
        extends sylara.unsafe.PrivilegedAccessor {
        private static ByteBuffer byteBufferNewHandle(final ByteBufferBackend src) {
            return ByteBufferHooks.newHandle(src);
        }
    }
}
