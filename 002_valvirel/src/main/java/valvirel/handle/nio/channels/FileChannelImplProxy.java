/*
 * Stands in for a FileChannelImpl by sending channel operations to a FileChannelBackend held in
 * attachedBackend, or to the mapping and locking hook classes. Each operation first checks state.
 * INVALID_STATE raises an IOException, wrapped in an Error for lock and tryLock; CLOSED_STATE
 * raises ClosedChannelException; only OPEN_STATE goes on to the backend. Guest ByteBuffers are
 * swapped for their ByteBufferBackend before a read or write. Methods that return a channel hand
 * back the wrapped FileChannelImpl rather than this proxy. implCloseChannel moves state to
 * CLOSED_STATE and drops the backend, so later calls stop at the state check.
 */
package valvirel.handle.nio.channels;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import valvirel.handle.nio.BufferHooks;
import valvirel.handle.nio.ByteBufferHooks;
import valvirel.handle.nio.MappedByteBufferHooks;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.channels.FileChannelBackend;

import sun.nio.ch.FileChannelImpl;

@Inaccessible
public final class FileChannelImplProxy extends FileChannel {
    private final FileDescriptor fd; // never used
    // channel states
    private static final int INVALID_STATE = 0;
    private static final int CLOSED_STATE = 1;
    private static final int OPEN_STATE = 2;

    /**
     * Null after implCloseChannel and when constructed with null; in both cases the state checks
     * stop the forwarding methods before they dereference it.
     */
    private FileChannelBackend attachedBackend;
    private int state; // channel state

    /**
     * The guest channel this proxy backs; it is returned from position(long) and truncate and
     * passed to the mapping and locking hooks.
     */
    private FileChannelImpl channel;

    /**
     * State is derived once, here, from the backend: an open backend gives OPEN_STATE, a closed
     * one CLOSED_STATE, and null leaves INVALID_STATE.
     */
    public FileChannelImplProxy(FileChannelImpl channel,
        FileChannelBackend attachedBackend, FileDescriptor fd) {
        this.channel = channel;
        this.attachedBackend = attachedBackend;

        if (attachedBackend != null) {
            state = (attachedBackend.isOpen()) ? OPEN_STATE : CLOSED_STATE;
        }

        this.fd = fd;
    }

    @Override
    public final int read(ByteBuffer buffer) throws IOException {
        // Every operation below keeps this order: a bad descriptor is reported before a closed
        // channel, and the backend is reached only when open.
        if (state != INVALID_STATE) {
            if (state == CLOSED_STATE) {
                throw new ClosedChannelException();
            }

            // The guest buffer is replaced by its backing ByteBufferBackend, and the backend's
            // byte count is returned unchanged.
            return attachedBackend.read(PrivilegedAccessor.getByteBackend(buffer));
        } else {
            throw new IOException("Bad file descriptor");
        }
    }

    @Override
    public final long read(ByteBuffer[] dsts, final int offset, final int length)
        throws IOException {
        if (state != INVALID_STATE) {
            if (state == CLOSED_STATE) {
                throw new ClosedChannelException();
            }

            // The check is written as offset > length of array minus length so that offset +
            // length cannot overflow; with 4 buffers, offset 3 and length 2 gives 3 > 2, which
            // throws.
            if (offset < 0 || length < 0 || offset > (dsts.length - length)) {
                throw new IndexOutOfBoundsException();
            }

            // makeHostBuffer receives the offset and length, and the backend call then reads the
            // returned array from index 0 for length entries.
            Object[] hostDsts = BufferHooks.makeHostBuffer(dsts, offset, length);

            return attachedBackend.read(hostDsts, 0, length);
        } else {
            throw new IOException("Bad file descriptor");
        }
    }

    @Override
    public final int write(ByteBuffer buffer) throws IOException {
        if (state != INVALID_STATE) {
            if (state == CLOSED_STATE) {
                throw new ClosedChannelException();
            }

            return attachedBackend.write(PrivilegedAccessor.getByteBackend(buffer));
        } else {
            throw new IOException("Bad file descriptor");
        }
    }

    @Override
    public final long write(ByteBuffer[] srcs, final int offset, final int length)
        throws IOException {
        if (state != INVALID_STATE) {
            if (state == CLOSED_STATE) {
                throw new ClosedChannelException();
            }

            // Same overflow-free bounds check as the scatter read.
            if (offset < 0 || length < 0 || offset > (srcs.length - length)) {
                throw new IndexOutOfBoundsException();
            }

            Object[] hostSrcs = BufferHooks.makeHostBuffer(srcs, offset, length);

            return attachedBackend.write(hostSrcs, 0, length);
        } else {
            throw new IOException("Bad file descriptor");
        }
    }

    @Override
    public final long position() throws IOException {
        if (state != INVALID_STATE) {
            if (state == CLOSED_STATE) {
                throw new ClosedChannelException();
            }

            return attachedBackend.position();
        } else {
            throw new IOException("Bad file descriptor");
        }
    }

    @Override
    public final FileChannel position(final long newPosition) throws IOException {
        if (state != INVALID_STATE) {
            if (state == CLOSED_STATE) {
                throw new ClosedChannelException();
            }

            attachedBackend.position(newPosition);

            // Returns the guest FileChannelImpl, not this proxy, so chained calls continue on the
            // guest channel.
            return channel;
        } else {
            throw new IOException("Bad file descriptor");
        }
    }

    @Override
    public final long size() throws IOException {
        if (state != INVALID_STATE) {
            if (state == CLOSED_STATE) {
                throw new ClosedChannelException();
            }

            return attachedBackend.size();
        } else {
            throw new IOException("Bad file descriptor");
        }
    }

    @Override
    public final FileChannel truncate(final long newSize) throws IOException {
        if (state != INVALID_STATE) {
            if (state == CLOSED_STATE) {
                throw new ClosedChannelException();
            }

            attachedBackend.truncate(newSize);

            return channel;
        } else {
            throw new IOException("Bad file descriptor");
        }
    }

    @Override
    public final void force(final boolean metaData) throws IOException {
        if (state != INVALID_STATE) {
            if (state == CLOSED_STATE) {
                throw new ClosedChannelException();
            }

            attachedBackend.force(metaData);
        } else {
            throw new IOException("Bad file descriptor");
        }
    }

    @Override
    public final long transferTo(final long position, final long count,
        final WritableByteChannel channel) throws IOException {
        if (state != INVALID_STATE) {
            if (state == CLOSED_STATE) {
                throw new ClosedChannelException();
            }

            // The parameter named channel hides the field, so this tests the target. A guest
            // FileChannelImpl target has its own proxy's backend used directly, giving a
            // backend-to-backend transfer; any other channel is wrapped so the backend can write
            // into it.
            if (channel instanceof FileChannelImpl) {
                return attachedBackend.transferTo(
                    position, count, FileChannelHooks.getProxy(channel).attachedBackend);
            } else {
                return attachedBackend.transferTo(
                    position, count, WritableByteChannelFrontendImpl.wrap(channel));
            }
        } else {
            throw new IOException("Bad file descriptor");
        }
    }

    @Override
    public final long transferFrom(final ReadableByteChannel channel,
        final long position, final long count) throws IOException {
        if (state != INVALID_STATE) {
            if (state == CLOSED_STATE) {
                throw new ClosedChannelException();
            }

            // Mirrors transferTo: a guest FileChannelImpl source supplies its proxy's backend, and
            // other channels are wrapped as a readable frontend.
            if (channel instanceof FileChannelImpl) {
                return attachedBackend.transferFrom(
                    FileChannelHooks.getProxy(channel).attachedBackend, position, count);
            } else {
                return attachedBackend.transferFrom(
                    ReadableByteChannelFrontendImpl.wrap(channel), position, count);
            }
        } else {
            throw new IOException("Bad file descriptor");
        }
    }

    @Override
    public final int read(final ByteBuffer dst, final long position) throws IOException {
        if (state != INVALID_STATE) {
            if (state == CLOSED_STATE) {
                throw new ClosedChannelException();
            }

            return attachedBackend.read(
                PrivilegedAccessor.getByteBackend(dst), position);
        } else {
            throw new IOException("Bad file descriptor");
        }
    }

    @Override
    public final int write(final ByteBuffer src, final long position) throws IOException {
        if (state != INVALID_STATE) {
            if (state == CLOSED_STATE) {
                throw new ClosedChannelException();
            }

            return attachedBackend.write(
                PrivilegedAccessor.getByteBackend(src), position);
        } else {
            throw new IOException("Bad file descriptor");
        }
    }

    @Override
    public MappedByteBuffer map(MapMode mode, long position, long size) throws IOException {
        if (state != INVALID_STATE) {
            if (state == CLOSED_STATE) {
                throw new ClosedChannelException();
            }

            // Mapping goes to MappedByteBufferHooks with the guest channel and a numeric mode, not
            // to the backend.
            return MappedByteBufferHooks.makeBuffer(channel,
                toRawMode(mode), position, size);
        } else {
            throw new IOException("Bad file descriptor");
        }
    }

    /**
     * Maps READ_ONLY, READ_WRITE and PRIVATE to 0, 1 and 2, so READ_WRITE gives 1; any other value
     * trips the VMLog assertion and, if execution continues, falls through to 0.
     */
    private static int toRawMode(MapMode mode) {
        if (mode == MapMode.READ_ONLY) {
            return 0;
        } else if (mode == MapMode.READ_WRITE) {
            return 1;
        } else if (mode == MapMode.PRIVATE) {
            return 2;
        } else {
            VMLog.__assert(false, "shouldn't be here");
        }

        return 0;
    }

    @Override
    public FileLock lock(final long position, final long size, final boolean shared)
        throws IOException {
        if (state != INVALID_STATE) {
            if (state == CLOSED_STATE) {
                throw new ClosedChannelException();
            }

            // FileLockImplHooks acquires through the backend and wraps the result in a guest
            // FileLock tied to channel.
            return FileLockImplHooks.lock(
                channel, position, size, shared, attachedBackend);
        } else {
            // Unlike the other operations, a bad descriptor here surfaces as an unchecked Error
            // carrying the IOException.
            throw new Error(new IOException("Bad file descriptor"));
        }
    }

    @Override
    public FileLock tryLock(final long position, final long size, final boolean shared)
        throws IOException {
        if (state != INVALID_STATE) {
            if (state == CLOSED_STATE) {
                throw new ClosedChannelException();
            }

            return FileLockImplHooks.tryLock(
                channel, position, size, shared, attachedBackend);
        } else {
            throw new Error(new IOException("Bad file descriptor"));
        }
    }

    @Override
    public void implCloseChannel() throws IOException {
        // A second close sees CLOSED_STATE and returns, so closing is idempotent.
        if (state != INVALID_STATE) {
            if (state == CLOSED_STATE) {
                return;
            }

            // State is switched before the backend close, so if close throws, the channel still
            // counts as closed and a repeat call returns at once.
            state = CLOSED_STATE;

            attachedBackend.close();
            // From here on getAttachedBackend returns null.
            attachedBackend = null;
        } else {
            throw new IOException("Bad file descriptor");
        }
    }

    public FileChannelBackend getAttachedBackend() {
        return attachedBackend;
    }

    /**
     * Replaces the backend without touching state, so state keeps the value set by the constructor
     * or by close.
     */
    public void setAttachedBackend(FileChannelBackend attachedBackend) {
        this.attachedBackend = attachedBackend;
    }

    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        /**
         * Reads the backing store that ByteBufferHooks keeps in the buffer's proxy; the
         * single-buffer and positional read and write methods use it.
         */
        private static ByteBufferBackend getByteBackend(ByteBuffer bb) {
            return ByteBufferHooks.getProxy(bb).__byte_backend;
        }
    }
}
