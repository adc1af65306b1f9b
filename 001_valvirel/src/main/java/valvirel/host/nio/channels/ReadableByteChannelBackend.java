/*
 * Adapts a ReadableByteChannelFrontend to the host ReadableByteChannel interface by forwarding
 * close, isOpen and read. This lets FileChannelBackend.transferFrom hand a frontend source to the
 * host FileChannel.
 */
package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import valvirel.host.nio.ByteBufferBackend;

/**
 * Exposes a {@link ReadableByteChannelFrontend} as a host {@link ReadableByteChannel}.
 */
@Inaccessible
public final class ReadableByteChannelBackend implements ReadableByteChannel
{

    ReadableByteChannelFrontend frontend;

    //----------------------------------------------------------------------------------------------
    /**
     *
     * @param frontend
     */
    public ReadableByteChannelBackend(ReadableByteChannelFrontend frontend)
    {
        this.frontend = frontend;
    }

    @Override
    public void close()
    throws IOException
    {
        frontend.close();
    }

    @Override
    public boolean isOpen()
    {
        return frontend.isOpen();
    }

    @Override
    public int read(ByteBuffer dst)
    throws IOException
    {
        // Each call wraps dst in a new ByteBufferBackend, and the frontend's byte count is
        // returned unchanged.
        return frontend.read(new ByteBufferBackend(dst, null));
    }
}
