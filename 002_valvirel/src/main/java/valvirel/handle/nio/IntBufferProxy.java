/*
 * Abstract base for host-side int buffer proxies, wrapping an IntBufferBackend that is also passed
 * to BufferProxy as the generic backend. Static factories build a backend from an int array
 * through __nio_backend, then pick DirectIntBufferProxy or HeapIntBufferProxy by whether the
 * backend reports itself direct, giving no deallocator. Bulk transfers, array access, string,
 * hash, equality and ordering are forwarded here to the backend, while single-element access and
 * views are left to subclasses.
 */
package valvirel.handle.nio;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.IntBuffer;

import valvirel.host.nio.IntBufferBackend;

@Inaccessible
public abstract class IntBufferProxy extends BufferProxy {

	/**
	 * Same object as the backend passed to super, kept under its int-specific type so int
	 * operations need no cast.
	 */
	IntBufferBackend __int_backend;

	IntBufferProxy(
			final IntBufferBackend backend,
			final DirectByteBufferProxy.Deallocator deallocator) {
		super(backend, deallocator);
		__int_backend = backend;
	}

	/**
	 * Capacity below zero throws IllegalArgumentException; capacity zero yields a buffer over an
	 * empty array. Factory-made proxies get a null deallocator, and a null third argument when
	 * direct.
	 */
	public static IntBufferProxy allocate(final int capacity) {
		if (capacity < 0) throw new IllegalArgumentException();
		final int[] array = new int[capacity];
		final IntBufferBackend backend = __nio_backend.wrap_int(array);
		return (backend.isDirect()) ?
				new DirectIntBufferProxy(backend, null, null) :
				new HeapIntBufferProxy(backend, null);
	}

	public static IntBufferProxy wrap(final int[] array, final int start, final int len) {
		final IntBufferBackend backend = __nio_backend.wrap_int(array, start, len);
		return (backend.isDirect()) ?
				new DirectIntBufferProxy(backend, null, null) :
				new HeapIntBufferProxy(backend, null);
	}

	public static IntBufferProxy wrap(final int[] array) {
		final IntBufferBackend backend = __nio_backend.wrap_int(array);
		return (backend.isDirect()) ?
				new DirectIntBufferProxy(backend, null, null) :
				new HeapIntBufferProxy(backend, null);
	}

	public IntBufferProxy get(final int[] dst, final int off, final int len) {
		__int_backend.get(dst, off, len);
		return this;
	}

	public IntBufferProxy get(final int[] dst) {
		__int_backend.get(dst);
		return this;
	}

	/**
	 * The source proxy's backend must be non-null; if it is null the assertion is logged and
	 * InternalError is thrown, so no partial transfer occurs.
	 */
	public IntBufferProxy put(final IntBufferProxy srcProxy) {
		final IntBufferBackend src = srcProxy.__int_backend;
		if (src != null) {
			__int_backend.put(src);
			return this;
		}
		VMLog.__assert(false, "should not happen");
		throw new InternalError("Unexpected error");
	}

	public IntBufferProxy put(final int[] src, final int param, final int len) {
		__int_backend.put(src, param, len);
		return this;
	}

	/**
	 * Final, so subclasses cannot change how a whole-array put is forwarded.
	 */
	public final IntBufferProxy put(final int[] src) {
		__int_backend.put(src);
		return this;
	}

	@Override public final boolean hasArray() { return __int_backend.hasArray(); }
	@Override public final int[] array() { return __int_backend.array(); }
	@Override public final int arrayOffset() { return __int_backend.arrayOffset(); }

	@Override public String toString() { return __int_backend.__toString(); }

	@Override public int hashCode() { return __int_backend.__hashCode(); }

	/**
	 * Only another IntBufferProxy can be equal; its backend is compared with __equals. If that
	 * backend is null the assertion call runs and control falls through to return false.
	 */
	@Override public boolean equals(final Object object) {
		if (object == this) return true;
		if (object instanceof IntBufferProxy) {
			final IntBufferBackend backend = ((IntBufferProxy) object).__int_backend;
			if (backend != null) return __int_backend.__equals(backend);
			VMLog.__assert(false, "should not happen");
		}
		return false;
	}

	/**
	 * The backend's raw comparison is passed through the inherited getCompareToResult before
	 * returning; a source without a backend raises InternalError after the assertion.
	 */
	public int compareTo(final IntBufferProxy other) {
		final IntBufferBackend backend = other.__int_backend;
		if (backend != null)
			return getCompareToResult(__int_backend.compareTo(backend));
		else {
			VMLog.__assert(false, "should not happen");
			throw new InternalError("Unexpected error");
		}
	}

	/**
	 * A non-proxy argument throws ClassCastException naming java.nio.IntBuffer as the target type;
	 * a null argument instead throws NullPointerException at getClass.
	 */
	@Override public int compareTo(final Object object) {
		if (object instanceof IntBufferProxy) return compareTo((IntBufferProxy) object);
		final StringBuilder builder = new StringBuilder();
		builder.append(object.getClass().getName());
		builder.append(" cannot be cast to ");
		builder.append(IntBuffer.class.getName());
		throw new ClassCastException(builder.toString());
	}

	public abstract IntBufferProxy slice();

	public abstract IntBufferProxy duplicate();

	public abstract IntBufferProxy asReadOnlyBuffer();

	public abstract int get();

	public abstract IntBufferProxy put(final int b);

	public abstract int get(final int index);

	public abstract IntBufferProxy put(final int index, final int b);

	public abstract IntBufferProxy compact();

	@Override
	public abstract boolean isDirect();

	public abstract ByteOrder order();
}
