/*
 * Intercepts guest invocations of java.nio.IntBuffer methods and routes them to the IntBufferProxy
 * attached to the buffer; each hook receives the receiver as __this. Factory hooks (allocate,
 * wrap) and view hooks (slice, duplicate, asReadOnlyBuffer) first build a proxy, then a guest
 * HeapIntBuffer object through newIntBuffer, which copies address and capacity into it and links
 * guest and proxy both ways. Mutating hooks return __this so chained guest calls see the same
 * object. Position, limit and mark changes are made only on the proxy side.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.IntBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.privileged.BufferAccessor;

@Inaccessible
public class IntBufferHooks {

	/**
	 * Public so other hook classes can resolve an int buffer's proxy; the generic lookup in
	 * NioBufferHooks is narrowed by a cast.
	 */
	public static IntBufferProxy getProxy(final IntBuffer buffer) {
		return (IntBufferProxy) NioBufferHooks.getProxy(buffer);
	}

	/**
	 * Every guest int buffer made here is of the guest class java/nio/HeapIntBuffer, whether the
	 * proxy behind it is direct or heap.
	 */
	private static final ObjectAccess<IntBuffer> HEAP_INT_BUFFER =
			new ObjectAccess<>(BuiltInSelfTest.IO, "java/nio/HeapIntBuffer");

	/**
	 * Address and capacity are written into the guest Buffer fields so guest code reading those
	 * fields directly sees the proxy's values; the tag and back-link are then set as for other
	 * buffers. Later position or limit changes are not copied back into the guest object here.
	 */
	static IntBuffer newIntBuffer(final IntBufferProxy reference) {
		final IntBuffer buffer = HEAP_INT_BUFFER.allocateInstance();

		BufferAccessor.setAddress(buffer, reference.address);
		BufferAccessor.setCapacity(buffer, reference.capacity);
		TagAccessor.getTag(buffer).reference = reference;
		reference.guestBuffer = buffer;
		return buffer;
	}

	/* Static initialization of the guest class is suppressed. */
	@MethodHookFor(method="java/nio/IntBuffer.<clinit>()V")
	public static void clinit(final Tag guest, final Class<?> instance) {
	}

	/**
	 * A negative capacity is rejected with IllegalArgumentException inside
	 * IntBufferProxy.allocate, before any guest object is allocated.
	 */
	@InvokeHookFor(method="java/nio/IntBuffer.allocate(I)Ljava/nio/IntBuffer;")
	public static IntBuffer allocate(final int capacity) {
		return newIntBuffer( IntBufferProxy.allocate(capacity));
	}

	/**
	 * The start and len arguments are passed unchanged to the backend's wrap_int, which handles
	 * range checking.
	 */
	@InvokeHookFor(method="java/nio/IntBuffer.wrap([III)Ljava/nio/IntBuffer;")
	public static IntBuffer wrap(final int[] array, final int start, final int len) {
		return newIntBuffer(IntBufferProxy.wrap(array, start, len));
	}

	@InvokeHookFor(method="java/nio/IntBuffer.wrap([I)Ljava/nio/IntBuffer;")
	public static IntBuffer wrap(final int[] array) {
		return newIntBuffer(IntBufferProxy.wrap(array));
	}

	@InvokeHookFor(method="java/nio/IntBuffer.get([III)Ljava/nio/IntBuffer;")
	public static IntBuffer get(final IntBuffer __this, final int[] dst, final int off, final int len) {
		getProxy(__this).get(dst, off, len);
		return __this;
	}

	@InvokeHookFor(method="java/nio/IntBuffer.get([I)Ljava/nio/IntBuffer;")
	public static IntBuffer get(final IntBuffer __this, final int[] dst) {
		getProxy(__this).get(dst);
		return __this;
	}

	/**
	 * The source's proxy must have a backend; otherwise IntBufferProxy.put asserts and throws
	 * InternalError.
	 */
	@InvokeHookFor(method="java/nio/IntBuffer.put(Ljava/nio/IntBuffer;)Ljava/nio/IntBuffer;")
	public static IntBuffer put(final IntBuffer __this, final IntBuffer src) {
		getProxy(__this).put(getProxy(src));
		return __this;
	}

	@InvokeHookFor(method="java/nio/IntBuffer.put([III)Ljava/nio/IntBuffer;")
	public static IntBuffer put(final IntBuffer __this, final int[] src, final int off, final int len) {
		getProxy(__this).put(src, off, len);
		return __this;
	}

	@InvokeHookFor(method="java/nio/IntBuffer.put([I)Ljava/nio/IntBuffer;")
	public static IntBuffer put(final IntBuffer __this, final int[] src) {
		getProxy(__this).put(src);
		return __this;
	}


	/**
	 * The array comes from the backend, so guest code sees whatever array the backend exposes.
	 */
	@InvokeHookFor(method="java/nio/IntBuffer.array()[I")
	public static int[] array(final IntBuffer __this) {
		return getProxy(__this).array();
	}

	@InvokeHookFor(method="java/nio/IntBuffer.toString()Ljava/lang/String;")
	public static String toString(final IntBuffer __this) {
		return getProxy(__this).toString();
	}

	@InvokeHookFor(method="java/nio/IntBuffer.hashCode()I")
	public static int hashCode(final IntBuffer __this) {
		return getProxy(__this).hashCode();
	}

	/**
	 * Identity short-cuts to true; null or any non-IntBuffer fails the instanceof test and yields
	 * false. Otherwise the two proxies decide, and IntBufferProxy.equals compares their backends.
	 */
	@InvokeHookFor(method="java/nio/IntBuffer.equals(Ljava/lang/Object;)Z")
	public static boolean equals(final IntBuffer __this, final Object other) {
		if (other == __this) return true;
		if (other instanceof IntBuffer) {
			final IntBufferProxy proxy = getProxy(__this);
			return proxy.equals(getProxy((IntBuffer) other));
		}
		return false;
	}

	@InvokeHookFor(method="java/nio/IntBuffer.compareTo(Ljava/nio/IntBuffer;)I")
	public static int compareTo(final IntBuffer __this, final IntBuffer anotherIntBuffer) {
		final IntBufferProxy proxy = getProxy(__this);
		return proxy.compareTo(getProxy(anotherIntBuffer));
	}

	/**
	 * Registered only for the listed JRE groups, for the compareTo(Object) descriptor. A
	 * non-IntBuffer argument raises ClassCastException with a message such as "java.lang.String
	 * cannot be cast to java.nio.IntBuffer"; a null argument fails the instanceof test and then
	 * throws NullPointerException at getClass.
	 */
	@InvokeHookFor(method="java/nio/IntBuffer.compareTo(Ljava/lang/Object;)I", jre={JREInfo.ANY_4, JREInfo.ANY_5,
			JREInfo.ANY_6, JREInfo.ANY_7})
	public static int compareTo(final IntBuffer __this, final Object otherObject) {
		if (otherObject instanceof IntBuffer) {
			final IntBufferProxy proxy = getProxy(__this);
			return proxy.compareTo(getProxy((IntBuffer) otherObject));
		} else {
			final StringBuilder builder = new StringBuilder();
			builder.append(otherObject.getClass().getName());
			builder.append(" cannot be cast to ");
			builder.append(IntBuffer.class.getName());
			throw new ClassCastException(builder.toString());
		}
	}

	/**
	 * Each view gets a fresh proxy and a fresh guest object through newIntBuffer, never the
	 * receiver itself.
	 */
	@InvokeHookFor(method="java/nio/IntBuffer.slice()Ljava/nio/IntBuffer;")
	public static IntBuffer slice(final IntBuffer __this) {
		return newIntBuffer(getProxy(__this).slice());
	}

	@InvokeHookFor(method="java/nio/IntBuffer.duplicate()Ljava/nio/IntBuffer;")
	public static IntBuffer duplicate(final IntBuffer __this) {
		return newIntBuffer(getProxy(__this).duplicate());
	}

	@InvokeHookFor(method="java/nio/IntBuffer.asReadOnlyBuffer()Ljava/nio/IntBuffer;")
	public static IntBuffer asReadOnlyBuffer(final IntBuffer __this) {
		return newIntBuffer(getProxy(__this).asReadOnlyBuffer());
	}

	@InvokeHookFor(method="java/nio/IntBuffer.get()I")
	public static int get(final IntBuffer __this) {
		return getProxy(__this).get();
	}

	@InvokeHookFor(method="java/nio/IntBuffer.put(I)Ljava/nio/IntBuffer;")
	public static IntBuffer put(final IntBuffer __this, final int b) {
		getProxy(__this).put(b);
		return __this;
	}

	@InvokeHookFor(method="java/nio/IntBuffer.get(I)I")
	public static int get(final IntBuffer __this, final int index) {
		return getProxy(__this).get(index);
	}

	@InvokeHookFor(method="java/nio/IntBuffer.put(II)Ljava/nio/IntBuffer;")
	public static IntBuffer put(final IntBuffer __this, final int index, final int b) {
		getProxy(__this).put(index, b);
		return __this;
	}

	@InvokeHookFor(method="java/nio/IntBuffer.compact()Ljava/nio/IntBuffer;")
	public static IntBuffer compact(final IntBuffer __this) {
		getProxy(__this).compact();
		return __this;
	}

	@InvokeHookFor(method="java/nio/IntBuffer.order()Ljava/nio/ByteOrder;")
	public static ByteOrder order(final IntBuffer __this) {
		return getProxy(__this).order();
	}

	@InvokeHookFor(method="java/nio/IntBuffer.capacity()I")
	public static int capacity(final IntBuffer __this) {
		return getProxy(__this).capacity();
	}

	@InvokeHookFor(method="java/nio/IntBuffer.position()I")
	public static int position(final IntBuffer __this) {
		return getProxy(__this).position();
	}

	/**
	 * The descriptor's return type is Buffer; returning the IntBuffer receiver satisfies it and
	 * keeps chaining on the same object.
	 */
	@InvokeHookFor(method="java/nio/IntBuffer.position(I)Ljava/nio/Buffer;")
	public static IntBuffer position(final IntBuffer __this, final int newPosition) {
		getProxy(__this).position(newPosition);
		return __this;
	}

	@InvokeHookFor(method="java/nio/IntBuffer.limit()I")
	public static int limit(final IntBuffer __this) {
		return getProxy(__this).limit();
	}

	@InvokeHookFor(method="java/nio/IntBuffer.limit(I)Ljava/nio/Buffer;")
	public static IntBuffer limit(final IntBuffer __this, final int newLimit) {
		getProxy(__this).limit(newLimit);
		return __this;
	}

	/**
	 * Only the proxy's mark changes; reset, clear, flip and rewind below likewise act on proxy
	 * state alone.
	 */
	@InvokeHookFor(method="java/nio/IntBuffer.mark()Ljava/nio/Buffer;")
	public static IntBuffer mark(final IntBuffer __this) {
		getProxy(__this).mark();
		return __this;
	}

	@InvokeHookFor(method="java/nio/IntBuffer.reset()Ljava/nio/Buffer;")
	public static IntBuffer reset(final IntBuffer __this) {
		getProxy(__this).reset();
		return __this;
	}

	@InvokeHookFor(method="java/nio/IntBuffer.clear()Ljava/nio/Buffer;")
	public static IntBuffer clear(final IntBuffer __this) {
		getProxy(__this).clear();
		return __this;
	}

	@InvokeHookFor(method="java/nio/IntBuffer.flip()Ljava/nio/Buffer;")
	public static IntBuffer flip(final IntBuffer __this) {
		getProxy(__this).flip();
		return __this;
	}

	@InvokeHookFor(method="java/nio/IntBuffer.rewind()Ljava/nio/Buffer;")
	public static IntBuffer rewind(final IntBuffer __this) {
		getProxy(__this).rewind();
		return __this;
	}

	@InvokeHookFor(method="java/nio/IntBuffer.remaining()I")
	public static int remaining(final IntBuffer __this) {
		return getProxy(__this).remaining();
	}

	@InvokeHookFor(method="java/nio/IntBuffer.hasRemaining()Z")
	public static boolean hasRemaining(final IntBuffer __this) {
		return getProxy(__this).hasRemaining();
	}

	@InvokeHookFor(method="java/nio/IntBuffer.isReadOnly()Z")
	public static boolean isReadOnly(final IntBuffer __this) {
		return getProxy(__this).isReadOnly();
	}

	@InvokeHookFor(method="java/nio/IntBuffer.hasArray()Z")
	public static boolean hasArray(final IntBuffer __this) {
		return getProxy(__this).hasArray();
	}

	/**
	 * Second descriptor for array() with an Object return type; it yields the same int array as
	 * the typed hook above.
	 */
	@InvokeHookFor(method="java/nio/IntBuffer.array()Ljava/lang/Object;")
	public static Object arrayObject(final IntBuffer __this) { return getProxy(__this).array(); }

	@InvokeHookFor(method="java/nio/IntBuffer.arrayOffset()I")
	public static int arrayOffset(final IntBuffer __this) {
		return getProxy(__this).arrayOffset();
	}

	@InvokeHookFor(method="java/nio/IntBuffer.isDirect()Z")
	public static boolean isDirect(final IntBuffer __this) {
		return getProxy(__this).isDirect();
	}
}
