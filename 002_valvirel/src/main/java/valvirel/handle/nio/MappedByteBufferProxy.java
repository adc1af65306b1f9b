/*
 * Serves as the base for proxies that stand in for memory-mapped byte buffers, sending the
 * concrete buffer operations here to a ByteBufferBackend held in the inherited __byte_backend
 * field. makeBuffer is the entry point for a mapping request. It asks the backend attached to a
 * FileChannelImpl for a mapped region and wraps the result in a direct or heap proxy, depending on
 * what that backend reports. Mapping controls (isLoaded, load, force), bulk transfers, toString,
 * hashCode, equals and compareTo all forward to the backend. Positional reads and writes, views
 * and typed accessors are left abstract for subclasses. Operations that take another proxy reach
 * into that proxy's backend, so both sides must carry one.
 */
package valvirel.handle.nio;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;

import valvirel.handle.nio.channels.FileChannelHooks;
import valvirel.host.nio.ByteBufferBackend;

import sun.nio.ch.FileChannelImpl;

/**
 *  @generate proxy-types -b
 */
@Inaccessible
public abstract class MappedByteBufferProxy extends ByteBufferProxy {
	/**
	 *  @verifier allow(.)
	 */
	MappedByteBufferProxy(ByteBufferBackend backend, DirectByteBufferProxy.Deallocator deallocator) {
		// Passes both arguments straight to the ByteBufferProxy constructor; this class declares
		// no state of its own.
		super(backend, deallocator);
	}

	/**
	 *  @verifier allow(java.nio.channels.FileChannel.map(Ljava/nio/channels/FileChannel$MapMode;JJ)Ljava/nio/MappedByteBuffer;)
	 */
	static MappedByteBufferProxy makeBuffer(FileChannelImpl fileChannel, int mapMode, long position, long size) throws IOException {
		// The mapping itself is done by the backend that FileChannelHooks has attached to the
		// channel, with the int mapMode code, position and size forwarded as they are. Any
		// IOException raised while mapping propagates to the caller.
		ByteBufferBackend backend = FileChannelHooks.getAttachedBackend(fileChannel)
													.map(mapMode, position, size);

		// The backend decides the proxy kind: a direct backend yields a DirectByteBufferProxy and
		// anything else a HeapMappedByteBufferProxy. Both must be MappedByteBufferProxy subtypes
		// to satisfy the return type.
		if (backend.isDirect()) {
			return new DirectByteBufferProxy(backend, null, null);
		}

		return new HeapMappedByteBufferProxy(backend, null);
	}

	// mapped stuff

	/**
	 *  @verifier allow(.)
	 */
	public final boolean isLoaded() {
		// Answered from the backend alone; the proxy keeps no loaded flag of its own.
		return __byte_backend.isLoaded();
	}

	/**
	 *  @verifier allow(.)
	 */
	@SuppressWarnings("cast")
	public final MappedByteBufferProxy load() {
		// Loading is done by the backend. Returning the receiver lets callers chain calls, as with
		// MappedByteBuffer.load.
		__byte_backend.load();
		return (MappedByteBufferProxy) this;
	}

	/**
	 *  @verifier allow(.)
	 */
	@SuppressWarnings("cast")
	public final MappedByteBufferProxy force() {
		// Writing changes back is the backend's job; the receiver is returned for chaining.
		__byte_backend.force();
		return (MappedByteBufferProxy) this;
	}

	// bulk methods

	@Override
	@SuppressWarnings("cast")
	public ByteBufferProxy get(byte[] dst, int offset, int length) {
		// The proxy does no bounds checking of its own before handing dst, offset and length to
		// the backend, and then returns itself.
		__byte_backend.get(dst, offset, length);
		return (ByteBufferProxy) this;
	}

	/**
	 * The whole-array variant uses the backend's single-argument get instead of being expanded
	 * here to get(dst, 0, dst.length).
	 */
	@Override
	@SuppressWarnings("cast")
	public ByteBufferProxy get(byte[] dst) {
		__byte_backend.get(dst);
		return (ByteBufferProxy) this;
	}

	/**
	 *  @verifier allow(.)
	 */
	@Override
	@SuppressWarnings("cast")
	public ByteBufferProxy put(ByteBufferProxy src) {
		// Copies from another proxy by handing that proxy's backend to this backend's put, so the
		// transfer runs backend to backend without element-wise reads through the proxies.
		ByteBufferBackend backend = src.__byte_backend;

		if (backend != null) {
			__byte_backend.put(backend);
			return (ByteBufferProxy) this;
		} else {
			// A source proxy with no backend breaks an invariant. It is reported through
			// VMLog.__assert and then raised as an InternalError, and in that case nothing has
			// been transferred.
			VMLog.__assert(false, "shouldn't happen");
			throw new InternalError("Unexpected error");
		}
	}

	/**
	 * The array-slice write is delegated to the backend with no local checks, and the receiver is
	 * returned.
	 */
	@Override
	@SuppressWarnings("cast")
	public ByteBufferProxy put(byte[] src, int offset, int length) {
		__byte_backend.put(src, offset, length);
		return (ByteBufferProxy) this;
	}

	// other stuff

	/**
	 *  @verifier allow(.)
	 */
	@Override
	public String toString() {
		// The text comes from the backend's __toString, so it reflects the backend's state.
		return __byte_backend.__toString();
	}

	/**
	 *  @verifier allow(.)
	 */
	@Override
	public int hashCode() {
		// The hash comes from the backend, which keeps hashCode consistent with equals, since
		// equals also compares backends.
		return __byte_backend.__hashCode();
	}

	/**
	 *  @verifier allow(.)
	 */
	@Override
	public boolean equals(Object ob) {
		// Identity shortcut, taken before any backend is touched.
		if (ob == (Object) this) {
			return true;
		}

		// Any ByteBufferProxy may compare equal, not only mapped ones. Null and non-proxy
		// arguments fail the instanceof test and return false.
		if (ob instanceof ByteBufferProxy) {
			ByteBufferBackend backend = ((ByteBufferProxy) ob).__byte_backend;

			if (backend != null) {
				return __byte_backend.__equals(backend);
			} else {
				// A proxy without a backend is reported as an invariant break; if the assertion
				// call returns, control falls through to return false.
				VMLog.__assert(false, "should not happen");
			}
		}

		return false;
	}

	/**
	 *  @verifier allow(.)
	 */
	@Override
	public int compareTo(ByteBufferProxy that) {
		// The ordering is computed by the two backends and then passed through getCompareToResult
		// before it is returned.
		ByteBufferBackend backend = that.__byte_backend;

		if (backend != null) {
			return getCompareToResult(__byte_backend.compareTo(backend));
		} else {
			// Unlike equals, a missing backend here ends in an InternalError, because no ordering
			// value can be produced.
			VMLog.__assert(false, "should not happen");
			throw new InternalError("Unexpected error");
		}
	}

	@Override
	public int compareTo(Object ob) {
		// Bridges the raw Comparable signature to the typed overload for proxies.
		if (ob instanceof ByteBufferProxy) {
			return compareTo((ByteBufferProxy) ob);
		}
		// The message mirrors a failed cast to ByteBuffer. A null argument fails earlier, with a
		// NullPointerException from getClass.
		String msg = ob.getClass().getName() + " cannot be cast to " + ByteBuffer.class.getName();
		throw new ClassCastException(msg);
	}

	/**
	 *  @verifier allow(slice)
	 */
	@Override
	public abstract ByteBufferProxy slice();

	/**
	 *  @verifier allow(duplicate)
	 */
	@Override
	public abstract ByteBufferProxy duplicate();

	/**
	 *  @verifier allow(asReadOnlyBuffer)
	 */
	@Override
	public abstract ByteBufferProxy asReadOnlyBuffer();

	/**
	 *  @verifier allow(get)
	 */
	@Override
	public abstract byte get();

	/**
	 *  @verifier allow(put)
	 */
	@Override
	public abstract ByteBufferProxy put(byte b);

	/**
	 *  @verifier allow(get)
	 */
	@Override
	public abstract byte get(int index);

	/**
	 *  @verifier allow(put)
	 */
	@Override
	public abstract ByteBufferProxy put(int index, byte b);

	/**
	 *  @verifier allow(compact)
	 */
	@Override
	public abstract ByteBufferProxy compact();

	/**
	 *  @verifier allow(isDirect)
	 */
	@Override
	public abstract boolean isDirect();

	/**
	 *  @verifier allow(getChar)
	 */
	@Override
	public abstract char getChar();

	/**
	 *  @verifier allow(putChar)
	 */
	@Override
	public abstract ByteBufferProxy putChar(char value);

	/**
	 *  @verifier allow(getChar)
	 */
	@Override
	public abstract char getChar(int index);

	/**
	 *  @verifier allow(putChar)
	 */
	@Override
	public abstract ByteBufferProxy putChar(int index, char value);

	/**
	 *  @verifier allow(asCharBuffer)
	 */
	@Override
	public abstract CharBufferProxy asCharBuffer();

	/**
	 *  @verifier allow(getShort)
	 */
	@Override
	public abstract short getShort();

	/**
	 *  @verifier allow(putShort)
	 */
	@Override
	public abstract ByteBufferProxy putShort(short value);

	/**
	 *  @verifier allow(getShort)
	 */
	@Override
	public abstract short getShort(int index);

	/**
	 *  @verifier allow(putShort)
	 */
	@Override
	public abstract ByteBufferProxy putShort(int index, short value);

	/**
	 *  @verifier allow(asShortBuffer)
	 */
	@Override
	public abstract ShortBufferProxy asShortBuffer();

	/**
	 *  @verifier allow(getInt)
	 */
	@Override
	public abstract int getInt();

	/**
	 *  @verifier allow(putInt)
	 */
	@Override
	public abstract ByteBufferProxy putInt(int value);

	/**
	 *  @verifier allow(getInt)
	 */
	@Override
	public abstract int getInt(int index);

	/**
	 *  @verifier allow(putInt)
	 */
	@Override
	public abstract ByteBufferProxy putInt(int index, int value);

	/**
	 *  @verifier allow(asIntBuffer)
	 */
	@Override
	public abstract IntBufferProxy asIntBuffer();

	/**
	 *  @verifier allow(getLong)
	 */
	@Override
	public abstract long getLong();

	/**
	 *  @verifier allow(putLong)
	 */
	@Override
	public abstract ByteBufferProxy putLong(long value);

	/**
	 *  @verifier allow(getLong)
	 */
	@Override
	public abstract long getLong(int index);

	/**
	 *  @verifier allow(putLong)
	 */
	@Override
	public abstract ByteBufferProxy putLong(int index, long value);

	/**
	 *  @verifier allow(asLongBuffer)
	 */
	@Override
	public abstract LongBufferProxy asLongBuffer();

	/**
	 *  @verifier allow(getFloat)
	 */
	@Override
	public abstract float getFloat();

	/**
	 *  @verifier allow(putFloat)
	 */
	@Override
	public abstract ByteBufferProxy putFloat(float value);

	/**
	 *  @verifier allow(getFloat)
	 */
	@Override
	public abstract float getFloat(int index);

	/**
	 *  @verifier allow(putFloat)
	 */
	@Override
	public abstract ByteBufferProxy putFloat(int index, float value);

	/**
	 *  @verifier allow(asFloatBuffer)
	 */
	@Override
	public abstract FloatBufferProxy asFloatBuffer();

	/**
	 *  @verifier allow(getDouble)
	 */
	@Override
	public abstract double getDouble();

	/**
	 *  @verifier allow(putDouble)
	 */
	@Override
	public abstract ByteBufferProxy putDouble(double value);

	/**
	 *  @verifier allow(getDouble)
	 */
	@Override
	public abstract double getDouble(int index);

	/**
	 *  @verifier allow(putDouble)
	 */
	@Override
	public abstract ByteBufferProxy putDouble(int index, double value);

	/**
	 *  @verifier allow(asDoubleBuffer)
	 */
	@Override
	public abstract DoubleBufferProxy asDoubleBuffer();
}
