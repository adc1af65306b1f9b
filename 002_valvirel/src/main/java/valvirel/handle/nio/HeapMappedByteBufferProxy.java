/*
 * Proxy behind guest HeapMappedByteBuffer objects. Every operation is delegated to the
 * ByteBufferBackend held in __byte_backend, and put-style methods and compact return this so proxy
 * calls chain. Operations that derive a new buffer (slice, duplicate, asReadOnlyBuffer and the
 * typed as*Buffer views) ask the backend for a new backend. They then pick a Direct or a Heap
 * proxy by asking that new backend whether it is direct. Every derived proxy receives the same
 * __deallocator, and Direct proxies are additionally given this proxy.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.CharBufferBackend;
import valvirel.host.nio.DoubleBufferBackend;
import valvirel.host.nio.FloatBufferBackend;
import valvirel.host.nio.IntBufferBackend;
import valvirel.host.nio.LongBufferBackend;
import valvirel.host.nio.ShortBufferBackend;

@Inaccessible
class HeapMappedByteBufferProxy
	extends MappedByteBufferProxy {

	/**
	 * Both arguments are handed to MappedByteBufferProxy; this class reaches the backend and
	 * deallocator only through the inherited __byte_backend and __deallocator.
	 */
	HeapMappedByteBufferProxy(ByteBufferBackend backend, DirectByteBufferProxy.Deallocator deallocator) {
		super(backend, deallocator);
	}

	@Override
	public final boolean isReadOnly() {
		// Read-only state lives in the backend, so a proxy built by asReadOnlyBuffer reports true
		// without a flag of its own.
		return __byte_backend.isReadOnly();
	}

	@Override
	public final ByteBufferProxy slice() {
		// The choice is made on the new backend, not this one: a direct slice becomes a
		// DirectByteBufferProxy that is also given this proxy, otherwise another
		// HeapMappedByteBufferProxy; both share __deallocator.
		ByteBufferBackend backend = __byte_backend.slice();
		return backend.isDirect()? new DirectByteBufferProxy(backend, __deallocator, this): new HeapMappedByteBufferProxy(backend, __deallocator);
	}

	@Override
	public final ByteBufferProxy duplicate() {
		// Same selection as slice, applied to a duplicate of the backend.
		ByteBufferBackend backend = __byte_backend.duplicate();
		return backend.isDirect()? new DirectByteBufferProxy(backend, __deallocator, this): new HeapMappedByteBufferProxy(backend, __deallocator);
	}

	@Override
	public final ByteBufferProxy asReadOnlyBuffer() {
		// Same selection again; the read-only backend decides both read-only state and which proxy
		// class wraps it.
		ByteBufferBackend backend = __byte_backend.asReadOnlyBuffer();
		return backend.isDirect()? new DirectByteBufferProxy(backend, __deallocator, this): new HeapMappedByteBufferProxy(backend, __deallocator);
	}

	@Override
	public final byte get() {
		return __byte_backend.get();
	}

	@Override
	public final ByteBufferProxy put(byte value) {
		// Returns this for chaining; the guest-side hook drops it and returns the guest buffer
		// instead.
		__byte_backend.put(value);
		return this;
	}

	@Override
	public final byte get(int index) {
		return __byte_backend.get(index);
	}

	@Override
	public final ByteBufferProxy put(int index, byte value) {
		__byte_backend.put(index, value);
		return this;
	}

	@Override
	public final ByteBufferProxy compact() {
		// Compacts the backend in place; the proxy object itself stays the same, so its guest
		// buffer keeps pointing at it.
		__byte_backend.compact();
		return this;
	}

	@Override
	public final boolean isDirect() {
		// Delegated rather than fixed, so this class can report true when the backend is direct.
		return __byte_backend.isDirect();
	}

	@Override
	public final char getChar() {
		return __byte_backend.getChar();
	}

	@Override
	public final ByteBufferProxy putChar(char value) {
		__byte_backend.putChar(value);
		return this;
	}

	@Override
	public final char getChar(int index) {
		return __byte_backend.getChar(index);
	}

	@Override
	public final ByteBufferProxy putChar(int index, char value) {
		__byte_backend.putChar(index, value);
		return this;
	}

	@Override
	public final CharBufferProxy asCharBuffer() {
		CharBufferBackend backend = __byte_backend.asCharBuffer();
		// A char view of a direct backend becomes a DirectCharBufferProxy, otherwise a
		// HeapCharBufferProxy; either carries this buffer's deallocator.
		return backend.isDirect()? new DirectCharBufferProxy(backend, __deallocator, this): new HeapCharBufferProxy(backend, __deallocator);
	}

	@Override
	public final short getShort() {
		return __byte_backend.getShort();
	}

	@Override
	public final ByteBufferProxy putShort(short value) {
		__byte_backend.putShort(value);
		return this;
	}

	@Override
	public final short getShort(int index) {
		return __byte_backend.getShort(index);
	}

	@Override
	public final ByteBufferProxy putShort(int index, short value) {
		__byte_backend.putShort(index, value);
		return this;
	}

	@Override
	public final ShortBufferProxy asShortBuffer() {
		ShortBufferBackend backend = __byte_backend.asShortBuffer();
		return backend.isDirect()? new DirectShortBufferProxy(backend, __deallocator, this): new HeapShortBufferProxy(backend, __deallocator);
	}

	@Override
	public final int getInt() {
		return __byte_backend.getInt();
	}

	@Override
	public final ByteBufferProxy putInt(int value) {
		__byte_backend.putInt(value);
		return this;
	}

	@Override
	public final int getInt(int index) {
		return __byte_backend.getInt(index);
	}

	@Override
	public final ByteBufferProxy putInt(int index, int value) {
		__byte_backend.putInt(index, value);
		return this;
	}

	@Override
	public final IntBufferProxy asIntBuffer() {
		IntBufferBackend backend = __byte_backend.asIntBuffer();
		// Int, long, float and double views follow the same rule as asCharBuffer, each with its
		// own Direct and Heap proxy class.
		return backend.isDirect()? new DirectIntBufferProxy(backend, __deallocator, this): new HeapIntBufferProxy(backend, __deallocator);
	}

	@Override
	public final long getLong() {
		return __byte_backend.getLong();
	}

	@Override
	public final ByteBufferProxy putLong(long value) {
		__byte_backend.putLong(value);
		return this;
	}

	@Override
	public final long getLong(int index) {
		return __byte_backend.getLong(index);
	}

	@Override
	public final ByteBufferProxy putLong(int index, long value) {
		__byte_backend.putLong(index, value);
		return this;
	}

	@Override
	public final LongBufferProxy asLongBuffer() {
		LongBufferBackend backend = __byte_backend.asLongBuffer();
		return backend.isDirect()? new DirectLongBufferProxy(backend, __deallocator, this): new HeapLongBufferProxy(backend, __deallocator);
	}

	@Override
	public final float getFloat() {
		return __byte_backend.getFloat();
	}

	@Override
	public final ByteBufferProxy putFloat(float value) {
		__byte_backend.putFloat(value);
		return this;
	}

	@Override
	public final float getFloat(int index) {
		return __byte_backend.getFloat(index);
	}

	@Override
	public final ByteBufferProxy putFloat(int index, float value) {
		__byte_backend.putFloat(index, value);
		return this;
	}

	@Override
	public final FloatBufferProxy asFloatBuffer() {
		FloatBufferBackend backend = __byte_backend.asFloatBuffer();
		return backend.isDirect()? new DirectFloatBufferProxy(backend, __deallocator, this): new HeapFloatBufferProxy(backend, __deallocator);
	}

	@Override
	public final double getDouble() {
		return __byte_backend.getDouble();
	}

	@Override
	public final ByteBufferProxy putDouble(double value) {
		__byte_backend.putDouble(value);
		return this;
	}

	@Override
	public final double getDouble(int index) {
		return __byte_backend.getDouble(index);
	}

	@Override
	public final ByteBufferProxy putDouble(int index, double value) {
		__byte_backend.putDouble(index, value);
		return this;
	}

	@Override
	public final DoubleBufferProxy asDoubleBuffer() {
		DoubleBufferBackend backend = __byte_backend.asDoubleBuffer();
		// As with every view here, the new proxy keeps the shared deallocator.
		return backend.isDirect()? new DirectDoubleBufferProxy(backend, __deallocator, this): new HeapDoubleBufferProxy(backend, __deallocator);
	}

}
