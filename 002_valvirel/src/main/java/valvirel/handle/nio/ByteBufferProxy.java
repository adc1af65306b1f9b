/*
 * Wraps a host-side ByteBufferBackend so guest code can use it as a byte buffer. The static
 * factories get a backend from the shared nio backend, then choose DirectByteBufferProxy or
 * HeapByteBufferProxy by asking that backend whether it is direct, and newHandle makes the same
 * choice for a backend that already exists. Bulk transfers, array access, byte order, equality,
 * hashing and comparison go straight to __byte_backend and return this for chaining.
 * Single-element and view operations stay abstract for the two subclasses. Byte orders are
 * converted between guest and host forms through ByteOrderAccessor on both reads and writes.
 */
package valvirel.handle.nio;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import valvirel.handle.privileged.ByteOrderAccessor;
import valvirel.host.nio.ByteBufferBackend;

/**
 * Handle for {@code ByteBufferBackend}
 */
@Inaccessible
public abstract class ByteBufferProxy extends BufferProxy {

    /** Backend holding the buffer's bytes */
    public ByteBufferBackend __byte_backend;

    /**
     * The backend goes to BufferProxy and is also kept here as its typed form, so byte-specific
     * calls need no cast; the deallocator is forwarded unchanged, and every factory in this class
     * passes null.
     */
    ByteBufferProxy(ByteBufferBackend byteBuffer, DirectByteBufferProxy.Deallocator deallocator) {
        super(byteBuffer, deallocator);
        this.__byte_backend = byteBuffer;
    }

    public static ByteBufferProxy allocateDirect(int capacity) {
        // A negative capacity is rejected before it reaches the backend; zero passes through to
        // allocateDirect_byte.
        if (capacity < 0)
            throw new IllegalArgumentException();
        ByteBufferBackend buffer = __nio_backend.allocateDirect_byte(capacity);
        // The proxy class follows what the backend reports, not which factory was called, so a
        // direct request that the backend serves from the heap still gets a HeapByteBufferProxy.
        if (buffer.isDirect())
            return new DirectByteBufferProxy(buffer, null, null);
        else
            return new HeapByteBufferProxy(buffer, null);
    }

    public static ByteBufferProxy allocate(int capacity) {
        if (capacity < 0)
            throw new IllegalArgumentException();

        // The array is created on this side and then wrapped, so the buffer starts over a fresh
        // array of capacity zero bytes, which Java initialises to 0.
        byte[] array = new byte[capacity];
        ByteBufferBackend buffer = __nio_backend.wrap_byte(array);
        if (buffer.isDirect())
            return new DirectByteBufferProxy(buffer, null, null);
        else
            return new HeapByteBufferProxy(buffer, null);
    }

    public static ByteBufferProxy wrap(byte[] array, int offset, int length) {
        // Offset and length are not checked here, so any range error comes from the backend's
        // wrap_byte.
        ByteBufferBackend buffer = __nio_backend.wrap_byte(array, offset, length);
        if (buffer.isDirect())
            return new DirectByteBufferProxy(buffer, null, null);
        else
            return new HeapByteBufferProxy(buffer, null);
    }

    public static ByteBufferProxy wrap(byte[] array) {
        ByteBufferBackend buffer = __nio_backend.wrap_byte(array);
        if (buffer.isDirect())
            return new DirectByteBufferProxy(buffer, null, null);
        else
            return new HeapByteBufferProxy(buffer, null);
    }

    /**
     * Bulk reads and writes hand the arguments to the backend and return this, so guest calls can
     * chain.
     */
    public ByteBufferProxy get(byte[] array, int offset, int length) {
        this.__byte_backend.get(array, offset, length);
        return this;
    }

    public ByteBufferProxy get(byte[] array) {
        this.__byte_backend.get(array);
        return this;
    }

    public ByteBufferProxy put(ByteBufferProxy buffer) {
        // Copies from another proxy by passing its backend to this backend's put. A proxy with a
        // null backend is reported through VMLog.__assert and then raised as InternalError.
        ByteBufferBackend byteBuffer = buffer.__byte_backend;
        if (byteBuffer != null) {
            this.__byte_backend.put(byteBuffer);
            return this;
        }
        VMLog.__assert(false, "shouldn't happen");
        throw new InternalError("Unexpected error");
    }

    public ByteBufferProxy put(byte[] array, int offset, int length) {
        this.__byte_backend.put(array, offset, length);
        return this;
    }

    /**
     * Declared final, unlike the ranged overload, so subclasses can override only the
     * offset/length form.
     */
    public final ByteBufferProxy put(byte[] array) {
        this.__byte_backend.put(array);
        return this;
    }

    /**
     * The array queries are final and answered by the backend, so direct and heap subclasses both
     * report the backend's own array state.
     */
    @Override
    public final boolean hasArray() {
        return __byte_backend.hasArray();
    }

    @Override
    public final byte[] array() {
        return __byte_backend.array();
    }

    @Override
    public final int arrayOffset() {
        return __byte_backend.arrayOffset();
    }

    @Override
    public String toString() {
        // toString, hashCode and equals use the backend's __-prefixed methods rather than the host
        // object's own overrides.
        return this.__byte_backend.__toString();
    }

    @Override
    public int hashCode() {
        return this.__byte_backend.__hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Returns true at once for the same proxy. Another ByteBufferProxy compares by its backend
        // through __equals. Any other object, null included, fails instanceof and gives false.
        if (obj == this)
            return true;

        if (obj instanceof ByteBufferProxy) {
            ByteBufferBackend byteBuffer = ((ByteBufferProxy) obj).__byte_backend;
            if (byteBuffer != null)
                return this.__byte_backend.__equals(byteBuffer);
            VMLog.__assert(false, "should not happen");
        }
        return false;
    }

    public int compareTo(ByteBufferProxy buffer) {
        ByteBufferBackend byteBuffer = buffer.__byte_backend;
        if (byteBuffer != null)
            return getCompareToResult(this.__byte_backend.compareTo(byteBuffer));

        VMLog.__assert(false, "should not happen");
        throw new InternalError("Unexpected error");
    }

    public final ByteOrder order() {
        // The backend holds a host ByteOrder, so the value is converted here and in the setter;
        // without that, guests would see host constants.
        return ByteOrderAccessor.convertToGuest(__byte_backend.order());
    }

    public final ByteBufferProxy order(ByteOrder order) {
        this.__byte_backend.order(ByteOrderAccessor.convertToHost(order));
        return this;
    }

    @Override
    public int compareTo(Object obj) {
        // Serves the untyped Comparable signature. Another ByteBufferProxy is sent to the typed
        // overload. Anything else raises ClassCastException, with a message naming the argument's
        // class and java.nio.ByteBuffer, the type the guest sees.
        if (obj instanceof ByteBufferProxy)
            return this.compareTo((ByteBufferProxy) obj);

        String errorMsg;
        errorMsg = obj.getClass().getName() ;
        errorMsg += " cannot be cast to ";
        errorMsg += ByteBuffer.class.getName();
        throw new ClassCastException(errorMsg);
    }

    // method from Buffer(ByteBuffer) class
    public abstract ByteBufferProxy slice();
    public abstract ByteBufferProxy duplicate();
    public abstract ByteBufferProxy asReadOnlyBuffer();

    public abstract byte get();
    public abstract ByteBufferProxy put(byte b);
    public abstract byte get(int index);
    public abstract ByteBufferProxy put(int index, byte b);
    public abstract ByteBufferProxy compact();
    @Override
    public abstract boolean isDirect();

    public abstract char getChar();
    public abstract ByteBufferProxy putChar(char value);
    public abstract char getChar(int index);
    public abstract ByteBufferProxy putChar(int index, char value);
    public abstract CharBufferProxy asCharBuffer();

    public abstract short getShort();
    public abstract ByteBufferProxy putShort(short value);
    public abstract short getShort(int index);
    public abstract ByteBufferProxy putShort(int index, short value);
    public abstract ShortBufferProxy asShortBuffer();

    public abstract int getInt();
    public abstract ByteBufferProxy putInt(int value);
    public abstract int getInt(int index);
    public abstract ByteBufferProxy putInt(int index, int value);
    public abstract IntBufferProxy asIntBuffer();

    public abstract long getLong();
    public abstract ByteBufferProxy putLong(long value);
    public abstract long getLong(int index);
    public abstract ByteBufferProxy putLong(int index, long value);
    public abstract LongBufferProxy asLongBuffer();

    public abstract float getFloat();
    public abstract ByteBufferProxy putFloat(float value);
    public abstract float getFloat(int index);
    public abstract ByteBufferProxy putFloat(int index, float value);
    public abstract FloatBufferProxy asFloatBuffer();

    public abstract double getDouble();
    public abstract ByteBufferProxy putDouble(double value);
    public abstract double getDouble(int index);
    public abstract ByteBufferProxy putDouble(int index, double value);
    public abstract DoubleBufferProxy asDoubleBuffer();

    /**
     * For code in this package that already holds a backend: it applies the factories'
     * direct-or-heap choice, with no deallocator.
     */
    static final ByteBufferProxy newHandle(ByteBufferBackend buffer) {
        if (buffer.isDirect())
            return new DirectByteBufferProxy(buffer, null, null);
        else
            return new HeapByteBufferProxy(buffer, null);
    }
}
