/*
 * Abstract base for proxies that back guest short buffers with a host-side ShortBufferBackend. It
 * routes bulk transfers, array access, toString, hashing, equality and ordering to that backend,
 * while subclasses supply the per-element operations, the view operations, order and isDirect. The
 * static factories build the backend first and then choose DirectShortBufferProxy or
 * HeapShortBufferProxy by asking the backend whether it is direct. Neither a deallocator nor the
 * third constructor argument is ever passed in these factories.
 */
package valvirel.handle.nio;

import sylara.misc.VMLog;

import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import valvirel.host.nio.ShortBufferBackend;

public abstract class ShortBufferProxy extends BufferProxy {
    /**
     * Typed copy of the backend that is also handed to super. It is set once in the constructor
     * and read directly from other proxies in put, equals and compareTo.
     */
    ShortBufferBackend __short_backend;

    ShortBufferProxy(final ShortBufferBackend __backend, final DirectByteBufferProxy.Deallocator __deallocator) {
        super(__backend, __deallocator);
        __short_backend = __backend;
    }

    public static ShortBufferProxy allocate(int capacity) {
        // A negative capacity throws IllegalArgumentException before any array is made; zero is
        // accepted and gives an empty buffer.
        if (capacity < 0) {
            throw new IllegalArgumentException();
        }

        short[] hb = new short[capacity];
        // Although a heap array is passed in, wrap_short may still return a direct backend, which
        // is why isDirect is checked next.
        ShortBufferBackend backend = __nio_backend.wrap_short(hb);
        if (backend.isDirect())
            return new DirectShortBufferProxy(backend, null, null);
        else
            return new HeapShortBufferProxy(backend, null);
    }

    public static ShortBufferProxy wrap(short[] array, int offset, int length) {
        ShortBufferBackend backend = __nio_backend.wrap_short(array, offset, length);
        if (backend.isDirect())
            return new DirectShortBufferProxy(backend, null, null);
        else
            return new HeapShortBufferProxy(backend, null);
    }

    public static ShortBufferProxy wrap(short[] array) {
        ShortBufferBackend backend = __nio_backend.wrap_short(array);
        if (backend.isDirect())
            return new DirectShortBufferProxy(backend, null, null);
        else
            return new HeapShortBufferProxy(backend, null);
    }

    public ShortBufferProxy get(short[] dst, int offset, int length) {
        __short_backend.get(dst, offset, length);
        return this;
    }

    public ShortBufferProxy get(short[] dst) {
        __short_backend.get(dst);
        return this;
    }

    public ShortBufferProxy put(ShortBufferProxy src) {
        ShortBufferBackend __short_backend;
        // The local variable shadows the field and holds the source's backend. A null backend is
        // treated as impossible: an assertion is logged and InternalError is thrown.
        if ((__short_backend = src.__short_backend) != null) {
            this.__short_backend.put(__short_backend);
            return this;
        } else {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("Unexpected error");
        }
    }

    public ShortBufferProxy put(short[] src, int offset, int length) {
        __short_backend.put(src, offset, length);
        return this;
    }

    /**
     * Declared final, so subclasses cannot change how whole-array puts or the array accessors
     * reach the backend.
     */
    public final ShortBufferProxy put(short[] src) {
        __short_backend.put(src);
        return this;
    }

    public final boolean hasArray() {
        return __short_backend.hasArray();
    }

    public final short[] array() {
        return __short_backend.array();
    }

    public final int arrayOffset() {
        return __short_backend.arrayOffset();
    }

    public String toString() {
        return __short_backend.__toString();
    }

    public int hashCode() {
        return __short_backend.__hashCode();
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof ShortBufferProxy) {
            ShortBufferBackend __short_backend;
            // If the other proxy has no backend, the assertion is logged and execution falls
            // through to return false instead of throwing.
            if ((__short_backend = ((ShortBufferProxy) obj).__short_backend) != null) {
                return this.__short_backend.__equals(__short_backend);
            } else {
                VMLog.__assert(false, "should not happen");
            }
        }

        return false;
    }

    public int compareTo(final ShortBufferProxy o) {
        ShortBufferBackend __short_backend;
        if ((__short_backend = o.__short_backend) != null) {
            // The backend's raw comparison result passes through getCompareToResult from
            // BufferProxy before it is returned.
            return getCompareToResult(this.__short_backend.compareTo(__short_backend));
        } else {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("Unexpected error");
        }
    }

    public int compareTo(Object obj) {
        if (obj instanceof ShortBufferProxy) {
            return compareTo((ShortBufferProxy) obj);
        } else {
            // A null obj throws NullPointerException from getClass rather than ClassCastException.
            throw new ClassCastException(obj.getClass().getName() + " cannot be cast to " + ShortBuffer.class.getName());
        }
    }

    /**
     * The abstract members are supplied by DirectShortBufferProxy and HeapShortBufferProxy, the
     * two classes the factories above instantiate.
     */
    public abstract ShortBufferProxy slice();
    public abstract ShortBufferProxy duplicate();
    public abstract ShortBufferProxy asReadOnlyBuffer();
    public abstract short get();
    public abstract ShortBufferProxy put(short c);
    public abstract short get(int index);
    public abstract ShortBufferProxy put(int index, short c);
    public abstract ShortBufferProxy compact();
    @Override
    public abstract boolean isDirect();
    public abstract ByteOrder order();
}
