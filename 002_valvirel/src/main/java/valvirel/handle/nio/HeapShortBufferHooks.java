/*
 * Routes calls on guest heap short buffers to a host-side proxy. Each guest ShortBuffer carries a
 * Tag whose reference field holds its proxy, so every hook casts that reference and forwards the
 * call. Hooks that produce a new buffer (slice, duplicate, asReadOnlyBuffer) wrap the returned
 * proxy in a newly allocated guest object through newHeapShortBuffer, which links guest object and
 * proxy in both directions. Hooks that mutate return the guest instance they were called on, so
 * chained guest calls keep acting on the same object.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;

@Inaccessible
public class HeapShortBufferHooks {
	/**
	 * A plain cast of the tag's reference, so a tag holding a proxy of any other class ends in
	 * ClassCastException.
	 */
	private static HeapShortBufferProxy getProxy( final Tag tag) {
		return (HeapShortBufferProxy) tag.reference;
	}
	/**
	 * Resolves the buffer's own tag first; used where a buffer arrives as an argument rather than
	 * as the hooked receiver.
	 */
	private static HeapShortBufferProxy getProxy(final ShortBuffer buffer) {
		return getProxy(TagAccessor.getTag(buffer));
	}

	/**
	 * Accessor for the guest class java/nio/HeapShortBuffer, registered under BuiltInSelfTest.IO;
	 * it is used here only to obtain instances through allocateInstance.
	 */
	private static final ObjectAccess<ShortBuffer> HEAP_SHORT_BUFFER =
			new ObjectAccess<>(BuiltInSelfTest.IO, "java/nio/HeapShortBuffer");

	/**
	 * The tag must point at the proxy so later hooks can find it, and guestBuffer must point back
	 * so the proxy can reach its guest object. Both links are set before the buffer is handed out.
	 */
	static ShortBuffer newHeapShortBuffer(final ShortBufferProxy reference) {
		final ShortBuffer buffer = HEAP_SHORT_BUFFER.allocateInstance();
		TagAccessor.getTag(buffer).reference = reference;
		reference.guestBuffer = buffer;
		return buffer;
	}


	/**
	 * Read-only state lives in the proxy's backend; the guest instance argument is ignored, as in
	 * the other read hooks.
	 */
	@MethodHookFor(method="java/nio/HeapShortBuffer.isReadOnly()Z")
	public static boolean isReadOnly(final Tag guest, final ShortBuffer instance) {
		return getProxy(guest).isReadOnly();
	}

	/**
	 * A slice gets a new proxy and a new guest object, so the result is never the receiving
	 * instance.
	 */
	@MethodHookFor(method="java/nio/HeapShortBuffer.slice()Ljava/nio/ShortBuffer;")
	public static ShortBuffer slice(final Tag guest, final ShortBuffer instance) {
		return newHeapShortBuffer(getProxy(guest).slice());
	}

	@MethodHookFor(method="java/nio/HeapShortBuffer.duplicate()Ljava/nio/ShortBuffer;")
	public static ShortBuffer duplicate(final Tag guest, final ShortBuffer instance) {
		return newHeapShortBuffer(getProxy(guest).duplicate());
	}

	@MethodHookFor(method="java/nio/HeapShortBuffer.asReadOnlyBuffer()Ljava/nio/ShortBuffer;")
	public static ShortBuffer asReadOnlyBuffer(final Tag guest, final ShortBuffer instance) {
		return newHeapShortBuffer(getProxy(guest).asReadOnlyBuffer());
	}

	@MethodHookFor(method="java/nio/HeapShortBuffer.get()S")
	public static short get(final Tag guest, final ShortBuffer instance) {
		return getProxy(guest).get();
	}

	/**
	 * The proxy's return value is dropped and the guest instance returned, so guest code chaining
	 * calls gets its own object back rather than a host proxy.
	 */
	@MethodHookFor(method="java/nio/HeapShortBuffer.put(S)Ljava/nio/ShortBuffer;")
	public static ShortBuffer put(final Tag guest, final ShortBuffer instance, final short b) {
		getProxy(guest).put(b);
		return instance;
	}

	@MethodHookFor(method="java/nio/HeapShortBuffer.get(I)S")
	public static short get(final Tag guest, final ShortBuffer instance, final int index) {
		return getProxy(guest).get(index);
	}

	@MethodHookFor(method="java/nio/HeapShortBuffer.put(IS)Ljava/nio/ShortBuffer;")
	public static ShortBuffer put(final Tag guest, final ShortBuffer instance, final int index, final short b) {
		getProxy(guest).put(index, b);
		return instance;
	}

	/**
	 * The source buffer's proxy is found through its own tag, since only the receiver's tag is
	 * passed in.
	 */
	@MethodHookFor(method="java/nio/HeapShortBuffer.put(Ljava/nio/ShortBuffer;)Ljava/nio/ShortBuffer;")
	public static ShortBuffer put(final Tag guest, final ShortBuffer instance, final ShortBuffer src) {
		getProxy(guest).put(getProxy(src));
		return instance;
	}

	@MethodHookFor(method="java/nio/HeapShortBuffer.put([SII)Ljava/nio/ShortBuffer;")
	public static ShortBuffer put(final Tag guest, final ShortBuffer instance, final short[] src, final int offset, final int length) {
		getProxy(guest).put(src, offset, length);
		return instance;
	}

	@MethodHookFor(method="java/nio/HeapShortBuffer.get([SII)Ljava/nio/ShortBuffer;")
	public static ShortBuffer get(final Tag guest, final ShortBuffer instance, final short[] src, final int offset, final int length) {
		getProxy(guest).get(src, offset, length);
		return instance;
	}

	@MethodHookFor(method="java/nio/HeapShortBuffer.compact()Ljava/nio/ShortBuffer;")
	public static ShortBuffer compact(final Tag guest, final ShortBuffer instance) {
		getProxy(guest).compact();
		return instance;
	}

	@MethodHookFor(method="java/nio/HeapShortBuffer.isDirect()Z")
	public static boolean isDirect(final Tag guest, final ShortBuffer instance) {
		return getProxy(guest).isDirect();
	}

	/**
	 * The proxy converts the backend's byte order into a guest ByteOrder before it is returned
	 * here.
	 */
	@MethodHookFor(method="java/nio/HeapShortBuffer.order()Ljava/nio/ByteOrder;")
	public static ByteOrder order(final Tag guest, final ShortBuffer instance) {
		return getProxy(guest).order();
	}
}
