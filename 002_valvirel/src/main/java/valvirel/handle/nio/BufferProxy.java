/*
 * Serves as the abstract base for objects standing in for guest NIO buffers, with position, limit
 * and mark state held in an attached host BufferBackend. The cursor methods forward to that
 * backend, and subclasses answer the type-specific queries. resetDirectFields copies the guest
 * Buffer's fields into the proxy and pushes them to the backend.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.Buffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.handle.privileged.BufferAccessor;
import valvirel.host.nio.BufferBackend;
import valvirel.host.nio.NioBackend;

@Inaccessible
public abstract class BufferProxy {

	/**
	 * Shared by every proxy instance.
	 */
	public static NioBackend __nio_backend = NioBackend.getInstance();
	BufferBackend attachedBackend;
	DirectByteBufferProxy.Deallocator __deallocator;

	/**
	 * Placeholder values; the constructor replaces capacity with the backend's, and
	 * resetDirectFields replaces both.
	 */
	long address = 0;
	int capacity = -1;
	protected Buffer guestBuffer;

	/**
	 * Reads address, capacity, limit and position from the guest Buffer and hands all four to the
	 * backend, which must be non-null.
	 */
	void resetDirectFields(Buffer guestBuffer) {
		address = BufferAccessor.getAddress(guestBuffer);
		capacity = BufferAccessor.getCapacity(guestBuffer);
		attachedBackend.resetDirectFields(address, capacity, BufferAccessor.getLimit(guestBuffer), BufferAccessor.getPosition(guestBuffer));
	}

	/**
	 * Unwraps a proxy to its guest buffer; any other attachment, null included, is returned as is.
	 */
	protected static Object getGuestAttachment(Object attachment) {
		if(attachment instanceof BufferProxy) {
			return ((BufferProxy)attachment).guestBuffer;
		}
		return attachment;
	}

	BufferProxy(BufferBackend attachedBackend, DirectByteBufferProxy.Deallocator cleaner) {
		if(attachedBackend == null) {
			// When this check is off, construction goes on and the capacity read below throws
			// NullPointerException.
			BuiltInSelfTest.IO.failIfEnabled("should not happen");
		}
		this.attachedBackend = attachedBackend;
		this.__deallocator = cleaner;
		this.capacity = attachedBackend.capacity();
	}

	/**
	 * Maps cmp to its sign: (cmp >> 31) is -1 for negatives, (-cmp >>> 31) is 1 for positives, so
	 * 5 gives 1, -3 gives -1 and 0 gives 0.
	 */
	int getCompareToResult(int cmp) {
		return (cmp >> 31) | (-cmp >>> 31);
	}

    /**
     * Reads the backend, not the cached capacity field.
     */
    public final int capacity() {
        return attachedBackend.capacity();
    }

    public final int position() {
        return attachedBackend.position();
    }

    public final void position(int newPosition) {
        attachedBackend.position(newPosition);

    }

    public final int limit() {
        return attachedBackend.limit();
    }

    public final void limit(int newLimit) {
		attachedBackend.limit(newLimit);
    }

    public final void mark() {
   		attachedBackend.mark();
    }

    public final void reset() {
  		attachedBackend.reset();
   }

    public final void clear() {
		attachedBackend.clear();
   }

    public final void flip() {
		attachedBackend.flip();
   }

    public final void rewind() {
		attachedBackend.rewind();
   }

    public final int remaining() {
        return attachedBackend.remaining();
    }

    public final boolean hasRemaining() {
        return attachedBackend.hasRemaining();
   }

    public abstract boolean isReadOnly();

    public abstract boolean hasArray();

    public abstract Object array();

    public abstract int arrayOffset();

    public abstract boolean isDirect();

    public abstract int compareTo(Object thatO);
}
