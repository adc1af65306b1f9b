/*
 * Adapts a FloatBuffer: each method gets the buffer from getFloatBuffer, which throws IOError once
 * the field is null, and forwards to the same FloatBuffer call. The package-private constructor
 * limits creation to this package, for example ByteBufferBackend.asFloatBuffer and this class's
 * slice, duplicate and asReadOnlyBuffer. Those derived buffers share content with their source.
 * order() returns true only for little-endian.
 */
package valvirel.host.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.FloatBuffer;

@Inaccessible
public class FloatBufferBackend extends BufferBackend {
    /**
     * Same object as the base class's buffer, held with its exact type.
     */
    FloatBuffer floatBuffer;

    FloatBufferBackend(FloatBuffer buffer, BufferBackend parent) {
        super(buffer, parent);

        floatBuffer = buffer;
    }

    //
    // getFloatBuffer: specific, FloatBuffer handling
    //
    // slice(), duplicate() and asReadOnlyBuffer() needs to be converted
    // as well.
    //

    public final FloatBuffer getFloatBuffer() {
        FloatBuffer buffer = this.floatBuffer;
        if (buffer != null) {
            return buffer;
        }
        freedError();
        return null;
    }

    /**
     * Reads len floats from position into dst at ofs and advances position by len; it throws
     * BufferUnderflowException if fewer remain.
     */
    public final void get(float[] dst, int ofs, int len) {
        getFloatBuffer().get(dst, ofs, len);
    }

    public final void get(float[] dst) {
        getFloatBuffer().get(dst);
    }

    public final void put(FloatBufferBackend buffer) {
        getFloatBuffer().put(buffer.getFloatBuffer());
    }

    public final void put(float[] src, int ofs, int len) {
        getFloatBuffer().put(src, ofs, len);
    }

    public final void put(float[] src) {
        getFloatBuffer().put(src);
    }

    public final float[] array() {
        return getFloatBuffer().array();
    }

    public final FloatBufferBackend slice() {
        return new FloatBufferBackend(getFloatBuffer().slice(), this);
    }

    public final FloatBufferBackend duplicate() {
        return new FloatBufferBackend(getFloatBuffer().duplicate(), this);
    }

    public final FloatBufferBackend asReadOnlyBuffer() {
        return new FloatBufferBackend(getFloatBuffer().asReadOnlyBuffer(), this);
    }

    public final float get() {
        return getFloatBuffer().get();
    }

    public final void put(float value) {
        getFloatBuffer().put(value);
    }

    /**
     * idx counts floats from index 0 and does not move position.
     */
    public final float get(int idx) {
        return getFloatBuffer().get(idx);
    }

    public final void put(int idx, float value) {
        getFloatBuffer().put(idx, value);
    }

    /**
     * With position 1 and limit 4, the three remaining floats move to 0..2, position becomes 3 and
     * limit becomes capacity.
     */
    public final void compact() {
        getFloatBuffer().compact();
    }

    public final boolean order() {
        return getFloatBuffer().order() == ByteOrder.LITTLE_ENDIAN;
    }

    /**
     * Compares the remaining elements of both buffers in order.
     */
    public final int compareTo(FloatBufferBackend other) {
        return getFloatBuffer().compareTo(other.getFloatBuffer());
    }

}
