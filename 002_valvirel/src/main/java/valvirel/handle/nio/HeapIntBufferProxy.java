/*
 * Implements the heap IntBuffer proxy by delegating each operation to the host IntBufferBackend
 * inherited from IntBufferProxy. slice, duplicate and asReadOnlyBuffer ask the backend for a
 * derived backend. They then choose DirectIntBufferProxy or HeapIntBufferProxy depending on
 * whether that backend reports itself as direct, and the new proxy shares this proxy's
 * deallocator. put and compact return this so calls can be chained.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;

import valvirel.handle.privileged.ByteOrderAccessor;
import valvirel.host.nio.IntBufferBackend;

@Inaccessible
class HeapIntBufferProxy extends IntBufferProxy {

    HeapIntBufferProxy(IntBufferBackend backend, DirectByteBufferProxy.Deallocator deallocator) {
        super(backend, deallocator);
    }

    @Override
    public final boolean isReadOnly() {
        return __int_backend.isReadOnly();
    }

    @Override
    public final IntBufferProxy slice() {
        IntBufferBackend buffer = __int_backend.slice();
        if (buffer.isDirect()) {
            // Only the direct variant receives this proxy as an extra argument. The heap variant
            // gets just the backend and the shared deallocator.
            return new DirectIntBufferProxy(buffer, __deallocator, this);
        } else {
            return new HeapIntBufferProxy(buffer, __deallocator);
        }
    }

    @Override
    public final IntBufferProxy duplicate() {
        IntBufferBackend buffer = __int_backend.duplicate();
        if (buffer.isDirect()) {
            return new DirectIntBufferProxy(buffer, __deallocator, this);
        } else {
            return new HeapIntBufferProxy(buffer, __deallocator);
        }
    }

    @Override
    public final IntBufferProxy asReadOnlyBuffer() {
        IntBufferBackend buffer = __int_backend.asReadOnlyBuffer();
        if (buffer.isDirect()) {
            return new DirectIntBufferProxy(buffer, __deallocator, this);
        } else {
            return new HeapIntBufferProxy(buffer, __deallocator);
        }
    }

    @Override
    public final int get() {
        return __int_backend.get();
    }

    @Override
    public final IntBufferProxy put(int i) {
        // Writes at the backend's current position, so any position advance or overflow check
        // comes from the backend.
        __int_backend.put(i);
        return this;
    }

    @Override
    public final int get(int i) {
        return __int_backend.get(i);
    }

    @Override
    public final IntBufferProxy put(int i, int j) {
        __int_backend.put(i, j);
        return this;
    }

    @Override
    public final IntBufferProxy compact() {
        __int_backend.compact();
        return this;
    }

    @Override
    public final boolean isDirect() {
        return __int_backend.isDirect();
    }

    @Override
    public ByteOrder order() {
        // The backend reports a host ByteOrder, which ByteOrderAccessor converts into the guest's
        // ByteOrder object before it is returned.
        return ByteOrderAccessor.convertToGuest(__int_backend.order());
    }

}
