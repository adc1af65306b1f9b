package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Pipe;
import java.nio.channels.Pipe.SinkChannel;
import java.nio.channels.Pipe.SourceChannel;
import java.nio.channels.spi.SelectorProvider;

import valvirel.host.nio.ByteBufferBackend;

/**
 * Wraps both ends of a host Pipe; bytes written to the sink become readable from the source. Each
 * end is configured, guarded and closed on its own.
 */
@Inaccessible
public final class PipeBackend
{

    private final SinkChannel sink;

    private final SourceChannel source;

    //----------------------------------------------------------------------------------------------
    /**
     * Wraps the sink and source channels of the given host pipe.
     *
     * @param hostPipe
     */
    public PipeBackend(Pipe hostPipe)
    {
        // Both ends are fetched once here and kept for the life of this backend.
        sink = hostPipe.sink();
        source = hostPipe.source();
    }

    //----------------------------------------------------------------------------------------------
    /**
     * @return
     * @throws IOException
     */
    public static PipeBackend openPipe()
    throws IOException
    {
        // Uses the system-wide default SelectorProvider.
        Pipe pipe = SelectorProvider.provider().openPipe();
        return new PipeBackend(pipe);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Returns the source channel of the pipe.
     *
     * @return
     */
    public SourceChannel source()
    {
        return source;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Wraps call to {@link SourceChannel#read(java.nio.ByteBuffer[], int, int)} method.
     *
     * @param dsts
     * @param offset
     * @param length
     * @return
     * @throws java.io.IOException
     */
    public long read(Object[] dsts, int offset, int length)
    throws IOException
    {
        // The array must have runtime type ByteBuffer[], or this cast throws ClassCastException
        // before the open check.
        ByteBuffer[] bbs = (ByteBuffer[]) dsts;
        // Closed state is checked before the host read, so a closed source fails here with
        // ClosedChannelException.
        if (!source.isOpen())
        {
            throw new ClosedChannelException();
        }
        // Reads into at most length buffers starting at offset. Returns -1 at end of stream, which
        // follows closing of the sink.
        return source.read(bbs, offset, length);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Wraps call to {@link SourceChannel#read(java.nio.ByteBuffer[])} method.
     *
     * @param dsts
     * @return
     * @throws java.io.IOException
     */
    public long read(Object[] dsts)
    throws IOException
    {
        ByteBuffer[] bbs = (ByteBuffer[]) dsts;
        if (!source.isOpen())
        {
            throw new ClosedChannelException();
        }
        return source.read(bbs);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Wraps call to {@link SourceChannel#read(java.nio.ByteBuffer)} method.
     *
     * @param dbb
     * @return
     */
    public int read(ByteBufferBackend dbb)
    throws IOException
    {
        ByteBuffer bb = dbb.getByteBuffer();
        if (!source.isOpen())
        {
            throw new ClosedChannelException();
        }
        // In non-blocking mode this can return 0 when no bytes are waiting.
        return source.read(bb);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Wraps call to {@link AbstractSelectableChannel#configureBlocking} method for stream
     * pipe source.
     *
     * @param block
     * @throws java.io.IOException
     */
    public void configureSourceBlocking(boolean block)
    throws IOException
    {
        // Blocking mode must not be switched on while the source is registered with a selector, or
        // the host throws IllegalBlockingModeException.
        source.configureBlocking(block);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Wraps call to {@link SourceChannel#close()} method.
     *
     * @throws java.io.IOException
     */
    public void closeSource()
    throws IOException
    {
        // Closing the source leaves the sink open; each end must be closed separately.
        source.close();
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Returns the sink channel of the pipe.
     *
     * @return
     */
    public SinkChannel sink()
    {
        return sink;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Wraps call to {@link SinkChannel#write(java.nio.ByteBuffer[], int, int)} method.
     *
     * @param srcs
     * @param offset
     * @param length
     * @return
     * @throws java.io.IOException
     */
    public long write(Object[] srcs, int offset, int length)
    throws IOException
    {
        ByteBuffer[] bbs = (ByteBuffer[]) srcs;
        // Same order as the reads: the closed check comes before the host write, and a
        // non-ByteBuffer[] array fails at the cast above.
        if (!sink.isOpen())
        {
            throw new ClosedChannelException();
        }
        return sink.write(bbs, offset, length);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Wraps call to {@link SinkChannel#write(java.nio.ByteBuffer[])} method.
     *
     * @param srcs
     * @return
     * @throws java.io.IOException
     */
    public long write(Object[] srcs)
    throws IOException
    {
        ByteBuffer[] bbs = (ByteBuffer[]) srcs;
        if (!sink.isOpen())
        {
            throw new ClosedChannelException();
        }
        return sink.write(bbs);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * @param dbb
     * @return
     * @throws java.io.IOException
     */
    public int write(ByteBufferBackend dbb)
    throws IOException
    {
        ByteBuffer bb = dbb.getByteBuffer();
        if (!sink.isOpen())
        {
            throw new ClosedChannelException();
        }
        // In non-blocking mode fewer bytes than remain, possibly zero, may be written when the
        // pipe is full.
        return sink.write(bb);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Wraps call to {@link AbstractSelectableChannel#configureBlocking} method for stream
     * pipe sink.
     *
     * @param block
     * @throws java.io.IOException
     */
    public void configureSinkBlocking(boolean block)
    throws IOException
    {
        // Same rule as for the source: no switch to blocking while the sink is registered with a
        // selector.
        sink.configureBlocking(block);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * @throws java.io.IOException
     */
    public void closeSink()
    throws IOException
    {
        sink.close();
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Wraps call to {@link SinkChannel#isOpen()} method.
     *
     * @return
     */
    public boolean isSinkOpen()
    {
        return sink.isOpen();
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Wraps call to {@link SourceChannel#isOpen()} method.
     *
     * @return
     */
    public boolean isSourceOpen()
    {
        return source.isOpen();
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Marks beginning of asynchronous I/O operation on the sink.
     */
    public void beginSink()
    {
        // begin and end are protected on the host channel classes, so they go through the nested
        // accessor. Each begin must be matched by an end in a finally block.
        PrivilegedAccessor.begin(sink);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Marks end of asynchronous I/O operation on the sink.
     */
    public void endSink(boolean completed)
    throws AsynchronousCloseException
    {
        // Throws AsynchronousCloseException if the sink was closed during the operation, or
        // ClosedByInterruptException if this thread was interrupted.
        PrivilegedAccessor.end(sink, completed);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Marks beginning of asynchronous I/O operation on the source.
     */
    public void beginSource()
    {
        PrivilegedAccessor.begin(source);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Marks end of asynchronous I/O operation on the source.
     */
    public void endSource(boolean completed)
    throws AsynchronousCloseException
    {
        PrivilegedAccessor.end(source, completed);
    }

    //----------------------------------------------------------------------------------------------
    @Inaccessible
     private static final class PrivilegedAccessor
    extends sylara.unsafe.PrivilegedAccessor
    {
        /**
         * Separate overloads exist for sink and source because they are distinct host types.
         */
        private static void begin(SinkChannel sc)
        {
            sc.begin();
        }
         //----------------------------------------------------------------------------------------------
        private static void end(SinkChannel sc, boolean completed)
        throws AsynchronousCloseException
        {
            sc.end(completed);
        }
        //----------------------------------------------------------------------------------------------
        private static void begin(SourceChannel sc)
        {
            sc.begin();
        }
         //----------------------------------------------------------------------------------------------
        private static void end(SourceChannel sc, boolean completed)
        throws AsynchronousCloseException
        {
            sc.end(completed);
        }
    }
}
