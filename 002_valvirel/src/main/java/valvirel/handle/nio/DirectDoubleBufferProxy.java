/*
 * Direct-buffer proxy over a double backend that adds the guest attachment, native address,
 * capacity and a cleaner to the heap proxy's state. The constructor sets all of these once, and
 * the accessors only read them.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import valvirel.host.nio.DoubleBufferBackend;

import sun.misc.Cleaner;

@Inaccessible
final class DirectDoubleBufferProxy extends HeapDoubleBufferProxy {

	private final Object viewedBuffer;
	private final Cleaner cleaner;

	// ***************************************************************************
	// Constructor
	// ***************************************************************************
	DirectDoubleBufferProxy(DoubleBufferBackend cb, DirectByteBufferProxy.Deallocator deallocator,
			Object guestAttachment) {

		super(cb, deallocator);
		viewedBuffer = BufferProxy.getGuestAttachment(guestAttachment);
		// Address and capacity come from the backend once the superclass constructor has returned.
		address = cb.getNativeAddress();
		capacity = cb.capacity();
		// only a buffer that owns its memory gets a real cleaner
		if (deallocator == null) {
			// The deallocator is built from the backend, not from this proxy, so the cleaner's
			// action does not keep the proxy reachable. The cleaner runs that action once, when
			// the proxy becomes phantom reachable.
			__deallocator = new DirectByteBufferProxy.Deallocator(cb);
			cleaner = Cleaner.create(this, __deallocator);
		} else {
			cleaner = DirectByteBufferProxy.getNopCleaner();
		}

	}

	// ***************************************************************************
	// DirectBuffer methods
	// ***************************************************************************
	public long address() {

		// Computed by getGuestAddress from this proxy, not read from the address field directly.
		return DirectByteBufferProxy.getGuestAddress(this);
	}

	public final Object viewedBuffer() {

		return viewedBuffer;
	}

	public final Cleaner cleaner() {

		return cleaner;
	}

}
