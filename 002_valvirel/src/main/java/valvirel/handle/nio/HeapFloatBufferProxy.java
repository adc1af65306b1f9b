/*
 * Heap-backed FloatBufferProxy whose operations forward directly to the __float_backend field.
 * Views from slice, duplicate and asReadOnlyBuffer become a DirectFloatBufferProxy, which also
 * receives this proxy, when the new backend is direct, or a HeapFloatBufferProxy otherwise, and
 * they share __deallocator. Bulk array transfers are inherited from FloatBufferProxy.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;

import valvirel.handle.privileged.ByteOrderAccessor;
import valvirel.host.nio.FloatBufferBackend;

@Inaccessible
class HeapFloatBufferProxy extends FloatBufferProxy {

    /**
     * The backend and the deallocator are kept by the superclass.
     */
    HeapFloatBufferProxy(FloatBufferBackend backend, DirectByteBufferProxy.Deallocator deallocator) {
        super(backend, deallocator);
    }

    @Override
    public final boolean isReadOnly() {

        return __float_backend.isReadOnly();
    }

    @Override
    public final FloatBufferProxy slice() {

        // The derived backend, not this one, decides which proxy class is built.
        FloatBufferBackend backend = __float_backend.slice();

        if (backend.isDirect()) {
            return new DirectFloatBufferProxy(backend, __deallocator, this);
        }

        return new HeapFloatBufferProxy(backend, __deallocator);
    }

    @Override
    public final FloatBufferProxy duplicate() {

        FloatBufferBackend backend = __float_backend.duplicate();

        if (backend.isDirect()) {
            return new DirectFloatBufferProxy(backend, __deallocator, this);
        }

        return new HeapFloatBufferProxy(backend, __deallocator);
    }

    @Override
    public final FloatBufferProxy asReadOnlyBuffer() {

        FloatBufferBackend backend = __float_backend.asReadOnlyBuffer();

        if (backend.isDirect()) {
            return new DirectFloatBufferProxy(backend, __deallocator, this);
        }

        return new HeapFloatBufferProxy(backend, __deallocator);
    }

    @Override
    public final float get() {

        return __float_backend.get();
    }

    @Override
    public final FloatBufferProxy put(float b) {
        // Returning this lets the hook answer with its own guest buffer.
        __float_backend.put(b);
        return this;
    }

    @Override
    public final float get(int index) {

        return __float_backend.get(index);
    }

    @Override
    public final FloatBufferProxy put(int index, float b) {

        __float_backend.put(index, b);
        return this;
    }

    @Override
    public final FloatBufferProxy compact() {

        // The backend moves the remaining elements; the proxy identity does not change.
        __float_backend.compact();
        return this;
    }

    @Override
    public final boolean isDirect() {

        return __float_backend.isDirect();
    }

    /**
     * Unlike the other methods here, order is not final, so a subclass may override it; it
     * converts the host byte order to the guest value.
     */
    @Override
    public ByteOrder order() {

        return ByteOrderAccessor.convertToGuest(__float_backend.order());
    }
}
