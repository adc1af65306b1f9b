package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.channels.ReadableByteChannelFrontend;

/**
 * Adapts a guest ReadableByteChannel to the host frontend interface, as
 * WritableByteChannelFrontendImpl does for writable ones. Every call is forwarded unchanged to the
 * wrapped channel.
 */
@Inaccessible
public final class ReadableByteChannelFrontendImpl implements ReadableByteChannelFrontend {
    private ReadableByteChannel
        channel;

    private ReadableByteChannelFrontendImpl() { }

    static ReadableByteChannelFrontendImpl wrap(final ReadableByteChannel channel) {
        final ReadableByteChannelFrontendImpl ret =
            new ReadableByteChannelFrontendImpl();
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
    public int read(final ByteBufferBackend dst) throws IOException {
        // A new guest ByteBuffer handle is made over the host buffer for each read.
        return channel.read(PrivilegedAccessor.byteBufferNewHandle(dst));
    }

    private static final class PrivilegedAccessor
        extends sylara.unsafe.PrivilegedAccessor {
        private static ByteBuffer byteBufferNewHandle(final ByteBufferBackend dst) {
            return ByteBufferHooks.newHandle(dst);
        }
    }
}
