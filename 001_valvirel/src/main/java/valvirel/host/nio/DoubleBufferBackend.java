/*
 * Adapts a DoubleBuffer: each method fetches the buffer through getDoubleBuffer, which throws
 * IOError once the field is null, then forwards to the same DoubleBuffer method. The constructor
 * is package-private, so instances come from code in this package. Sources include
 * ByteBufferBackend.asDoubleBuffer and this class's slice, duplicate and asReadOnlyBuffer, whose
 * results share content with the source. Byte order is reported as a boolean, true for
 * little-endian.
 */
package valvirel.host.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

@Inaccessible
public class DoubleBufferBackend extends BufferBackend {
    /**
     * Same object as the base class's buffer, held with its exact type.
     */
    DoubleBuffer doubleBuffer;

    DoubleBufferBackend(DoubleBuffer buffer, BufferBackend parent) {
        super(buffer, parent);

        doubleBuffer = buffer;
    }

    //
    // getDoubleBuffer: specific, DoubleBuffer handling
    //
    // slice(), duplicate() and asReadOnlyBuffer() needs to be converted
    // as well.
    //

    public final DoubleBuffer getDoubleBuffer() {
        DoubleBuffer buffer = this.doubleBuffer;
        if (buffer != null) {
            return buffer;
        }
        freedError();
        return null;
    }

    /**
     * Copies len doubles starting at position into dst from ofs onward, then advances position by
     * len.
     */
    public final void get(double[] dst, int ofs, int len) {
        getDoubleBuffer().get(dst, ofs, len);
    }

    public final void get(double[] dst) {
        getDoubleBuffer().get(dst);
    }

    public final void put(DoubleBufferBackend buffer) {
        getDoubleBuffer().put(buffer.getDoubleBuffer());
    }

    public final void put(double[] src, int ofs, int len) {
        getDoubleBuffer().put(src, ofs, len);
    }

    public final void put(double[] src) {
        getDoubleBuffer().put(src);
    }

    public final double[] array() {
        return getDoubleBuffer().array();
    }

    public final DoubleBufferBackend slice() {
        return new DoubleBufferBackend(getDoubleBuffer().slice(), this);
    }

    public final DoubleBufferBackend duplicate() {
        return new DoubleBufferBackend(getDoubleBuffer().duplicate(), this);
    }

    public final DoubleBufferBackend asReadOnlyBuffer() {
        return new DoubleBufferBackend(getDoubleBuffer().asReadOnlyBuffer(), this);
    }

    public final double get() {
        return getDoubleBuffer().get();
    }

    public final void put(double value) {
        getDoubleBuffer().put(value);
    }

    /**
     * idx counts doubles, not bytes, and leaves position unchanged.
     */
    public final double get(int idx) {
        return getDoubleBuffer().get(idx);
    }

    public final void put(int idx, double value) {
        getDoubleBuffer().put(idx, value);
    }

    /**
     * Moves the remaining doubles to index 0, sets position to their count and sets limit to
     * capacity.
     */
    public final void compact() {
        getDoubleBuffer().compact();
    }

    public final boolean order() {
        return getDoubleBuffer().order() == ByteOrder.LITTLE_ENDIAN;
    }

    /**
     * Compares the remaining elements of both buffers in order.
     */
    public final int compareTo(DoubleBufferBackend other) {
        return getDoubleBuffer().compareTo(other.getDoubleBuffer());
    }

}
