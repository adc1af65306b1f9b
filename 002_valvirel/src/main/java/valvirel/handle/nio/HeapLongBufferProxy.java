/*
 * Heap LongBuffer proxy that forwards each operation to the host LongBufferBackend inherited from
 * LongBufferProxy. slice, duplicate and asReadOnlyBuffer get a derived backend and wrap it in
 * DirectLongBufferProxy when that backend is direct, or in HeapLongBufferProxy otherwise. Either
 * way, the new proxy shares this proxy's deallocator.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;

import valvirel.handle.privileged.ByteOrderAccessor;
import valvirel.host.nio.LongBufferBackend;

@Inaccessible
class HeapLongBufferProxy extends LongBufferProxy {

    HeapLongBufferProxy(LongBufferBackend backend, DirectByteBufferProxy.Deallocator deallocator) {
        super(backend, deallocator);
    }

    @Override
    public final boolean isReadOnly() {
        return __long_backend.isReadOnly();
    }

    @Override
    public LongBufferProxy slice() {
        LongBufferBackend buffer = __long_backend.slice();
        if (buffer.isDirect()) {
            // The direct proxy also receives this proxy as a third argument, while the heap branch
            // passes only the backend and deallocator.
            return new DirectLongBufferProxy(buffer, __deallocator, this);
        } else {
            return new HeapLongBufferProxy(buffer, __deallocator);
        }
    }

    @Override
    public LongBufferProxy duplicate() {
        LongBufferBackend buffer = __long_backend.duplicate();
        if (buffer.isDirect()) {
            return new DirectLongBufferProxy(buffer, __deallocator, this);
        } else {
            return new HeapLongBufferProxy(buffer, __deallocator);
        }
    }

    @Override
    public LongBufferProxy asReadOnlyBuffer() {
        LongBufferBackend buffer = __long_backend.asReadOnlyBuffer();
        if (buffer.isDirect()) {
            return new DirectLongBufferProxy(buffer, __deallocator, this);
        } else {
            return new HeapLongBufferProxy(buffer, __deallocator);
        }
    }

    @Override
    public long get() {
        return __long_backend.get();
    }

    @Override
    public LongBufferProxy put(long i) {
        // Relative put relies on the backend to advance its position and enforce its limit.
        __long_backend.put(i);
        return this;
    }

    @Override
    public long get(int i) {
        return __long_backend.get(i);
    }

    @Override
    public LongBufferProxy put(int i, long j) {
        __long_backend.put(i, j);
        return this;
    }

    @Override
    public LongBufferProxy compact() {
        // Compaction happens entirely in the backend, and this proxy keeps no position state of
        // its own.
        __long_backend.compact();
        return this;
    }

    @Override
    public boolean isDirect() {
        return __long_backend.isDirect();
    }

    @Override
    public ByteOrder order() {
        // Converts the backend's host ByteOrder into the guest-side ByteOrder instance through
        // ByteOrderAccessor.
        return ByteOrderAccessor.convertToGuest(__long_backend.order());
    }

}
