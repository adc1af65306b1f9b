/*
 * Wraps one java.nio.ShortBuffer and sends every operation through getShortBuffer, so a cleared
 * field reaches freedError before the wrapped buffer is touched. Views made by slice, duplicate or
 * asReadOnlyBuffer are new backends owned by this one, and all bounds checks and exceptions come
 * from the wrapped ShortBuffer.
 */
package valvirel.host.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/** A wrapper for java.nio.ShortBuffer. */
@Inaccessible
public final class ShortBufferBackend extends BufferBackend {
    ShortBuffer shortBuffer;

    ShortBufferBackend (java.nio.ShortBuffer shortBuffer, BufferBackend owner) {
        super(shortBuffer, owner);
        this.shortBuffer = shortBuffer;
    }

    public final java.nio.ShortBuffer getShortBuffer() {
        // A null field goes to freedError(); the null return is reached only if that call returns
        // normally.
        if(this.shortBuffer != null) return shortBuffer;
        else {
            freedError();
            return null; // to keep the compiler happy
        }
    }

    /**
     * Fewer than length remaining elements throw BufferUnderflowException and move nothing; enough
     * elements advance the position by length.
     */
    public final void get(short[] dst, int offset, int length) {
        getShortBuffer().get(dst, offset, length);
    }

    public final void get(short[] dst ) {
        getShortBuffer().get(dst );
    }

    /**
     * Copies src's remaining shorts and advances both positions; a backend over this same
     * ShortBuffer throws IllegalArgumentException, and too little room throws
     * BufferOverflowException.
     */
    public final void put(ShortBufferBackend src) {
        getShortBuffer().put(src.getShortBuffer());
    }

    public final void put(short[] src, int offset, int length) {
        getShortBuffer().put(src, offset, length);
    }

    public final void put( short[] src ) {
        getShortBuffer().put( src );
    }

    /**
     * Returns the backing array itself, so writes to it show through the buffer; read-only or
     * array-less buffers throw.
     */
    public final short[] array() {
        return getShortBuffer().array();
    }

    /**
     * The slice shares content and starts at this buffer's position: position 2 and limit 7 give a
     * slice of capacity 5 whose index 0 is element 2.
     */
    public final ShortBufferBackend slice() {
        return new ShortBufferBackend(getShortBuffer().slice(), this);
    }

    public final ShortBufferBackend duplicate() {
        return new ShortBufferBackend(getShortBuffer().duplicate(), this);
    }

    public final ShortBufferBackend asReadOnlyBuffer() {
        return new ShortBufferBackend(getShortBuffer().asReadOnlyBuffer(), this);
    }

    public final short get() {
        return getShortBuffer().get();
    }

    public final void put(short b) {
        getShortBuffer().put(b);
    }

    public final short get(int index) {
        return getShortBuffer().get(index);
    }

    public final void put(int index, short b) {
        getShortBuffer().put(index, b);
    }

    /**
     * Moves the remaining shorts to index 0, then sets position to their count and limit to
     * capacity.
     */
    public final void compact() {
        getShortBuffer().compact();
    }

    /**
     * true only for little-endian order.
     */
    public final boolean order() {
        return getShortBuffer().order() == ByteOrder.LITTLE_ENDIAN;
    }

    /**
     * Compares the remaining elements of both buffers in order, as the wrapped
     * ShortBuffer.compareTo does.
     */
    public final int compareTo(ShortBufferBackend b) {
        return getShortBuffer().compareTo(b.getShortBuffer());
    }

}
