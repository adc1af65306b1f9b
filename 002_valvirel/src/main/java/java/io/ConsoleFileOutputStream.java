package java.io;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.nio.channels.FileChannel;

import valvirel.host.io.ConsoleBackend;
import valvirel.host.io.ConsoleBackendType;

/**
 * An intrinsic Valvirel implementation of the {@link FileOutputStream}, which
 * binds to the System.out and System.err file streams (STDOUT/STDERR).
 * <p>
 * IOExceptions raised by the backend in the print* methods are caught:
 * <ul>
 * <li>an InterruptedIOException restores the interrupt status of the thread
 * <li>any other IOException is reported through the return value
 * </ul>
 *
 */
@SuppressWarnings("restriction")
@Inaccessible
final class ConsoleFileOutputStream extends FileOutputStream {

	/**
	 * One cached instance per type, filled by the constructor; newInstance returns the first
	 * stream of each type and ignores any later backend.
	 */
	private static ConsoleFileOutputStream STDOUT_STREAM = null;
	private static ConsoleFileOutputStream STDERR_STREAM = null;

	private ConsoleBackend attachedBackend;
	private ConsoleBackendType stdType;
	private boolean closed;

	/**
	 * Factory method to return the standard (output) stream.
	 *
	 * @param attachedBackend
	 *            The backend this stdout/stderr stream is connected to.
	 * @param stdType
	 *            Indicates, whether stdout or stderr should be returned.
	 * @return The already existing std(out|err) stream, or a newly created
	 *         one. Any other type raises an {@link InternalError}.
	 */
	static ConsoleFileOutputStream newInstance(final ConsoleBackend attachedBackend,
			final ConsoleBackendType stdType) {
		final FileDescriptor fd;

		if (stdType == ConsoleBackendType.STDOUT) {
			// check if we already have a stdout stream
			if (STDOUT_STREAM != null) {
				return STDOUT_STREAM;
			} else {
				fd = FileDescriptor.out;
			}
		} else if (stdType == ConsoleBackendType.STDERR) {
			// check if we already have a stderr stream
			if (STDERR_STREAM != null) {
				return STDERR_STREAM;
			} else {
				fd = FileDescriptor.err;
			}
		} else {
			// Any type other than STDOUT or STDERR is rejected; the throw ensures no stream is
			// created for it.
			VMLog.__assert(false, "initialization error for console stream " + stdType);
			throw new InternalError("Console error");
		}
		return new ConsoleFileOutputStream(fd, attachedBackend, stdType);
	}

	private ConsoleFileOutputStream(final FileDescriptor fd,
			final ConsoleBackend attachedBackend, final ConsoleBackendType stdType) {
		super(fd);

		// Any type other than STDOUT is stored as stderr; newInstance only passes STDERR here.
		if (stdType == ConsoleBackendType.STDOUT) {
			STDOUT_STREAM = this;
		} else {
			STDERR_STREAM = this;
		}
		this.attachedBackend = attachedBackend;
		this.stdType = stdType;
	}

	/**
	 * Returns true when the message was not written because the stream is closed or the backend
	 * raised an IOException. An interrupted write returns false but sets the thread's interrupt
	 * flag again.
	 */
	private synchronized boolean print(final String message, final boolean forceLF) {
		boolean handleIOException = closed;
		try {
			if (!handleIOException) {
				this.attachedBackend.stdWrite(this.stdType, message, forceLF);
			}
		} catch (final InterruptedIOException e) {
			Thread.currentThread().interrupt();
		} catch (final IOException e) {
			handleIOException = true;
		}
		return handleIOException;
	}

	/**
	 * Same contract as the String overload, for char arrays.
	 */
	private synchronized boolean print(final char[] message, final boolean forceLF) {
		boolean handleIOException = closed;
		try {
			if (!handleIOException) {
				this.attachedBackend.stdWrite(this.stdType, message, forceLF);
			}
		} catch (final InterruptedIOException e) {
			// the printing thread got interrupted - preserve it
			Thread.currentThread().interrupt();
		} catch (final IOException e) {
			handleIOException = true;
		}
		return handleIOException;
	}

	@Override
	public final FileChannel getChannel() {
		return null;
	}

	@Override
	public final synchronized void write(final int oneByte) throws IOException {
		if (!closed) {
			final byte[] buffer = new byte[1];
			// Only the low 8 bits are kept; for example, 0x1FF is written as 0xFF.
			buffer[0] = (byte) (oneByte & 0xFF);
			write(buffer, 0, buffer.length);
		} else {
			throw new IOException("Stream closed");
		}
	}

	@Override
	public final synchronized void write(final byte buffer[]) throws IOException {
		if (!closed) {
			write(buffer, 0, buffer.length);
		} else {
			throw new IOException("Stream closed");
		}
	}

	@Override
	public final synchronized void write(final byte buffer[], final int byteOffset,
			final int byteCount) throws IOException {
		if (!closed) {
			this.attachedBackend.stdWrite(this.stdType, buffer, byteOffset, byteCount);
		} else {
			throw new IOException("Stream closed");
		}
	}

	@Override
	public final synchronized void flush() throws IOException {
		// nothing is buffered here, writes go straight to the backend
	}

	@Override
	public final synchronized void close() throws IOException {
		// Only the flag is set and the backend stays attached; afterwards writes throw IOException
		// and print returns true.
		if (!closed) {
			closed = true;
		}
	}

	@Override
	protected final void finalize() throws IOException {
		// Calls only flush, never close, so finalization writes nothing and does not mark the
		// stream closed.
		flush();
	}

}
