/*
 * Heap-backed DoubleBufferProxy that forwards each operation directly to the __double_backend
 * field. Views made by slice, duplicate and asReadOnlyBuffer become a DirectDoubleBufferProxy when
 * the new backend is direct, or another HeapDoubleBufferProxy otherwise, and all of them share
 * __deallocator. Bulk array transfers are not declared here, so the versions inherited from
 * DoubleBufferProxy serve those hooks.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;

import valvirel.handle.privileged.ByteOrderAccessor;
import valvirel.host.nio.DoubleBufferBackend;

@Inaccessible
class HeapDoubleBufferProxy extends DoubleBufferProxy {

    /**
     * The superclass stores the backend and the deallocator.
     */
    HeapDoubleBufferProxy(DoubleBufferBackend backend, DirectByteBufferProxy.Deallocator deallocator) {
        super(backend, deallocator);
    }

    @Override
    public final boolean isReadOnly() {

        return __double_backend.isReadOnly();
    }

    @Override
    public final DoubleBufferProxy slice() {

        // Direct-or-heap is decided on the sliced backend, so a heap proxy can yield a direct
        // view.
        DoubleBufferBackend backend = __double_backend.slice();

        if (backend.isDirect()) {
            // Only the direct proxy is also handed this proxy as an extra argument.
            return new DirectDoubleBufferProxy(backend, __deallocator, this);
        }

        return new HeapDoubleBufferProxy(backend, __deallocator);
    }

    @Override
    public final DoubleBufferProxy duplicate() {

        DoubleBufferBackend backend = __double_backend.duplicate();

        if (backend.isDirect()) {
            return new DirectDoubleBufferProxy(backend, __deallocator, this);
        }

        return new HeapDoubleBufferProxy(backend, __deallocator);
    }

    @Override
    public final DoubleBufferProxy asReadOnlyBuffer() {

        DoubleBufferBackend backend = __double_backend.asReadOnlyBuffer();

        if (backend.isDirect()) {
            return new DirectDoubleBufferProxy(backend, __deallocator, this);
        }

        return new HeapDoubleBufferProxy(backend, __deallocator);
    }

    @Override
    public final double get() {

        return __double_backend.get();
    }

    @Override
    public final DoubleBufferProxy put(double b) {
        // Returns this so the hook can return its own guest buffer after the write.
        __double_backend.put(b);
        return this;
    }

    @Override
    public final double get(int index) {

        return __double_backend.get(index);
    }

    @Override
    public final DoubleBufferProxy put(int index, double b) {

        __double_backend.put(index, b);
        return this;
    }

    /**
     * Compaction happens entirely in the backend; this proxy object stays the same.
     */
    @Override
    public final DoubleBufferProxy compact() {

        __double_backend.compact();
        return this;
    }

    @Override
    public final boolean isDirect() {

        return __double_backend.isDirect();
    }

    @Override
    public final ByteOrder order() {

        // Converts the backend's host ByteOrder to the guest-side ByteOrder.
        return ByteOrderAccessor.convertToGuest(__double_backend.order());
    }
}
