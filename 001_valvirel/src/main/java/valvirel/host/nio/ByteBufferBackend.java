/*
 * Adapts a ByteBuffer: each call fetches the buffer through getByteBuffer, which throws IOError
 * once the field is null, then forwards to the matching ByteBuffer method. slice, duplicate,
 * asReadOnlyBuffer and the as*Buffer views wrap their results in new backends and pass this object
 * as parent. Those results share content with this buffer. Mapped buffers get load, force and
 * isLoaded, while other buffers treat load and force as no-ops and report themselves loaded. Byte
 * order crosses the boundary as a boolean, true for little-endian.
 */
package valvirel.host.nio;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;

@Inaccessible
public class ByteBufferBackend extends BufferBackend {
    /**
     * Same object as the base class's buffer, kept with its exact type so the forwarding methods
     * need no casts.
     */
    private ByteBuffer byteBuffer;

    public ByteBufferBackend(ByteBuffer byteBuffer, BufferBackend parent) {
        super(byteBuffer, parent);

        this.byteBuffer = byteBuffer;
    }

    /**
     * A buffer that is not mapped counts as loaded, so heap and plain direct buffers return true.
     */
    public final boolean isLoaded() {
        ByteBuffer byteBuffer = getByteBuffer();
        boolean result = true;

        if (byteBuffer instanceof MappedByteBuffer) {
            result = ((MappedByteBuffer) byteBuffer).isLoaded();
        }

        return result;
    }

    /**
     * Only a MappedByteBuffer does anything here; other buffers return without effect.
     */
    public final void load() {
        ByteBuffer byteBuffer = getByteBuffer();

        if (byteBuffer instanceof MappedByteBuffer) {
            ((MappedByteBuffer) byteBuffer).load();
        }
    }

    /**
     * Writes a mapped buffer's changes back to its file; other buffers return without effect.
     */
    public final void force() {
        ByteBuffer byteBuffer = getByteBuffer();

        if (byteBuffer instanceof MappedByteBuffer) {
            ((MappedByteBuffer) byteBuffer).force();
        }
    }

    /**
     * Creates a ByteBuffer[] but returns it as Object[], so only ByteBuffer values can be stored
     * in it. For example, makeByteBuffer(2) followed by putByteBuffer(a, 1, b) sets a[1] to b's
     * unwrapped ByteBuffer.
     */
    public static final Object[] makeByteBuffer(int capacity) {
        return new ByteBuffer[capacity];
    }

    public static final void putByteBuffer(Object[] array, int idx, ByteBufferBackend buffer) {
        array[idx] = buffer.getByteBuffer();
    }

    //
    // Delegate all calls to the wrapped ByteBuffer.
    //

    public final ByteBuffer getByteBuffer() {
        ByteBuffer buffer = this.byteBuffer;
        if (buffer != null) {
            return buffer;
        }
        freedError();
        return null;
    }

    /**
     * Copies length bytes from position into dst at offset and advances position by length; it
     * throws BufferUnderflowException if fewer bytes remain.
     */
    public void get(byte[] dst, int offset, int length) {
        getByteBuffer().get(dst, offset, length);
    }

    public void get(byte[] dst) {
        getByteBuffer().get(dst);
    }

    /**
     * Copies all of src's remaining bytes into this buffer and advances both positions.
     */
    public void put(ByteBufferBackend src) {
        getByteBuffer().put(src.getByteBuffer());
    }

    public void put(byte[] src, int offset, int length) {
        getByteBuffer().put(src, offset, length);
    }

    public void put(byte[] src) {
        getByteBuffer().put(src);
    }

    public byte[] array() {
        return getByteBuffer().array();
    }

    /**
     * Compares the remaining bytes of both buffers lexicographically.
     */
    public int compareTo(ByteBufferBackend other) {
        if (other == null) {
            VMLog.__assert(false, "should not be null");
        }
        return getByteBuffer().compareTo(other.getByteBuffer());
    }

    /**
     * ByteOrder has only two values, so false here means big-endian.
     */
    public boolean order() {
        return getByteBuffer().order() == ByteOrder.LITTLE_ENDIAN;
    }

    public void order(boolean little_endian) {
        getByteBuffer().order(little_endian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    }

    /**
     * The slice starts at the current position with capacity equal to remaining, and writes
     * through either backend show in the other.
     */
    public ByteBufferBackend slice() {
        return new ByteBufferBackend(getByteBuffer().slice(), this);
    }

    public ByteBufferBackend duplicate() {
        return new ByteBufferBackend(getByteBuffer().duplicate(), this);
    }

    public ByteBufferBackend asReadOnlyBuffer() {
        return new ByteBufferBackend(getByteBuffer().asReadOnlyBuffer(), this);
    }

    public byte get() {
        return getByteBuffer().get();
    }

    public void put(byte b) {
        getByteBuffer().put(b);
    }

    /**
     * Absolute forms take a byte index and leave position unchanged.
     */
    public byte get(int idx) {
        return getByteBuffer().get(idx);
    }

    public void put(int idx, byte b) {
        getByteBuffer().put(idx, b);
    }

    /**
     * Moves the bytes between position and limit to index 0, then sets position to that count and
     * limit to capacity. With position 2 and limit 5, three bytes move to 0..2 and position
     * becomes 3.
     */
    public void compact() {
        getByteBuffer().compact();
    }

    /**
     * Multi-byte reads and writes use the buffer's current order; relative forms advance position
     * by the value's size, 2 bytes for a char.
     */
    public char getChar() {
        return getByteBuffer().getChar();
    }

    public void putChar(char value) {
        getByteBuffer().putChar(value);
    }

    public char getChar(int idx) {
        return getByteBuffer().getChar(idx);
    }

    public void putChar(int idx, char value) {
        getByteBuffer().putChar(idx, value);
    }

    /**
     * The view covers the remaining bytes, so 10 remaining bytes give 5 chars. It takes the byte
     * order in force now, and a later order change here does not affect it.
     */
    public CharBufferBackend asCharBuffer() {
        return new CharBufferBackend(getByteBuffer().asCharBuffer(), this);
    }

    public short getShort() {
        return getByteBuffer().getShort();
    }


    public void putShort(short value) {
        getByteBuffer().putShort(value);
    }

    public short getShort(int idx) {
        return getByteBuffer().getShort(idx);
    }

    public void putShort(int idx, short value) {
        getByteBuffer().putShort(idx, value);
    }

    public ShortBufferBackend asShortBuffer() {
        return new ShortBufferBackend(getByteBuffer().asShortBuffer(), this);
    }

    public int getInt() {
        return getByteBuffer().getInt();
    }

    public void putInt(int value) {
        getByteBuffer().putInt(value);
    }

    /**
     * idx counts bytes, not ints, so getInt(4) reads bytes 4 to 7.
     */
    public int getInt(int idx) {
        return getByteBuffer().getInt(idx);
    }

    public void putInt(int idx, int value) {
        getByteBuffer().putInt(idx, value);
    }

    /**
     * Holds remaining/4 ints; with 10 remaining bytes the view has 2 ints and the last 2 bytes
     * fall outside it.
     */
    public IntBufferBackend asIntBuffer() {
        return new IntBufferBackend(getByteBuffer().asIntBuffer(), this);
    }

    public long getLong() {
        return getByteBuffer().getLong();
    }

    public void putLong(long value) {
        getByteBuffer().putLong(value);
    }

    public long getLong(int idx) {
        return getByteBuffer().getLong(idx);
    }

    public void putLong(int idx, long value) {
        getByteBuffer().putLong(idx, value);
    }

    public LongBufferBackend asLongBuffer() {
        return new LongBufferBackend(getByteBuffer().asLongBuffer(), this);
    }

    public float getFloat() {
        return getByteBuffer().getFloat();
    }

    public void putFloat(float value) {
        getByteBuffer().putFloat(value);
    }

    public float getFloat(int idx) {
        return getByteBuffer().getFloat(idx);
    }

    public void putFloat(int idx, float value) {
        getByteBuffer().putFloat(idx, value);
    }

    public FloatBufferBackend asFloatBuffer() {
        return new FloatBufferBackend(getByteBuffer().asFloatBuffer(), this);
    }

    public double getDouble() {
        return getByteBuffer().getDouble();
    }

    public void putDouble(double value) {
        getByteBuffer().putDouble(value);
    }

    public double getDouble(int idx) {
        return getByteBuffer().getDouble(idx);
    }

    public void putDouble(int idx, double value) {
        getByteBuffer().putDouble(idx, value);
    }

    /**
     * Each double takes 8 bytes, so 20 remaining bytes give a view of 2 doubles.
     */
    public DoubleBufferBackend asDoubleBuffer() {
        return new DoubleBufferBackend(getByteBuffer().asDoubleBuffer(), this);
    }
}
