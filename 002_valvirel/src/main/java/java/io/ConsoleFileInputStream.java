/*
 * Serves standard input as a FileInputStream that sends its reads, skips and availability checks
 * to a ConsoleBackend instead of the file descriptor. The first newInstance call wraps the new
 * stream in a BufferedInputStream. The constructor records that stream in a static field, and
 * later newInstance calls return it without the wrapper. Every operation is synchronized and
 * throws IOException once close has set the closed flag.
 */
package java.io;

import sylara.unsafe.Inaccessible;

import java.nio.channels.FileChannel;

import valvirel.host.io.ConsoleBackend;

/**
 * I/O stream to read from the system's standard input file.
 *
 */
@Inaccessible
public final class ConsoleFileInputStream extends FileInputStream {

    /**
     * Set by the constructor, so it holds the most recently built stream; newInstance returns it
     * directly once it is non-null.
     */
    private static ConsoleFileInputStream STDIN_STREAM = null;

    private final ConsoleBackend attachedBackend;

    /**
     * Set once by close; read, skip and available each test it before reaching the backend.
     */
    private volatile boolean closed;

    /**
     * Factory method to return the standard input stream.
     *
     * @param attachedBackend
     *            The backend this stdin stream is connected to.
     * @return The already existing standard input stream, or a newly created
     *         one wrapped in a {@link BufferedInputStream}.
     */
    public static InputStream newInstance(final ConsoleBackend attachedBackend) {
        if (STDIN_STREAM != null) {
            return STDIN_STREAM;
        }
        return new BufferedInputStream(new ConsoleFileInputStream(FileDescriptor.in,
                attachedBackend));
    }

    private ConsoleFileInputStream(final FileDescriptor fd, final ConsoleBackend attachedBackend) {
        super(fd);
        STDIN_STREAM = this;
        this.attachedBackend = attachedBackend;
    }

   @Override
    public final FileChannel getChannel() {
        return null;
    }

    @Override
    public final synchronized int available() throws IOException {
        if (!closed) {
            return this.attachedBackend.stdInAvailable();
        } else {
            throw new IOException("Stream closed");
        }
    }

    @Override
    public final synchronized long skip(final long byteCount) throws IOException {
        if (!closed) {
            return this.attachedBackend.stdInSkip(byteCount);
        } else {
            throw new IOException("Stream closed");
        }
    }

    @Override
    public final synchronized int read() throws IOException {
        if (!closed) {
            final byte[] buffer = new byte[1];
            // Masking with 0xFF turns a stored byte such as 0xFF into 255 instead of -1, so a data
            // byte is never mistaken for end of stream.
            return read(buffer, 0, buffer.length) == -1 ? -1 : buffer[0] & 0xFF;
        } else {
            throw new IOException("Stream closed");
        }
    }

    @Override
    public final synchronized int read(final byte[] buffer) throws IOException {
        if (!closed) {
            return read(buffer, 0, buffer.length);
        } else {
            throw new IOException("Stream closed");
        }
    }

    @Override
    public synchronized int read(final byte[] buffer, final int byteOffset, final int byteCount)
            throws IOException {
        if (!closed) {
            // The backend's result is returned unchanged as the byte count or end-of-stream value.
            return this.attachedBackend.stdIn(buffer, byteOffset, byteCount);
        } else {
            throw new IOException("Stream closed");
        }
    }

    @Override
    public final synchronized void close() throws IOException {
        if (!closed) {
            // Only the flag changes; the backend is not told about the close.
            closed = true;
        }
    }

    @Override
    protected final void finalize() throws IOException {
        // intentionally empty
    }
}
