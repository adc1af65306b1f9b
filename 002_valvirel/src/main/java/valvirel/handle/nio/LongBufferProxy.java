/*
 * Abstract base for long-buffer proxies that hands storage and element operations to a
 * LongBufferBackend. The static factories get a backend from the __nio_backend factory, then
 * choose a DirectLongBufferProxy or HeapLongBufferProxy according to backend.isDirect(). Bulk get
 * and put, array access, toString, hashCode, equals and compareTo delegate to the backend.
 * Single-element access, slicing and ordering are left to subclasses.
 */
package valvirel.handle.nio;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.LongBuffer;

import valvirel.host.nio.LongBufferBackend;

@Inaccessible
public abstract class
LongBufferProxy extends BufferProxy
{
	/**
	 * The same backend that is passed to the superclass, kept here with its long-specific type.
	 */
	LongBufferBackend		__long_backend;
	LongBufferProxy(LongBufferBackend backend,
			DirectByteBufferProxy.Deallocator deallocator) {
		super(backend, deallocator);
		__long_backend = backend;
	}
	static public LongBufferProxy
	allocate(int capacity) {
		// A negative capacity is rejected before any array is allocated; capacity 0 makes an empty
		// backing array.
		if(capacity < 0) throw new IllegalArgumentException();
		else {
			long[] array = new long[capacity];
			LongBufferBackend backend = __nio_backend.wrap_long(array);
			// The backend decides between direct and heap; the two null arguments are passed on to
			// the proxy constructor.
			if(backend.isDirect())
				return new DirectLongBufferProxy(backend, null, null);
			else return new HeapLongBufferProxy(backend, null);
		}
	}
	static public LongBufferProxy
	wrap(long[] array, int offset, int length) {
		LongBufferBackend backend = __nio_backend.wrap_long(array,
				offset, length);
		if(backend.isDirect())
			return new DirectLongBufferProxy(backend, null, null);
		else return new HeapLongBufferProxy(backend, null);
	}
	static public LongBufferProxy
	wrap(long[] array) {
		LongBufferBackend backend = __nio_backend.wrap_long(array);
		if(backend.isDirect())
			return new DirectLongBufferProxy(backend, null, null);
		else return new HeapLongBufferProxy(backend, null);
	}
	public abstract LongBufferProxy
	slice();
	public abstract LongBufferProxy
	duplicate();
	public abstract LongBufferProxy
	asReadOnlyBuffer();
	public abstract long
	get();
	public abstract LongBufferProxy
	put(long l);
	public abstract long
	get(int index);
	public abstract LongBufferProxy
	put(int index, long element);
	public abstract LongBufferProxy
	compact();
	public abstract boolean
	isDirect();
	public abstract ByteOrder
	order();
	public LongBufferProxy
	get(long[] rhs, int offset, int length) {
		__long_backend.get(rhs, offset, length);
		return this;
	}
	public LongBufferProxy
	get(long[] rhs) {
		__long_backend.get(rhs);
		return this;
	}
	public LongBufferProxy
	put(LongBufferProxy rhs) {
		// The constructor always sets __long_backend from its argument, so a null here means the
		// backend was never set. That case is asserted and then raised as InternalError instead of
		// being passed to the backend.
		LongBufferBackend backend = rhs.__long_backend;
		if(backend != null) {
			__long_backend.put(backend);
			return this;
		}
		else {
			VMLog.__assert(false, "should not happen");
			throw new InternalError("Unexpected error");
		}
	}
	public LongBufferProxy
	put(long[] rhs, int offset, int length) {
		__long_backend.put(rhs, offset, length);
		return this;
	}
	public final LongBufferProxy
	put(long[] rhs) {
		__long_backend.put(rhs);
		return this;
	}
	public final boolean
	hasArray() {
		return __long_backend.hasArray();
	}
	public final long[]
	array() {
		return __long_backend.array();
	}
	public final int
	arrayOffset() {
		return __long_backend.arrayOffset();
	}
	public String
	toString() {
		return __long_backend.__toString();
	}
	public int
	hashCode() {
		return __long_backend.__hashCode();
	}
	/**
	 * Equality is decided by the two backends' __equals. A proxy with a null backend trips the
	 * assertion and then falls through to false.
	 */
	public boolean
	equals(Object rhs) {
		if(rhs == this) return true;
		if(rhs instanceof LongBufferProxy) {
			LongBufferBackend backend = ((LongBufferProxy)rhs).__long_backend;
			if(backend != null)
				return __long_backend.__equals(backend);
			else VMLog.__assert(false, "should not happen");
		}
		return false;
	}
	/**
	 * The backend's raw comparison result goes through getCompareToResult before it is returned.
	 */
	public int
	compareTo(LongBufferProxy rhs) {
		LongBufferBackend backend = rhs.__long_backend;
		if(backend != null)
			return getCompareToResult(__long_backend.compareTo(backend));
		else {
			VMLog.__assert(false, "should not happen");
			throw new InternalError("Unexpected error");
		}
	}
	/**
	 * Non-proxy arguments get a ClassCastException with the same message format as
	 * LongBufferHooks.compareTo.
	 */
	public int
	compareTo(Object rhs) {
		if(rhs instanceof LongBufferProxy)
			return compareTo((LongBufferProxy)rhs);
		else {
			String message = rhs.getClass().getName() + " cannot be"
					+ " cast to " + LongBuffer.class.getName();
			throw new ClassCastException(message);
		}
	}
}
