/*
 * Intercepts calls on guest java.nio.Buffer objects and answers them from a BufferProxy stored in
 * each buffer's Tag. Each hook apart from the empty clinit resolves the proxy through getProxy.
 * getProxy reads tag.reference, builds a DirectByteBufferProxy on first use for direct byte
 * buffers, and refreshes a direct proxy whose address reads zero. There are two families:
 * @MethodHookFor hooks receive the tag and the receiver, while @InvokeHookFor hooks receive only
 * the receiver, yet both look the tag up again through TagAccessor. State changes go to the proxy,
 * and methods typed to return Buffer hand back the guest buffer, so chained guest calls keep
 * working on guest objects.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.Buffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.handle.privileged.BufferAccessor;

/**
 * The class holds no fields; the only per-buffer data is the proxy stored in the Tag's reference
 * field.
 */
@Inaccessible
public class NioBufferHooks {
	/**
	 * Lookup order matters. An existing proxy in tag.reference is reused, otherwise one is
	 * created, and only then is a direct proxy checked for lost fields, so a freshly created proxy
	 * goes through the same check.
	 */
	private static BufferProxy getProxy(Buffer guestBuffer, Tag tag) {
		BufferProxy proxy = (BufferProxy) tag.reference;

		if (proxy == null) {
			proxy = newLazyProxy(guestBuffer, tag);
		}

		// recover lost fields

		if (proxy.isDirect() && (proxy.address == 0L)) {
			// The check runs on every lookup, not only at creation, so a zero address found at any
			// later call is also handled. Non-direct proxies skip it.
			proxy.resetDirectFields(guestBuffer);
		}

		return proxy;
	}

	/**
	 *  @verifier allow(valvirel.core.config.BuiltInSelfTest.IO.fail(Ljava/lang/String;)V)
	 */
	private static BufferProxy newLazyProxy(Buffer guestBuffer, Tag tag) {
		// Only direct byte buffers can get a proxy lazily; its address and capacity are read from
		// the guest buffer through BufferAccessor.
		if (ByteBufferHooks.isDirectByteBufferType(guestBuffer)) {
			BufferProxy proxy;

			proxy = new DirectByteBufferProxy(BufferAccessor.getAddress(guestBuffer)
											  , BufferAccessor.getCapacity(guestBuffer));

			// bind before initializing rest
			tag.reference = proxy;

			proxy.guestBuffer = guestBuffer;
			return proxy;
		}

		// Any other buffer type without a proxy is a failure. BuiltInSelfTest.IO.fail reports it
		// and an InternalError follows, so no proxy is stored in the tag for that buffer.
		BuiltInSelfTest.IO.fail("unknown buffer type");
		throw new InternalError("unknown buffer type");
	}

	/**
	 *  @verifier allow(getTag)
	 */
	public static BufferProxy getProxy(Buffer guestBuffer) {
		// Public entry point for the hooks. It fetches the tag from the guest buffer itself, so
		// callers need only the buffer.
		return getProxy(guestBuffer, TagAccessor.getTag(guestBuffer));
	}

	/**
	 *  @verifier allow(.)
	 */
	@MethodHookFor(method = "java/nio/Buffer.<clinit>()V")
	public static void clinit(Tag tag, Class<?> clazz) {
	}

	// method hooks

	/**
	 *  @verifier allow(getProxy)
	 *  @verifier allow(capacity)
	 */
	@MethodHookFor(method = "java/nio/Buffer.capacity()I")
	public static int capacity(Tag tag, Buffer guestBuffer) {
		// The tag parameter is not consulted here; the proxy comes from getProxy(guestBuffer),
		// which reads the tag again.
		return getProxy(guestBuffer).capacity();
	}

	/**
	 *  @verifier allow(getProxy)
	 *  @verifier allow(position)
	 */
	@MethodHookFor(method = "java/nio/Buffer.position()I")
	public static int position(Tag tag, Buffer guestBuffer) {
		return getProxy(guestBuffer).position();
	}

	/**
	 *  @verifier allow(getProxy)
	 *  @verifier allow(position)
	 */
	@MethodHookFor(method = "java/nio/Buffer.position(I)Ljava/nio/Buffer;")
	public static Buffer position(Tag tag, Buffer guestBuffer, int newPosition) {
		// The new position is applied to the proxy, and any rejection of the value comes from the
		// proxy. The guest buffer is returned so that guest-side chaining stays on the guest
		// object.
		getProxy(guestBuffer).position(newPosition);
		return guestBuffer;
	}

	/**
	 *  @verifier allow(getProxy)
	 *  @verifier allow(limit)
	 */
	@MethodHookFor(method = "java/nio/Buffer.limit()I")
	public static int limit(Tag tag, Buffer guestBuffer) {
		return getProxy(guestBuffer).limit();
	}

	/**
	 *  @verifier allow(getProxy)
	 *  @verifier allow(limit)
	 */
	@MethodHookFor(method = "java/nio/Buffer.limit(I)Ljava/nio/Buffer;")
	public static Buffer limit(Tag tag, Buffer guestBuffer, int newLimit) {
		// Same shape as position(I): the proxy is updated, and the guest receiver is returned
		// instead of whatever the proxy call returns.
		getProxy(guestBuffer).limit(newLimit);
		return guestBuffer;
	}

	/**
	 *  @verifier allow(getProxy)
	 *  @verifier allow(mark)
	 */
	@MethodHookFor(method = "java/nio/Buffer.mark()Ljava/nio/Buffer;")
	public static Buffer mark(Tag tag, Buffer guestBuffer) {
		// The mark lives in the proxy rather than in the guest object, so reset finds it only
		// because it resolves the same tagged proxy.
		getProxy(guestBuffer).mark();
		return guestBuffer;
	}

	/**
	 *  @verifier allow(getProxy)
	 *  @verifier allow(reset)
	 */
	@MethodHookFor(method = "java/nio/Buffer.reset()Ljava/nio/Buffer;")
	public static Buffer reset(Tag tag, Buffer guestBuffer) {
		getProxy(guestBuffer).reset();
		return guestBuffer;
	}

	/**
	 *  @verifier allow(getProxy)
	 *  @verifier allow(clear)
	 */
	@MethodHookFor(method = "java/nio/Buffer.clear()Ljava/nio/Buffer;")
	public static Buffer clear(Tag tag, Buffer guestBuffer) {
		// clear, flip and rewind each change only proxy state, and the result of the proxy call is
		// dropped.
		getProxy(guestBuffer).clear();
		return guestBuffer;
	}

	/**
	 *  @verifier allow(getProxy)
	 *  @verifier allow(flip)
	 */
	@MethodHookFor(method = "java/nio/Buffer.flip()Ljava/nio/Buffer;")
	public static Buffer flip(Tag tag, Buffer guestBuffer) {
		getProxy(guestBuffer).flip();
		return guestBuffer;
	}

	/**
	 *  @verifier allow(getProxy)
	 *  @verifier allow(rewind)
	 */
	@MethodHookFor(method = "java/nio/Buffer.rewind()Ljava/nio/Buffer;")
	public static Buffer rewind(Tag tag, Buffer guestBuffer) {
		getProxy(guestBuffer).rewind();
		return guestBuffer;
	}

	/**
	 *  @verifier allow(getProxy)
	 *  @verifier allow(remaining)
	 */
	@MethodHookFor(method = "java/nio/Buffer.remaining()I")
	public static int remaining(Tag tag, Buffer guestBuffer) {
		// The count is read from the proxy's position and limit state, not from fields of the
		// guest object.
		return getProxy(guestBuffer).remaining();
	}

	/**
	 *  @verifier allow(getProxy)
	 *  @verifier allow(hasRemaining)
	 */
	@MethodHookFor(method = "java/nio/Buffer.hasRemaining()Z")
	public static boolean hasRemaining(Tag tag, Buffer guestBuffer) {
		return getProxy(guestBuffer).hasRemaining();
	}

	// invoke hooks

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(capacity)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.capacity()I")
	public static int capacity(Buffer guestBuffer) {
		// Invoke hooks mirror the method hooks but have no Tag argument, so the lookup inside
		// getProxy is their only way to reach the proxy.
		return getProxy(guestBuffer).capacity();
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(position)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.position()I")
	public static int position(Buffer guestBuffer) {
		return getProxy(guestBuffer).position();
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(position)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.position(I)Ljava/nio/Buffer;")
	public static Buffer position(Buffer guestBuffer, int newPosition) {
		// Same effect as the method hook for position(I); the guest buffer, not the proxy, is
		// handed back.
		getProxy(guestBuffer).position(newPosition);
		return guestBuffer;
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(limit)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.limit()I")
	public static int limit(Buffer guestBuffer) {
		return getProxy(guestBuffer).limit();
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(limit)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.limit(I)Ljava/nio/Buffer;")
	public static Buffer limit(Buffer guestBuffer, int newLimit) {
		getProxy(guestBuffer).limit(newLimit);
		return guestBuffer;
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(mark)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.mark()Ljava/nio/Buffer;")
	public static Buffer mark(Buffer guestBuffer) {
		getProxy(guestBuffer).mark();
		return guestBuffer;
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(reset)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.reset()Ljava/nio/Buffer;")
	public static Buffer reset(Buffer guestBuffer) {
		// Resolves the same tagged proxy that mark updated, so mark and reset pair up across
		// either hook family.
		getProxy(guestBuffer).reset();
		return guestBuffer;
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(clear)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.clear()Ljava/nio/Buffer;")
	public static Buffer clear(Buffer guestBuffer) {
		getProxy(guestBuffer).clear();
		return guestBuffer;
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(flip)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.flip()Ljava/nio/Buffer;")
	public static Buffer flip(Buffer guestBuffer) {
		getProxy(guestBuffer).flip();
		return guestBuffer;
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(rewind)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.rewind()Ljava/nio/Buffer;")
	public static Buffer rewind(Buffer guestBuffer) {
		getProxy(guestBuffer).rewind();
		return guestBuffer;
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(remaining)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.remaining()I")
	public static int remaining(Buffer guestBuffer) {
		return getProxy(guestBuffer).remaining();
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(hasRemaining)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.hasRemaining()Z")
	public static boolean hasRemaining(Buffer guestBuffer) {
		return getProxy(guestBuffer).hasRemaining();
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(isReadOnly)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.isReadOnly()Z")
	public static boolean isReadOnly(Buffer guestBuffer) {
		// The hooks from here on are registered only as invoke hooks, and each forwards directly
		// to the proxy.
		return getProxy(guestBuffer).isReadOnly();
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(hasArray)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.hasArray()Z")
	public static boolean hasArray(Buffer guestBuffer) {
		return getProxy(guestBuffer).hasArray();
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(array)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.array()Ljava/lang/Object;")
	public static Object array(Buffer guestBuffer) {
		// Returned as Object because Buffer.array is typed Object; the element type depends on the
		// proxy.
		return getProxy(guestBuffer).array();
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(arrayOffset)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.arrayOffset()I")
	public static int arrayOffset(Buffer guestBuffer) {
		// The offset comes from the same proxy that supplies array above.
		return getProxy(guestBuffer).arrayOffset();
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(isDirect)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.isDirect()Z")
	public static boolean isDirect(Buffer guestBuffer) {
		// Answers with the same proxy test that getProxy uses to decide whether the address fields
		// need recovering.
		return getProxy(guestBuffer).isDirect();
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(toString)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.toString()Ljava/lang/String;")
	public static String toString(Buffer guestBuffer) {
		// The guest buffer's text is whatever its proxy produces; the same holds for hashCode
		// below.
		return getProxy(guestBuffer).toString();
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(hashCode)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.hashCode()I")
	public static int hashCode(Buffer guestBuffer) {
		return getProxy(guestBuffer).hashCode();
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(equals)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.equals(Ljava/lang/Object;)Z")
	public static boolean equals(Buffer guestBuffer, Object guestOb) {
		// Identity shortcut, which also avoids resolving any proxy when a buffer is compared with
		// itself.
		if (guestOb == (Object) guestBuffer) {
			return true;
		}

		// Null and non-Buffer arguments fail instanceof and give false. A Buffer argument is
		// resolved to a proxy as well, so a buffer type that has no proxy yet and is not a direct
		// byte buffer ends in the InternalError from newLazyProxy.
		if (guestOb instanceof Buffer) {
			BufferProxy proxy1 = getProxy(guestBuffer);
			BufferProxy proxy2 = getProxy((Buffer) guestOb);

			// Equality is decided by the proxies' equals, not by fields of the guest objects.
			return proxy1.equals(proxy2);
		}

		return false;
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(compareTo)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.compareTo(Ljava/nio/Buffer;)I")
	public static int compareTo(Buffer guestBuffer, Buffer guestThat) {
		// Both proxies are resolved before comparing, and the ordering comes from
		// proxy1.compareTo.
		BufferProxy proxy1 = getProxy(guestBuffer);
		BufferProxy proxy2 = getProxy(guestThat);

		return proxy1.compareTo(proxy2);
	}

	/**
	 *  @verifier allow(getTag)
	 *  @verifier allow(getProxy)
	 *  @verifier allow(compareTo)
	 */
	@InvokeHookFor(method = "java/nio/Buffer.compareTo(Ljava/lang/Object;)I")
	public static int compareTo(Buffer guestBuffer, Object guestOb) {
		// The Object overload checks the type itself, so that a non-Buffer argument gets a
		// ClassCastException with the usual cast message.
		if (guestOb instanceof Buffer) {
			BufferProxy proxy1 = getProxy(guestBuffer);
			BufferProxy proxy2 = getProxy((Buffer) guestOb);

			return proxy1.compareTo(proxy2);
		}

		// A null guestOb reaches getClass and fails there with a NullPointerException.
		String msg = guestOb.getClass().getName() + " cannot be cast to " + Buffer.class.getName();
		throw new ClassCastException(msg);
	}
}
