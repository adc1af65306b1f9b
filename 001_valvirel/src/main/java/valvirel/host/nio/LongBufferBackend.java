/*
 * Wraps one java.nio.LongBuffer and forwards each operation to it through getLongBuffer, so a
 * cleared field is reported via freedError before any delegate call. Buffers derived by slice,
 * duplicate or asReadOnlyBuffer become new backends that pass this backend as their owner, while
 * position, limit and exceptions all come from the wrapped LongBuffer.
 */
package valvirel.host.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.LongBuffer;

/** A wrapper for java.nio.LongBuffer. */
@Inaccessible
public final class LongBufferBackend extends BufferBackend {
    LongBuffer longBuffer;

    LongBufferBackend (java.nio.LongBuffer longBuffer, BufferBackend owner) {
        super(longBuffer, owner);
        this.longBuffer = longBuffer;
    }

    public final java.nio.LongBuffer getLongBuffer() {
        // A null field goes to freedError(); the null return after it is reached only if that call
        // returns normally.
        if(this.longBuffer != null) return longBuffer;
        else {
            freedError();
            return null; // to keep the compiler happy
        }
    }

    /**
     * With fewer than length elements remaining, for example 3 left and length 4, this throws
     * BufferUnderflowException and leaves the position unchanged.
     */
    public final void get(long[] dst, int offset, int length) {
        getLongBuffer().get(dst, offset, length);
    }

    public final void get(long[] dst ) {
        getLongBuffer().get(dst );
    }

    /**
     * Copies src's remaining elements and advances both positions; a backend over this same
     * LongBuffer throws IllegalArgumentException.
     */
    public final void put(LongBufferBackend src) {
        getLongBuffer().put(src.getLongBuffer());
    }

    public final void put(long[] src, int offset, int length) {
        getLongBuffer().put(src, offset, length);
    }

    public final void put( long[] src ) {
        getLongBuffer().put( src );
    }

    /**
     * Hands out the backing array itself, not a copy; a read-only or array-less buffer throws
     * instead.
     */
    public final long[] array() {
        return getLongBuffer().array();
    }

    public final LongBufferBackend slice() {
        return new LongBufferBackend(getLongBuffer().slice(), this);
    }

    public final LongBufferBackend duplicate() {
        return new LongBufferBackend(getLongBuffer().duplicate(), this);
    }

    public final LongBufferBackend asReadOnlyBuffer() {
        return new LongBufferBackend(getLongBuffer().asReadOnlyBuffer(), this);
    }

    public final long get() {
        return getLongBuffer().get();
    }

    public final void put(long b) {
        getLongBuffer().put(b);
    }

    public final long get(int index) {
        return getLongBuffer().get(index);
    }

    public final void put(int index, long b) {
        getLongBuffer().put(index, b);
    }

    /**
     * Moves the remaining elements to index 0: position 3 and limit 5 copy two elements, then
     * position becomes 2 and limit the capacity.
     */
    public final void compact() {
        getLongBuffer().compact();
    }

    /**
     * true means little-endian; big-endian gives false.
     */
    public final boolean order() {
        return getLongBuffer().order() == ByteOrder.LITTLE_ENDIAN;
    }

    public final int compareTo(LongBufferBackend b) {
        return getLongBuffer().compareTo(b.getLongBuffer());
    }
}
