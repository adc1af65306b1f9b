/*
 * Stands in for the methods of java.nio.LongBuffer: each hooked call is routed to a static method
 * here, which works on the LongBufferProxy linked to the buffer. Hooks that create buffers
 * (allocate, wrap, slice, duplicate, asReadOnlyBuffer) first get a new proxy, then pass it through
 * newLongBuffer. That method builds a guest HeapLongBuffer object and links it to the proxy in
 * both directions. Every other hook looks up the proxy with getProxy and delegates to it. Hooks
 * for chaining methods return the guest buffer they were given, not the proxy, so the caller keeps
 * getting the same object back.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.LongBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.privileged.BufferAccessor;

@Inaccessible
public class LongBufferHooks
{
	/**
	 * Narrows the generic proxy from NioBufferHooks to a LongBufferProxy; if the buffer's proxy is
	 * of another kind, the cast throws ClassCastException.
	 */
	static public LongBufferProxy
	getProxy(LongBuffer object) {
		return (LongBufferProxy)NioBufferHooks.getProxy(object);
	}
	/**
	 * Gives access to the JDK class java/nio/HeapLongBuffer under the IO self-test group, so that
	 * newLongBuffer can create guest buffer objects of that class.
	 */
	static private final ObjectAccess<LongBuffer> HEAP_LONG_BUFFER =
			new ObjectAccess<LongBuffer>(BuiltInSelfTest.IO,
			"java/nio/HeapLongBuffer");
	/**
	 * Creates a guest buffer for a proxy and copies in the proxy's address and capacity. It then
	 * joins the two: the buffer's tag refers to the proxy, and the proxy's guestBuffer field
	 * refers back to the buffer. Each call makes a new guest object, so slice and duplicate return
	 * buffers that are separate from their source.
	 */
	static LongBuffer
	newLongBuffer(LongBufferProxy proxy) {
		LongBuffer buffer = HEAP_LONG_BUFFER.allocateInstance();
		BufferAccessor.setAddress(buffer, proxy.address);
		BufferAccessor.setCapacity(buffer, proxy.capacity);
		// This tag link is what lets later hooks find the proxy of a guest buffer, and the next
		// line points the proxy back at this buffer.
		TagAccessor.getTag(buffer).reference = proxy;
		proxy.guestBuffer = buffer;
		return buffer;
	}
	/**
	 * The hook for the LongBuffer class initializer has an empty body.
	 */
	@MethodHookFor(method =
			"java/nio/LongBuffer.<clinit>()V")
	public static void
	clinit(Tag tag, Class<?> clazz) {
	}
	/**
	 * A negative capacity throws IllegalArgumentException inside LongBufferProxy.allocate, before
	 * any guest buffer is created; a capacity of 0 gives an empty buffer.
	 */
	@InvokeHookFor(method =
			"java/nio/LongBuffer.allocate(I)Ljava/nio/LongBuffer;")
	public static LongBuffer
	allocate(int capacity) {
		LongBufferProxy proxy = LongBufferProxy.allocate(capacity);
		return newLongBuffer(proxy);
	}
	/**
	 * Checking offset and length against the array is left to the backend that
	 * LongBufferProxy.wrap asks for.
	 */
	@InvokeHookFor(method =
			"java/nio/LongBuffer.wrap([JII)Ljava/nio/LongBuffer;")
	public static LongBuffer
	wrap(long[] array, int offset, int length) {
		LongBufferProxy proxy = LongBufferProxy.wrap(array, offset, length);
		return newLongBuffer(proxy);
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.wrap([J)Ljava/nio/LongBuffer;")
	public static LongBuffer
	wrap(long[] array) {
		LongBufferProxy proxy = LongBufferProxy.wrap(array);
		return newLongBuffer(proxy);
	}
	/**
	 * Bulk reads go through the proxy, and the hook returns lhs, the guest buffer, so chained
	 * calls keep working on the same object.
	 */
	@InvokeHookFor(method =
			"java/nio/LongBuffer.get([JII)Ljava/nio/LongBuffer;")
	public static LongBuffer
	get(LongBuffer lhs, long[] rhs, int offset, int length) {
		LongBufferProxy proxy = getProxy(lhs);
		proxy.get(rhs, offset, length);
		return lhs;
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.get([J)Ljava/nio/LongBuffer;")
	public static LongBuffer
	get(LongBuffer lhs, long[] rhs) {
		LongBufferProxy proxy = getProxy(lhs);
		proxy.get(rhs);
		return lhs;
	}
	/**
	 * Both buffers must have LongBufferProxy proxies, because getProxy casts each of them before
	 * the backend-to-backend copy.
	 */
	@InvokeHookFor(method =
			"java/nio/LongBuffer.put(Ljava/nio/LongBuffer;)"
			+ "Ljava/nio/LongBuffer;")
	public static LongBuffer
	put(LongBuffer lhs, LongBuffer rhs) {
		LongBufferProxy proxy_lhs = getProxy(lhs), proxy_rhs
				= getProxy(rhs);
		proxy_lhs.put(proxy_rhs);
		return lhs;
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.put([JII)Ljava/nio/LongBuffer;")
	public static LongBuffer
	put(LongBuffer lhs, long[] rhs, int offset, int length) {
		LongBufferProxy proxy = getProxy(lhs);
		proxy.put(rhs, offset, length);
		return lhs;
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.put([J)Ljava/nio/LongBuffer;")
	public static LongBuffer
	put(LongBuffer lhs, long[] rhs) {
		LongBufferProxy proxy = getProxy(lhs);
		proxy.put(rhs);
		return lhs;
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.array()[J")
	public static long[]
	array(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		return proxy.array();
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.toString()Ljava/lang/String;")
	public static String
	toString(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		return proxy.toString();
	}
	@InvokeHookFor(method = "java/nio/LongBuffer.hashCode()I")
	public static int
	hashCode(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		return proxy.hashCode();
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.equals(Ljava/lang/Object;)Z")
	public static boolean
	equals(LongBuffer buffer, Object rhs) {
		// Identity comes first, so a buffer always equals itself. Any argument that is not a
		// LongBuffer, including null since instanceof is false for null, gives false.
		if(rhs == buffer) return true;
		if(rhs instanceof LongBuffer) {
			LongBufferProxy proxy = getProxy(buffer), proxy_rhs
					= getProxy((LongBuffer)rhs);
			return proxy.equals(proxy_rhs);
		}
		else return false;
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.compareTo(Ljava/nio/LongBuffer;)I")
	public static int
	compareTo(LongBuffer buffer, LongBuffer rhs) {
		LongBufferProxy proxy = getProxy(buffer), proxy_rhs =
				getProxy(rhs);
		return proxy.compareTo(proxy_rhs);
	}
	/**
	 * Bridge form of compareTo, hooked only for the listed JRE families. A LongBuffer argument is
	 * compared just as in the typed hook above.
	 */
	@InvokeHookFor(method =
			"java/nio/LongBuffer.compareTo(Ljava/lang/Object;)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6,
			JREInfo.ANY_7})
	public static int
	compareTo(LongBuffer buffer, Object rhs) {
		if(rhs instanceof LongBuffer) {
			LongBufferProxy proxy = getProxy(buffer), proxy_rhs =
					getProxy((LongBuffer)rhs);
			return proxy.compareTo(proxy_rhs);
		}
		else {
			// Builds a message such as "java.lang.String cannot be cast to java.nio.LongBuffer"
			// from the argument's runtime class.
			String message = rhs.getClass().getName() + " cannot be"
					+ " cast to " + LongBuffer.class.getName();
			throw new ClassCastException(message);
		}
	}
	/**
	 * The proxy makes a new proxy for the slice, and newLongBuffer wraps it in a new guest buffer.
	 */
	@InvokeHookFor(method =
			"java/nio/LongBuffer.slice()Ljava/nio/LongBuffer;")
	public static LongBuffer
	slice(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		return newLongBuffer(proxy.slice());
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.duplicate()Ljava/nio/LongBuffer;")
	public static LongBuffer
	duplicate(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		return newLongBuffer(proxy.duplicate());
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.asReadOnlyBuffer()"
			+ "Ljava/nio/LongBuffer;")
	public static LongBuffer
	asReadOnlyBuffer(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		return newLongBuffer(proxy.asReadOnlyBuffer());
	}
	/**
	 * Relative read at the current position; moving the position is up to the proxy subclass.
	 */
	@InvokeHookFor(method =
			"java/nio/LongBuffer.get()J")
	public static long
	get(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		return proxy.get();
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.put(J)Ljava/nio/LongBuffer;")
	public static LongBuffer
	put(LongBuffer buffer, long l) {
		LongBufferProxy proxy = getProxy(buffer);
		proxy.put(l);
		return buffer;
	}
	/**
	 * Absolute read at index; the bounds check belongs to the proxy.
	 */
	@InvokeHookFor(method =
			"java/nio/LongBuffer.get(I)J")
	public static long
	get(LongBuffer buffer, int index) {
		LongBufferProxy proxy = getProxy(buffer);
		return proxy.get(index);
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.put(IJ)Ljava/nio/LongBuffer;")
	public static LongBuffer
	put(LongBuffer buffer, int index, long element) {
		LongBufferProxy proxy = getProxy(buffer);
		proxy.put(index, element);
		return buffer;
	}
	/**
	 * Compacts in place and returns the same guest buffer.
	 */
	@InvokeHookFor(method =
			"java/nio/LongBuffer.compact()Ljava/nio/LongBuffer;")
	public static LongBuffer
	compact(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		proxy.compact();
		return buffer;
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.order()Ljava/nio/ByteOrder;")
	public static ByteOrder
	order(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		return proxy.order();
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.capacity()I")
	public static int
	capacity(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		return proxy.capacity();
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.position()I")
	public static int
	position(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		return proxy.position();
	}
	/**
	 * The descriptor's return type is Buffer, as in Buffer.position(int). Returning the LongBuffer
	 * still fits, since LongBuffer is a Buffer.
	 */
	@InvokeHookFor(method =
			"java/nio/LongBuffer.position(I)Ljava/nio/Buffer;")
	public static LongBuffer
	position(LongBuffer buffer, int newPosition) {
		LongBufferProxy proxy = getProxy(buffer);
		proxy.position(newPosition);
		return buffer;
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.limit()I")
	public static int
	limit(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		return proxy.limit();
	}
	/**
	 * Like position(int), this hooks the Buffer-typed descriptor and returns the same guest buffer
	 * after the proxy updates its limit.
	 */
	@InvokeHookFor(method =
			"java/nio/LongBuffer.limit(I)Ljava/nio/Buffer;")
	public static LongBuffer
	limit(LongBuffer buffer, int newLimit) {
		LongBufferProxy proxy = getProxy(buffer);
		proxy.limit(newLimit);
		return buffer;
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.mark()Ljava/nio/Buffer;")
	public static LongBuffer
	mark(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		proxy.mark();
		return buffer;
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.reset()Ljava/nio/Buffer;")
	public static LongBuffer
	reset(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		proxy.reset();
		return buffer;
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.clear()Ljava/nio/Buffer;")
	public static LongBuffer
	clear(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		proxy.clear();
		return buffer;
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.flip()Ljava/nio/Buffer;")
	public static LongBuffer
	flip(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		proxy.flip();
		return buffer;
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.rewind()Ljava/nio/Buffer;")
	public static LongBuffer
	rewind(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		proxy.rewind();
		return buffer;
	}
	/**
	 * The remaining count comes straight from the proxy's state.
	 */
	@InvokeHookFor(method =
			"java/nio/LongBuffer.remaining()I")
	public static int
	remaining(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		return proxy.remaining();
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.hasRemaining()Z")
	public static boolean
	hasRemaining(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		return proxy.hasRemaining();
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.isReadOnly()Z")
	public static boolean
	isReadOnly(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		return proxy.isReadOnly();
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.hasArray()Z")
	public static boolean
	hasArray(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		return proxy.hasArray();
	}
	/**
	 * Bridge whose descriptor returns Object; it hands back the same long[] that array() does.
	 */
	@InvokeHookFor(method =
			"java/nio/LongBuffer.array()Ljava/lang/Object;")
	public static Object
	arrayObject(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		return proxy.array();
	}
	@InvokeHookFor(method =
			"java/nio/LongBuffer.arrayOffset()I")
	public static int
	arrayOffset(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		return proxy.arrayOffset();
	}
	/**
	 * Reports the proxy's own isDirect answer, which the factories also used to choose between the
	 * direct and heap proxy subclasses.
	 */
	@InvokeHookFor(method =
			"java/nio/LongBuffer.isDirect()Z")
	public static boolean
	isDirect(LongBuffer buffer) {
		LongBufferProxy proxy = getProxy(buffer);
		return proxy.isDirect();
	}
}
