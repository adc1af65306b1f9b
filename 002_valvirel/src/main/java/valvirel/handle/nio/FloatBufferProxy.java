/*
 * Wraps a host FloatBufferBackend as the proxy behind a guest FloatBuffer, choosing a direct or
 * heap subclass from what the backend reports. The static factories build a backend from a float
 * array through the shared NIO backend and then pick the subclass. Bulk transfers, array access,
 * hashing, equality and ordering all forward to the backend held in __float_backend.
 * Single-element access, views, compaction, directness and byte order are left abstract for the
 * subclasses.
 */
package valvirel.handle.nio;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import valvirel.host.nio.FloatBufferBackend;

@Inaccessible
public abstract class FloatBufferProxy extends BufferProxy
{
    /**
     * A typed reference to the same backend passed to the superclass, kept so float-specific calls
     * need no cast.
     */
    FloatBufferBackend __float_backend;

    FloatBufferProxy(FloatBufferBackend backend, DirectByteBufferProxy.Deallocator deallocator)
    {
        super(backend, deallocator);
        this.__float_backend = backend;
    }

    public static FloatBufferProxy allocate(int capacity)
    {
        // allocate(0) yields an empty buffer; allocate(-1) throws IllegalArgumentException before
        // any array is created.
        if (capacity < 0)
        {
            throw new IllegalArgumentException();
        }
        float[] hb = new float[capacity];
        FloatBufferBackend backend = __nio_backend.wrap_float(hb);
        // The backend, not the caller, decides the proxy kind: a direct backend yields a
        // DirectFloatBufferProxy even for an array-sourced buffer. Both kinds are given a null
        // deallocator.
        if (backend.isDirect())
        {
            return new DirectFloatBufferProxy(backend, null, null);
        }
        return new HeapFloatBufferProxy(backend, null);
    }

    public static FloatBufferProxy wrap(float[] array, int offset, int length)
    {
        FloatBufferBackend backend =
            __nio_backend.wrap_float(array, offset, length);
        if (backend.isDirect())
        {
            return new DirectFloatBufferProxy(backend, null, null);
        }
        return new HeapFloatBufferProxy(backend, null);
    }

    public static FloatBufferProxy wrap(float[] array)
    {
        FloatBufferBackend backend = __nio_backend.wrap_float(array);
        if (backend.isDirect())
        {
            return new DirectFloatBufferProxy(backend, null, null);
        }
        return new HeapFloatBufferProxy(backend, null);
    }

    public FloatBufferProxy get(float[] dst, int offset, int length)
    {
        __float_backend.get(dst, offset, length);
        return this;
    }

    public FloatBufferProxy get(float[] dst)
    {
        __float_backend.get(dst);
        return this;
    }

    public FloatBufferProxy put(FloatBufferProxy proxy)
    {
        FloatBufferBackend backend = proxy.__float_backend;
        // The constructor always stores its backend argument here, so null means the source proxy
        // was built with a null backend. That case is reported through the VM log assertion and
        // then raised as InternalError, so the copy never runs.
        if (backend == null)
        {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("Unexpected error");
        }
        __float_backend.put(backend);
        return this;
    }

    public FloatBufferProxy put(float[] src, int offset, int length)
    {
        __float_backend.put(src, offset, length);
        return this;
    }

    /**
     * This method is final, as are the array accessors below, so subclasses cannot change how
     * whole-array writes and backing arrays are reached.
     */
    public final FloatBufferProxy put(float[] src)
    {
        __float_backend.put(src);
        return this;
    }

    @Override
    public final boolean hasArray()
    {
        return __float_backend.hasArray();
    }

    @Override
    public final float[] array()
    {
        return __float_backend.array();
    }

    @Override
    public final int arrayOffset()
    {
        return __float_backend.arrayOffset();
    }

    @Override
    public String toString()
    {
        return __float_backend.__toString();
    }

    @Override
    public int hashCode()
    {
        return __float_backend.__hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        else if (o instanceof FloatBufferProxy)
        {
            FloatBufferProxy other = (FloatBufferProxy) o;
            FloatBufferBackend backend = other.__float_backend;
            if (backend == null)
            {
                // Unlike put and compareTo, a missing backend here only logs the assertion and
                // falls through to false instead of throwing.
                VMLog.__assert(false, "should not happen");
            }
            else
            {
                return __float_backend.__equals(backend);
            }
        }
        return false;
    }

    public int compareTo(FloatBufferProxy fb)
    {
        FloatBufferBackend backend = fb.__float_backend;
        if (backend == null)
        {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("Unexpected error");
        }
        // The backends do the comparison, and their raw result is passed through
        // getCompareToResult before it is returned.
        return getCompareToResult(__float_backend.compareTo(backend));
    }

    @Override
    public int compareTo(Object o)
    {
        if (o instanceof FloatBufferProxy)
        {
            return compareTo((FloatBufferProxy) o);
        }
        // Arguments that are not proxies throw ClassCastException naming FloatBuffer, the
        // guest-visible type, rather than the proxy class.
        String msg = o.getClass().getName() + " cannot be cast to " +
            FloatBuffer.class.getName();
        throw new ClassCastException(msg);
    }

    /**
     * Left to the direct and heap subclasses; the hooks wrap the proxies returned by these view
     * methods in fresh guest buffers through newFloatBuffer.
     */
    public abstract FloatBufferProxy slice();

    public abstract FloatBufferProxy duplicate();

    public abstract FloatBufferProxy asReadOnlyBuffer();

    public abstract float get();

    public abstract FloatBufferProxy put(float f);

    public abstract float get(int index);

    public abstract FloatBufferProxy put(int index, float f);

    public abstract FloatBufferProxy compact();

    @Override
    public abstract boolean isDirect();

    public abstract ByteOrder order();
}
