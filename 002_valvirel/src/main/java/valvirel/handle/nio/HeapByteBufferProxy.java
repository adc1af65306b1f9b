/*
 * Carries out the byte buffer proxy operations by passing each call to the inherited
 * __byte_backend, a host-side ByteBufferBackend. Reads return the backend's value, while writes
 * and compact return this proxy so callers can chain. Slice, duplicate, asReadOnlyBuffer and the
 * typed views ask the backend for a new backend, then choose the proxy class from that result's
 * isDirect flag. Each proxy made this way receives the same __deallocator as this one, and the
 * direct variants also receive this proxy as a third argument.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.CharBufferBackend;
import valvirel.host.nio.DoubleBufferBackend;
import valvirel.host.nio.FloatBufferBackend;
import valvirel.host.nio.IntBufferBackend;
import valvirel.host.nio.LongBufferBackend;
import valvirel.host.nio.ShortBufferBackend;

@Inaccessible
class HeapByteBufferProxy extends ByteBufferProxy
{
    /* package-private */ HeapByteBufferProxy(ByteBufferBackend backend,
                                              DirectByteBufferProxy.Deallocator deallocator)
    {
        // Backend and deallocator are stored through the superclass; this class declares no fields
        // of its own.
        super(backend, deallocator);
    }

    @Override
    public final boolean isReadOnly()
    {
        // Read-only state comes from the backend on every call rather than being cached in the
        // proxy.
        return __byte_backend.isReadOnly();
    }

    @Override
    public final ByteBufferProxy slice()
    {
        // The backend produces the slice; this proxy only chooses a wrapper for it.
        ByteBufferBackend backend = __byte_backend.slice();
        // The proxy type follows the new backend rather than this proxy's own class, so a heap
        // proxy yields a direct proxy whenever the backend reports the result as direct.
        if(backend.isDirect())
        {
            // The direct variant takes this proxy as a third constructor argument, which the heap
            // constructor does not take. Both share this proxy's deallocator.
            return new DirectByteBufferProxy(backend, __deallocator, this);
        }
        // Heap result: same deallocator, and no reference back to this proxy.
        return new HeapByteBufferProxy(backend, __deallocator);
    }

    @Override
    public final ByteBufferProxy duplicate()
    {
        ByteBufferBackend backend = __byte_backend.duplicate();
        // Same backend-driven choice as slice, applied to a duplicate backend.
        if(backend.isDirect())
        {
            return new DirectByteBufferProxy(backend, __deallocator, this);
        }
        return new HeapByteBufferProxy(backend, __deallocator);
    }

    @Override
    public final ByteBufferProxy asReadOnlyBuffer()
    {
        ByteBufferBackend backend = __byte_backend.asReadOnlyBuffer();
        if(backend.isDirect())
        {
            return new DirectByteBufferProxy(backend, __deallocator, this);
        }
        return new HeapByteBufferProxy(backend, __deallocator);
    }

    @Override
    public final byte get()
    {
        return __byte_backend.get();
    }

    @Override
    public final ByteBufferProxy put(byte b)
    {
        __byte_backend.put(b);
        // Returning this rather than the backend's result gives a chainable proxy; the
        // guest-facing hooks return the guest buffer instead.
        return this;
    }

    @Override
    public final byte get(int index)
    {
        // Absolute accessors pass the index straight to the backend, so any bounds handling
        // belongs to the backend.
        return __byte_backend.get(index);
    }

    @Override
    public final ByteBufferProxy put(int index, byte b)
    {
        __byte_backend.put(index, b);
        return this;
    }

    @Override
    public final ByteBufferProxy compact()
    {
        // Compaction is done entirely by the backend, and this proxy is returned.
        __byte_backend.compact();
        return this;
    }

    @Override
    public final boolean isDirect()
    {
        return __byte_backend.isDirect();
    }

    @Override
    public final char getChar()
    {
        // Multi-byte values are encoded and decoded by the backend, so this class never deals with
        // byte order itself.
        return __byte_backend.getChar();
    }

    @Override
    public final ByteBufferProxy putChar(char x)
    {
        __byte_backend.putChar(x);
        return this;
    }

    @Override
    public final char getChar(int index)
    {
        return __byte_backend.getChar(index);
    }

    @Override
    public final ByteBufferProxy putChar(int index, char value)
    {
        __byte_backend.putChar(index, value);
        return this;
    }

    @Override
    public final CharBufferProxy asCharBuffer()
    {
        // Typed views follow the slice pattern: the backend creates the view backend, and its
        // isDirect flag chooses between the Direct and Heap proxy for that element type.
        CharBufferBackend backend = __byte_backend.asCharBuffer();
        if(backend.isDirect())
        {
            // The direct view shares this proxy's deallocator and receives this proxy as its third
            // argument.
            return new DirectCharBufferProxy(backend, __deallocator, this);
        }
        return new HeapCharBufferProxy(backend, __deallocator);
    }

    @Override
    public final short getShort()
    {
        return __byte_backend.getShort();
    }

    @Override
    public final ByteBufferProxy putShort(short value)
    {
        __byte_backend.putShort(value);
        return this;
    }

    @Override
    public final short getShort(int index)
    {
        return __byte_backend.getShort(index);
    }

    @Override
    public final ByteBufferProxy putShort(int index, short value)
    {
        __byte_backend.putShort(index, value);
        return this;
    }

    @Override
    public final ShortBufferProxy asShortBuffer()
    {
        // Short view, using the same selection rule as asCharBuffer.
        ShortBufferBackend backend = __byte_backend.asShortBuffer();
        if(backend.isDirect())
        {
            return new DirectShortBufferProxy(backend, __deallocator, this);
        }
        return new HeapShortBufferProxy(backend, __deallocator);
    }

    @Override
    public final int getInt()
    {
        return __byte_backend.getInt();
    }

    @Override
    public final ByteBufferProxy putInt(int value)
    {
        __byte_backend.putInt(value);
        return this;
    }

    @Override
    public final int getInt(int index)
    {
        return __byte_backend.getInt(index);
    }

    @Override
    public final ByteBufferProxy putInt(int index, int value)
    {
        __byte_backend.putInt(index, value);
        return this;
    }

    @Override
    public final IntBufferProxy asIntBuffer()
    {
        // Int view, chosen the same way from the int backend's isDirect flag.
        IntBufferBackend backend = __byte_backend.asIntBuffer();
        if(backend.isDirect())
        {
            return new DirectIntBufferProxy(backend, __deallocator, this);
        }
        return new HeapIntBufferProxy(backend, __deallocator);
    }

    @Override
    public final long getLong()
    {
        return __byte_backend.getLong();
    }

    @Override
    public final ByteBufferProxy putLong(long value)
    {
        __byte_backend.putLong(value);
        return this;
    }

    @Override
    public final long getLong(int index)
    {
        return __byte_backend.getLong(index);
    }

    @Override
    public final ByteBufferProxy putLong(int index, long value)
    {
        __byte_backend.putLong(index, value);
        return this;
    }

    @Override
    public final LongBufferProxy asLongBuffer()
    {
        // Long view, again choosing between DirectLongBufferProxy and HeapLongBufferProxy.
        LongBufferBackend backend = __byte_backend.asLongBuffer();
        if(backend.isDirect())
        {
            return new DirectLongBufferProxy(backend, __deallocator, this);
        }
        return new HeapLongBufferProxy(backend, __deallocator);
    }

    @Override
    public final float getFloat()
    {
        return __byte_backend.getFloat();
    }

    @Override
    public final ByteBufferProxy putFloat(float value)
    {
        __byte_backend.putFloat(value);
        return this;
    }

    @Override
    public final float getFloat(int index)
    {
        return __byte_backend.getFloat(index);
    }

    @Override
    public final ByteBufferProxy putFloat(int index, float value)
    {
        __byte_backend.putFloat(index, value);
        return this;
    }

    @Override
    public final FloatBufferProxy asFloatBuffer()
    {
        // Float view, again choosing its proxy from the float backend's isDirect flag.
        FloatBufferBackend backend = __byte_backend.asFloatBuffer();
        if(backend.isDirect())
        {
            return new DirectFloatBufferProxy(backend, __deallocator, this);
        }
        return new HeapFloatBufferProxy(backend, __deallocator);
    }

    @Override
    public final double getDouble()
    {
        return __byte_backend.getDouble();
    }

    @Override
    public final ByteBufferProxy putDouble(double value)
    {
        __byte_backend.putDouble(value);
        return this;
    }

    @Override
    public final double getDouble(int index)
    {
        return __byte_backend.getDouble(index);
    }

    @Override
    public final ByteBufferProxy putDouble(int index, double value)
    {
        __byte_backend.putDouble(index, value);
        return this;
    }

    @Override
    public final DoubleBufferProxy asDoubleBuffer()
    {
        // Last typed view: a direct double proxy also receives this proxy, while the heap one is
        // built from backend and deallocator only.
        DoubleBufferBackend backend = __byte_backend.asDoubleBuffer();
        if(backend.isDirect())
        {
            return new DirectDoubleBufferProxy(backend, __deallocator, this);
        }
        return new HeapDoubleBufferProxy(backend, __deallocator);
    }
}
