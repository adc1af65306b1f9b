/*
 * Heap short buffer proxy that forwards each operation to the ShortBufferBackend held in the
 * inherited __short_backend field. Derived views are built by asking the backend for the new view
 * and then choosing a Direct or Heap proxy by whether that backend reports itself direct, so a
 * heap proxy can yield a direct one. Every view is given this proxy's __deallocator, and mutators
 * return this.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;

import valvirel.handle.privileged.ByteOrderAccessor;
import valvirel.host.nio.ShortBufferBackend;

@Inaccessible
class HeapShortBufferProxy extends ShortBufferProxy {
	HeapShortBufferProxy(
			final ShortBufferBackend backend,
			final DirectByteBufferProxy.Deallocator deallocator) {
		super(backend, deallocator);
	}

	@Override public final boolean isReadOnly() {
		return __short_backend.isReadOnly();
	}

	/**
	 * The view shares this proxy's __deallocator; when the backend turns out to be direct, the new
	 * DirectShortBufferProxy is also handed this proxy as its third argument.
	 */
	@Override public ShortBufferProxy slice() {
		final ShortBufferBackend backend = __short_backend.slice();
		return (backend.isDirect()) ?
				new DirectShortBufferProxy(backend, __deallocator, this) :
				new HeapShortBufferProxy(backend, __deallocator);
	}

	@Override public ShortBufferProxy duplicate() {
		final ShortBufferBackend backend = __short_backend.duplicate();
		return (backend.isDirect()) ?
				new DirectShortBufferProxy(backend, __deallocator, this) :
				new HeapShortBufferProxy(backend, __deallocator);
	}

	/**
	 * The read-only state comes from the backend returned by asReadOnlyBuffer; isReadOnly on the
	 * new proxy just asks that backend.
	 */
	@Override public ShortBufferProxy asReadOnlyBuffer() {
		final ShortBufferBackend backend = __short_backend.asReadOnlyBuffer();
		return (backend.isDirect()) ?
				new DirectShortBufferProxy(backend, __deallocator, this) :
				new HeapShortBufferProxy(backend, __deallocator);
	}

	@Override public short get() { return __short_backend.get(); }

	@Override public ShortBufferProxy put(final short b) {
		__short_backend.put(b);
		return this;
	}

	@Override public short get(final int index) {
		return __short_backend.get(index);
	}

	@Override public ShortBufferProxy put(final int index, final short b) {
		__short_backend.put(index, b);
		return this;
	}

	@Override public ShortBufferProxy compact() {
		__short_backend.compact();
		return this;
	}

	@Override public boolean isDirect() { return __short_backend.isDirect(); }

	/**
	 * The backend returns its own ByteOrder, which ByteOrderAccessor.convertToGuest maps to the
	 * guest's ByteOrder value before it leaves the proxy.
	 */
	@Override public ByteOrder order() {
		return ByteOrderAccessor.convertToGuest(__short_backend.order());
	}
}
