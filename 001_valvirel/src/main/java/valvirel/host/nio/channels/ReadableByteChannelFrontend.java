/*
 * Contract for a readable channel on the frontend side, with reads taking a ByteBufferBackend.
 * ReadableByteChannelBackend forwards the host ReadableByteChannel calls to it.
 */
package valvirel.host.nio.channels;

import java.io.IOException;

import valvirel.host.nio.ByteBufferBackend;

public interface ReadableByteChannelFrontend
{

    //----------------------------------------------------------------------------------------------
    /**
     * @throws IOException
     */
    public void close()
    throws IOException;

    //----------------------------------------------------------------------------------------------
    /**
     * @return
     */
    public boolean isOpen();

    //----------------------------------------------------------------------------------------------
    /**
     * @param bbb
     * @return
     * @throws IOException
     */
    public int read(ByteBufferBackend bbb)
    throws IOException;
}
