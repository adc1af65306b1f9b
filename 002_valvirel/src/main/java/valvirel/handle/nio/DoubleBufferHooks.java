/*
 * Implements the guest's java.nio.DoubleBuffer methods as static hooks, each bound to one method
 * descriptor by its annotation. A hook takes the guest buffer as its first argument, looks up the
 * DoubleBufferProxy paired with it through getProxy, and forwards the call. Calls that produce a
 * buffer (allocate, wrap, slice, duplicate, asReadOnlyBuffer) build a proxy first and then hand it
 * to newDoubleBuffer, which creates the guest object and links the two. State-changing hooks
 * return the guest buffer they were given, not the proxy's return value, so callers chaining calls
 * keep the object they started with.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.privileged.BufferAccessor;

@Inaccessible
public class DoubleBufferHooks
{
	/**
	 * The cast assumes every buffer reaching these hooks was paired with a DoubleBufferProxy; a
	 * proxy of another element type makes this throw ClassCastException.
	 */
	public static DoubleBufferProxy getProxy(DoubleBuffer buffer)
	{
		return (DoubleBufferProxy) NioBufferHooks.getProxy(buffer);
	}

	/**
	 * Instance source for the guest class java/nio/HeapDoubleBuffer; in this class only
	 * newDoubleBuffer uses it, so every buffer these hooks create has that class whatever the
	 * proxy's kind.
	 */
	private static final ObjectAccess<DoubleBuffer> HEAP_DOUBLE_BUFFER =
	        new ObjectAccess<DoubleBuffer>(BuiltInSelfTest.IO, "java/nio/HeapDoubleBuffer");

	// Allocates a guest heap buffer without running its constructor and binds it to the proxy.
	static DoubleBuffer newDoubleBuffer(DoubleBufferProxy reference)
	{
		DoubleBuffer buffer = HEAP_DOUBLE_BUFFER.allocateInstance();

		// With no constructor run, the fields the guest code reads are still at their defaults, so
		// the address and capacity must be copied from the proxy before the buffer is handed out.
		BufferAccessor.setAddress(buffer, reference.address);
		BufferAccessor.setCapacity(buffer, reference.capacity);
		// Links both ways: the guest buffer's tag points at the proxy and the proxy's guestBuffer
		// points back. Skipping either leaves one side unable to reach the other.
		TagAccessor.getTag(buffer).reference = reference;
		reference.guestBuffer = buffer;

		return buffer;
	}

	/**
	 * Empty body: the hook does no work for the DoubleBuffer class initializer.
	 */
	@MethodHookFor(method = "java/nio/DoubleBuffer.<clinit>()V")
	public static void clinit(Tag tag, Class cl)
	{}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.allocate(I)Ljava/nio/DoubleBuffer;")
	public static DoubleBuffer allocate(int capacity)
	{
		// Checking the capacity is left to DoubleBufferProxy.allocate, which throws
		// IllegalArgumentException for a negative value before any guest object is made.
		return newDoubleBuffer(DoubleBufferProxy.allocate(capacity));
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.wrap([DII)Ljava/nio/DoubleBuffer;")
	public static DoubleBuffer wrap(double[] array, int offset, int length)
	{
		// The offset and length are not checked here; the proxy's backend receives them unchanged.
		return newDoubleBuffer(DoubleBufferProxy.wrap(array, offset, length));
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.wrap([D)Ljava/nio/DoubleBuffer;")
	public static DoubleBuffer wrap(double[] array)
	{
		return newDoubleBuffer(DoubleBufferProxy.wrap(array));
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.get([DII)Ljava/nio/DoubleBuffer;")
	public static DoubleBuffer get(DoubleBuffer buffer, double[] array, int offset, int length)
	{
		// The proxy's own return value is dropped so the guest receives the same buffer it called
		// on.
		getProxy(buffer).get(array, offset, length);

		return buffer;
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.get([D)Ljava/nio/DoubleBuffer;")
	public static DoubleBuffer get(DoubleBuffer buffer, double[] array)
	{
		getProxy(buffer).get(array);

		return buffer;
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.put(Ljava/nio/DoubleBuffer;)Ljava/nio/DoubleBuffer;")
	public static DoubleBuffer put(DoubleBuffer buffer, DoubleBuffer source)
	{
		// Both the target and the source are resolved to proxies, and the copy runs between their
		// backends; the source must therefore also be a buffer with a DoubleBufferProxy.
		getProxy(buffer).put(getProxy(source));

		return buffer;
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.put([DII)Ljava/nio/DoubleBuffer;")
	public static DoubleBuffer put(DoubleBuffer buffer, double[] array, int offset, int length)
	{
		getProxy(buffer).put(array, offset, length);

		return buffer;
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.put([D)Ljava/nio/DoubleBuffer;")
	public static DoubleBuffer put(DoubleBuffer buffer, double[] array)
	{
		getProxy(buffer).put(array);

		return buffer;
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.array()[D")
	public static double[] array(DoubleBuffer buffer)
	{
		// Shares its result with arrayObject, which serves the Object-returning descriptor of
		// array().
		return getProxy(buffer).array();
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.toString()Ljava/lang/String;")
	public static String toString(DoubleBuffer buffer)
	{
		return getProxy(buffer).toString();
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.hashCode()I")
	public static int hashCode(DoubleBuffer buffer)
	{
		return getProxy(buffer).hashCode();
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.equals(Ljava/lang/Object;)Z")
	public static boolean equals(DoubleBuffer buffer, Object obj)
	{
		// The identity check runs first and needs no proxy lookup. A null or non-DoubleBuffer
		// argument fails the instanceof test and returns false.
		if(obj == buffer)
		{
			return true;
		}

		if(obj instanceof DoubleBuffer)
		{
			// Equality is decided by the proxies, so two different guest buffers can compare
			// equal.
			return getProxy(buffer).equals(getProxy((DoubleBuffer) obj));
		}

		return false;
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.compareTo(Ljava/nio/DoubleBuffer;)I")
	public static int compareTo(DoubleBuffer buffer, DoubleBuffer other)
	{
		return getProxy(buffer).compareTo(getProxy(other));
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.compareTo(Ljava/lang/Object;)I")
	public static int compareTo(DoubleBuffer buffer, Object obj)
	{
		// Serves the Object-taking descriptor of compareTo; a DoubleBuffer argument takes the same
		// path as the typed overload above.
		if(obj instanceof DoubleBuffer)
		{
			return getProxy(buffer).compareTo(getProxy((DoubleBuffer) obj));
		}

		// A non-DoubleBuffer argument ends here with ClassCastException; a null argument throws
		// NullPointerException from obj.getClass() before the message is built.
		throw new ClassCastException(obj.getClass().getName() + " cannot be cast to " +
		                             DoubleBuffer.class.getName());
	}

	// -----------------------------------------------------------------------------------------------------------------

	@InvokeHookFor(method = "java/nio/DoubleBuffer.slice()Ljava/nio/DoubleBuffer;")
	public static DoubleBuffer slice(DoubleBuffer buffer)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		// Each call gets a new proxy from the current one and a new guest object from
		// newDoubleBuffer, so the result is never the same object as the receiver.
		return newDoubleBuffer(proxy.slice());
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.duplicate()Ljava/nio/DoubleBuffer;")
	public static DoubleBuffer duplicate(DoubleBuffer buffer)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		return newDoubleBuffer(proxy.duplicate());
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.asReadOnlyBuffer()Ljava/nio/DoubleBuffer;")
	public static DoubleBuffer asReadOnlyBuffer(DoubleBuffer buffer)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		return newDoubleBuffer(proxy.asReadOnlyBuffer());
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.get()D")
	public static double get(DoubleBuffer buffer)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		return proxy.get();
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.put(D)Ljava/nio/DoubleBuffer;")
	public static DoubleBuffer put(DoubleBuffer buffer, double value)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		// The single-value and indexed get and put hooks pass straight to abstract proxy methods,
		// so bounds and read-only checks depend on the concrete proxy class.
		proxy.put(value);

		return buffer;
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.get(I)D")
	public static double get(DoubleBuffer buffer, int index)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		return proxy.get(index);
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.put(ID)Ljava/nio/DoubleBuffer;")
	public static DoubleBuffer put(DoubleBuffer buffer, int index, double value)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		proxy.put(index, value);

		return buffer;
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.compact()Ljava/nio/DoubleBuffer;")
	public static DoubleBuffer compact(DoubleBuffer buffer)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		// Compacting changes the proxy's state in place; no new guest object is created, unlike
		// slice or duplicate.
		proxy.compact();

		return buffer;
	}

	// -----------------------------------------------------------------------------------------------------------------

	@InvokeHookFor(method = "java/nio/DoubleBuffer.order()Ljava/nio/ByteOrder;")
	public static ByteOrder order(DoubleBuffer buffer)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		return proxy.order();
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.capacity()I")
	public static int capacity(DoubleBuffer buffer)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		return proxy.capacity();
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.position()I")
	public static int position(DoubleBuffer buffer)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		return proxy.position();
	}

	/**
	 * The descriptor declares java/nio/Buffer as the return type; returning the DoubleBuffer fits
	 * because it is a Buffer. The same holds for limit, mark, reset, clear, flip and rewind below.
	 */
	@InvokeHookFor(method = "java/nio/DoubleBuffer.position(I)Ljava/nio/Buffer;")
	public static DoubleBuffer position(DoubleBuffer buffer, int position)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		proxy.position(position);

		return buffer;
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.limit()I")
	public static int limit(DoubleBuffer buffer)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		return proxy.limit();
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.limit(I)Ljava/nio/Buffer;")
	public static DoubleBuffer limit(DoubleBuffer buffer, int limit)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		proxy.limit(limit);

		return buffer;
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.mark()Ljava/nio/Buffer;")
	public static DoubleBuffer mark(DoubleBuffer buffer)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		proxy.mark();

		return buffer;
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.reset()Ljava/nio/Buffer;")
	public static DoubleBuffer reset(DoubleBuffer buffer)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		proxy.reset();

		return buffer;
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.clear()Ljava/nio/Buffer;")
	public static DoubleBuffer clear(DoubleBuffer buffer)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		proxy.clear();

		return buffer;
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.flip()Ljava/nio/Buffer;")
	public static DoubleBuffer flip(DoubleBuffer buffer)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		proxy.flip();

		return buffer;
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.rewind()Ljava/nio/Buffer;")
	public static DoubleBuffer rewind(DoubleBuffer buffer)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		proxy.rewind();

		return buffer;
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.remaining()I")
	public static int remaining(DoubleBuffer buffer)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		return proxy.remaining();
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.hasRemaining()Z")
	public static boolean hasRemaining(DoubleBuffer buffer)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		return proxy.hasRemaining();
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.isReadOnly()Z")
	public static boolean isReadOnly(DoubleBuffer buffer)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		return proxy.isReadOnly();
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.hasArray()Z")
	public static boolean hasArray(DoubleBuffer buffer)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		return proxy.hasArray();
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.array()Ljava/lang/Object;")
	public static Object arrayObject(DoubleBuffer buffer)
	{
		// Bound to the array() descriptor returning Object, a second descriptor for the same
		// method; it returns the same double array as the typed hook.
		DoubleBufferProxy proxy = getProxy(buffer);
		return proxy.array();
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.arrayOffset()I")
	public static int arrayOffset(DoubleBuffer buffer)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		return proxy.arrayOffset();
	}

	@InvokeHookFor(method = "java/nio/DoubleBuffer.isDirect()Z")
	public static boolean isDirect(DoubleBuffer buffer)
	{
		DoubleBufferProxy proxy = getProxy(buffer);
		return proxy.isDirect();
	}
}
