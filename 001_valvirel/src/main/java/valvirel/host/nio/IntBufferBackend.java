/*
 * Adapts an IntBuffer: every method goes through getIntBuffer, which throws IOError once the field
 * is null, and forwards to IntBuffer. Creation is package-private, through
 * ByteBufferBackend.asIntBuffer and this class's slice, duplicate and asReadOnlyBuffer. Those
 * derived buffers share content with their source. Byte order is exposed as a boolean, true for
 * little-endian.
 */
package valvirel.host.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.IntBuffer;

@Inaccessible
public class IntBufferBackend extends BufferBackend {
    /**
     * Same object as the base class's buffer, held with its exact type.
     */
    IntBuffer intBuffer;

    IntBufferBackend(IntBuffer buffer, BufferBackend parent) {
        super(buffer, parent);

        intBuffer = buffer;
    }

    //
    // getIntBuffer: specific, IntBuffer handling
    //
    // slice(), duplicate() and asReadOnlyBuffer() needs to be converted
    // as well.
    //

    public final IntBuffer getIntBuffer() {
        IntBuffer buffer = this.intBuffer;
        if (buffer != null) {
            return buffer;
        }
        freedError();
        return null;
    }

    /**
     * Reads len ints from position into dst at ofs and advances position by len.
     */
    public final void get(int[] dst, int ofs, int len) {
        getIntBuffer().get(dst, ofs, len);
    }

    public final void get(int[] dst) {
        getIntBuffer().get(dst);
    }

    public final void put(IntBufferBackend buffer) {
        getIntBuffer().put(buffer.getIntBuffer());
    }

    public final void put(int[] src, int ofs, int len) {
        getIntBuffer().put(src, ofs, len);
    }

    public final void put(int[] src) {
        getIntBuffer().put(src);
    }

    public final int[] array() {
        return getIntBuffer().array();
    }

    public final IntBufferBackend slice() {
        return new IntBufferBackend(getIntBuffer().slice(), this);
    }

    public final IntBufferBackend duplicate() {
        return new IntBufferBackend(getIntBuffer().duplicate(), this);
    }

    public final IntBufferBackend asReadOnlyBuffer() {
        return new IntBufferBackend(getIntBuffer().asReadOnlyBuffer(), this);
    }

    public final int get() {
        return getIntBuffer().get();
    }

    public final void put(int value) {
        getIntBuffer().put(value);
    }

    /**
     * idx counts ints, not bytes, and position stays where it is.
     */
    public final int get(int idx) {
        return getIntBuffer().get(idx);
    }

    public final void put(int idx, int value) {
        getIntBuffer().put(idx, value);
    }

    /**
     * Moves the remaining ints to index 0, sets position to their count and sets limit to
     * capacity.
     */
    public final void compact() {
        getIntBuffer().compact();
    }

    public final boolean order() {
        return getIntBuffer().order() == ByteOrder.LITTLE_ENDIAN;
    }

    /**
     * Compares the remaining elements of both buffers in order.
     */
    public final int compareTo(IntBufferBackend other) {
        return getIntBuffer().compareTo(other.getIntBuffer());
    }

}
