/*
 * Heap-backed CharBufferProxy that forwards each buffer operation to the CharBufferBackend
 * obtained from getCharBackend(). Derived views choose their proxy class from the new backend: if
 * it reports isDirect(), the result is a DirectCharBufferProxy that also receives this proxy,
 * otherwise another HeapCharBufferProxy. Every derived proxy shares this proxy's __deallocator.
 * Mutators return this, so the calling hook can return its own guest buffer.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;

import valvirel.handle.privileged.ByteOrderAccessor;
import valvirel.host.nio.CharBufferBackend;

@Inaccessible
@SuppressWarnings("WeakerAccess")
class HeapCharBufferProxy extends CharBufferProxy {

    /**
     * Backend and deallocator are stored by the superclass; nothing else is kept here.
     */
    HeapCharBufferProxy(CharBufferBackend backend, DirectByteBufferProxy.Deallocator deallocator) {
        super(backend, deallocator);
    }

    @Override
    public final boolean isReadOnly() {

        return getCharBackend().isReadOnly();
    }

    @Override
    public final CharBufferProxy slice() {

        // The direct-or-heap choice is made on the derived backend, not on this one, so a heap
        // proxy can produce a direct proxy.
        CharBufferBackend sliceBackend = getCharBackend().slice();

        if (sliceBackend.isDirect()) {
            // Direct proxies get this proxy as a third constructor argument, which heap proxies do
            // not.
            return new DirectCharBufferProxy(sliceBackend, __deallocator, this);
        }

        return new HeapCharBufferProxy(sliceBackend, __deallocator);
    }

    @Override
    public final CharBufferProxy duplicate() {

        CharBufferBackend duplicatedBackend = getCharBackend().duplicate();

        if (duplicatedBackend.isDirect()) {
            return new DirectCharBufferProxy(duplicatedBackend, __deallocator, this);
        }

        return new HeapCharBufferProxy(duplicatedBackend, __deallocator);
    }

    @Override
    public final CharBufferProxy asReadOnlyBuffer() {

        CharBufferBackend readOnlyBackend = getCharBackend().asReadOnlyBuffer();

        if (readOnlyBackend.isDirect()) {
            return new DirectCharBufferProxy(readOnlyBackend, __deallocator, this);
        }

        return new HeapCharBufferProxy(readOnlyBackend, __deallocator);
    }

    @Override
    public final char get() {

        return getCharBackend().get();
    }

    @Override
    public final CharBufferProxy put(char b) {
        getCharBackend().put(b);
        return this;
    }

    @Override
    public final char get(int index) {

        return getCharBackend().get(index);
    }

    @Override
    public final CharBufferProxy put(int index, char b) {

        getCharBackend().put(index, b);
        return this;
    }

    @Override
    public final CharBufferProxy compact() {

        getCharBackend().compact();
        return this;
    }

    @Override
    public final boolean isDirect() {

        return getCharBackend().isDirect();
    }

    /**
     * start and end go to the backend unchecked; any range check is the backend's.
     */
    @Override
    public final CharBufferProxy subSequence(int start, int end) {

        CharBufferBackend subSequenceBackend = getCharBackend().subSequence(start, end);

        if (subSequenceBackend.isDirect()) {
            return new DirectCharBufferProxy(subSequenceBackend, __deallocator, this);
        }

        return new HeapCharBufferProxy(subSequenceBackend, __deallocator);
    }

    @Override
    public final ByteOrder order() {

        // Translates the host backend's ByteOrder into the guest-side ByteOrder before it reaches
        // guest code.
        return ByteOrderAccessor.convertToGuest(getCharBackend().order());
    }
}
