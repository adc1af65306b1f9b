/*
 * Hooks stand in for the methods of the guest class java/nio/HeapMappedByteBuffer. Each hook is
 * bound by its @MethodHookFor descriptor and receives the receiver's Tag and the receiver itself.
 * It forwards the call to the HeapMappedByteBufferProxy stored in that tag's reference field.
 * newHeapMappedByteBuffer links a freshly allocated guest object and a proxy in both directions,
 * and every hook that yields a new byte buffer goes through it. Typed views are handed to the
 * factory of the hook class for that element type. Hooks whose guest method returns the buffer
 * itself return the receiver argument.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;

@Inaccessible
public class HeapMappedByteBufferHooks {

	/**
	 * Casts the tag's reference to HeapMappedByteBufferProxy; a tag whose reference holds another
	 * proxy type makes the cast throw ClassCastException.
	 */
	private static HeapMappedByteBufferProxy getProxy(Tag tag) {
		return (HeapMappedByteBufferProxy) tag.reference;
	}

	/**
	 * Used where a guest buffer arrives as an argument rather than as the receiver, so no Tag was
	 * passed in and it has to be looked up.
	 */
	private static HeapMappedByteBufferProxy getProxy(ByteBuffer buffer) {
		return getProxy(TagAccessor.getTag(buffer));
	}

	////////////////////////////////////////////////////////////////////////////
	// HeapMappedByteBuffer instances creation
	////////////////////////////////////////////////////////////////////////////

	private static final ObjectAccess<MappedByteBuffer> HEAP_MAPPED_BYTE_BUFFER =
		new ObjectAccess<MappedByteBuffer>(BuiltInSelfTest.IO, "java/nio/HeapMappedByteBuffer");

	/**
	 * Allocates a guest HeapMappedByteBuffer and ties it to reference in both directions; every
	 * hook below that hands back a new byte buffer goes through here.
	 */
	static ByteBuffer newHeapMappedByteBuffer(ByteBufferProxy reference) {
		// HEAP_MAPPED_BYTE_BUFFER names the guest class by its internal slash-separated name and
		// is used only here.
		ByteBuffer buffer = HEAP_MAPPED_BYTE_BUFFER.allocateInstance();
		// Guest-to-proxy link: each later hook on this buffer reaches the proxy through this tag
		// reference.
		TagAccessor.getTag(buffer).reference = reference;
		// Proxy-to-guest link, so code holding only the proxy can get back to the guest object it
		// backs.
		reference.guestBuffer = buffer;
		return buffer;
	}

	////////////////////////////////////////////////////////////////////////////
	// MappedByteBuffer extended methods hooks
	////////////////////////////////////////////////////////////////////////////

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.isReadOnly()Z")
	public static boolean isReadOnly(Tag tag, ByteBuffer buffer) {
		// The answer comes from the proxy's backend, so a buffer made by asReadOnlyBuffer below
		// reports true.
		return getProxy(tag).isReadOnly();
	}

	/**
	 * The receiver parameter is not used: the new proxy returned by the tag's proxy gets its own
	 * freshly allocated guest buffer, so the caller never gets the receiver back.
	 */
	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.slice()Ljava/nio/ByteBuffer;")
	public static ByteBuffer slice(Tag tag, ByteBuffer buffer) {
		return newHeapMappedByteBuffer(getProxy(tag).slice());
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.duplicate()Ljava/nio/ByteBuffer;")
	public static ByteBuffer duplicate(Tag tag, ByteBuffer buffer) {
		return newHeapMappedByteBuffer(getProxy(tag).duplicate());
	}

	/**
	 * The read-only state is held by the new proxy's backend, not by the guest object created for
	 * it.
	 */
	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.asReadOnlyBuffer()Ljava/nio/ByteBuffer;")
	public static ByteBuffer asReadOnlyBuffer(Tag tag, ByteBuffer buffer) {
		return newHeapMappedByteBuffer(getProxy(tag).asReadOnlyBuffer());
	}

	/**
	 * The copy is done entirely between proxies: source is resolved through its own tag, so it
	 * must be a guest buffer whose tag reference is a HeapMappedByteBufferProxy or getProxy throws
	 * ClassCastException.
	 */
	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.put(Ljava/nio/ByteBuffer;)Ljava/nio/ByteBuffer;")
	public static ByteBuffer put(Tag tag, ByteBuffer buffer, ByteBuffer source) {
		getProxy(tag).put(getProxy(source));
		// ByteBuffer.put returns this buffer, so the hook returns the guest receiver; the proxy's
		// own return value is dropped.
		return buffer;
	}

	/**
	 * The hooked descriptor declares a MappedByteBuffer return, so this overload takes and returns
	 * MappedByteBuffer to match it; the copy into array itself is left to the proxy.
	 */
	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.get([BII)Ljava/nio/MappedByteBuffer;")
	public static MappedByteBuffer get(Tag tag, MappedByteBuffer buffer, byte[] array, int offset, int length) {
		getProxy(tag).get(array, offset, length);
		return buffer;
	}

	///////////////////////////////////////////////////////////////////////////
	// ByteBuffer overridden methods hooks
	///////////////////////////////////////////////////////////////////////////

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.get()B")
	public static byte get(Tag tag, ByteBuffer buffer) {
		// Relative read: position bookkeeping is left to the proxy and its backend, and the guest
		// receiver is never touched.
		return getProxy(tag).get();
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.put(B)Ljava/nio/ByteBuffer;")
	public static ByteBuffer put(Tag tag, ByteBuffer buffer, byte value) {
		getProxy(tag).put(value);
		return buffer;
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.get(I)B")
	public static byte get(Tag tag, ByteBuffer buffer, int index) {
		return getProxy(tag).get(index);
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.put(IB)Ljava/nio/ByteBuffer;")
	public static ByteBuffer put(Tag tag, ByteBuffer buffer, int index, byte value) {
		// Absolute write: index goes to the proxy unchanged, and this hook does no range check of
		// its own.
		getProxy(tag).put(index, value);
		return buffer;
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.put([BII)Ljava/nio/ByteBuffer;")
	public static ByteBuffer put(Tag tag, ByteBuffer buffer, byte[] array, int offset, int length) {
		getProxy(tag).put(array, offset, length);
		return buffer;
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.compact()Ljava/nio/ByteBuffer;")
	public static ByteBuffer compact(Tag tag, ByteBuffer buffer) {
		// Compaction happens in the backend; the guest object returned is the same receiver, and
		// its tag still points at the same proxy, so later reads see the compacted contents.
		getProxy(tag).compact();
		return buffer;
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.isDirect()Z")
	public static boolean isDirect(Tag tag, ByteBuffer buffer) {
		// Reported by the backend rather than fixed, so this mapped buffer answers true when its
		// backend is direct.
		return getProxy(tag).isDirect();
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.getChar()C")
	public static char getChar(Tag tag, ByteBuffer buffer) {
		// Multi-byte reads like this one are passed to the proxy as a whole; byte order is not
		// handled in this class.
		return getProxy(tag).getChar();
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.putChar(C)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putChar(Tag tag, ByteBuffer buffer, char value) {
		getProxy(tag).putChar(value);
		return buffer;
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.getChar(I)C")
	public static char getChar(Tag tag, ByteBuffer buffer, int index) {
		return getProxy(tag).getChar(index);
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.putChar(IC)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putChar(Tag tag, ByteBuffer buffer, int index, char value) {
		getProxy(tag).putChar(index, value);
		return buffer;
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.asCharBuffer()Ljava/nio/CharBuffer;")
	public static CharBuffer asCharBuffer(Tag tag, ByteBuffer buffer) {
		// The char view proxy is turned into a guest CharBuffer by
		// CharBufferHooks.newHeapCharBuffer, whichever proxy class the byte proxy chose for it.
		return CharBufferHooks.newHeapCharBuffer(getProxy(tag).asCharBuffer());
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.getShort()S")
	public static short getShort(Tag tag, ByteBuffer buffer) {
		return getProxy(tag).getShort();
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.putShort(S)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putShort(Tag tag, ByteBuffer buffer, short value) {
		getProxy(tag).putShort(value);
		return buffer;
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.getShort(I)S")
	public static short getShort(Tag tag, ByteBuffer buffer, int index) {
		return getProxy(tag).getShort(index);
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.putShort(IS)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putShort(Tag tag, ByteBuffer buffer, int index, short value) {
		getProxy(tag).putShort(index, value);
		return buffer;
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.asShortBuffer()Ljava/nio/ShortBuffer;")
	public static ShortBuffer asShortBuffer(Tag tag, ByteBuffer buffer) {
		// Same as asCharBuffer for shorts, wrapped through ShortBufferHooks.newShortBuffer.
		return ShortBufferHooks.newShortBuffer(getProxy(tag).asShortBuffer());
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.getInt()I")
	public static int getInt(Tag tag, ByteBuffer buffer) {
		return getProxy(tag).getInt();
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.putInt(I)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putInt(Tag tag, ByteBuffer buffer, int value) {
		getProxy(tag).putInt(value);
		return buffer;
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.getInt(I)I")
	public static int getInt(Tag tag, ByteBuffer buffer, int index) {
		return getProxy(tag).getInt(index);
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.putInt(II)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putInt(Tag tag, ByteBuffer buffer, int index, int value) {
		// index and value are passed through together; the receiver is returned for chaining like
		// every put hook here.
		getProxy(tag).putInt(index, value);
		return buffer;
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.asIntBuffer()Ljava/nio/IntBuffer;")
	public static IntBuffer asIntBuffer(Tag tag, ByteBuffer buffer) {
		return IntBufferHooks.newIntBuffer(getProxy(tag).asIntBuffer());
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.getLong()J")
	public static long getLong(Tag tag, ByteBuffer buffer) {
		return getProxy(tag).getLong();
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.putLong(J)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putLong(Tag tag, ByteBuffer buffer, long value) {
		getProxy(tag).putLong(value);
		return buffer;
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.getLong(I)J")
	public static long getLong(Tag tag, ByteBuffer buffer, int index) {
		return getProxy(tag).getLong(index);
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.putLong(IJ)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putLong(Tag tag, ByteBuffer buffer, int index, long value) {
		getProxy(tag).putLong(index, value);
		return buffer;
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.asLongBuffer()Ljava/nio/LongBuffer;")
	public static LongBuffer asLongBuffer(Tag tag, ByteBuffer buffer) {
		// Long view proxy wrapped by LongBufferHooks; no state is copied from the receiver into
		// the new guest object.
		return LongBufferHooks.newLongBuffer(getProxy(tag).asLongBuffer());
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.getFloat()F")
	public static float getFloat(Tag tag, ByteBuffer buffer) {
		return getProxy(tag).getFloat();
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.putFloat(F)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putFloat(Tag tag, ByteBuffer buffer, float value) {
		getProxy(tag).putFloat(value);
		return buffer;
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.getFloat(I)F")
	public static float getFloat(Tag tag, ByteBuffer buffer, int index) {
		return getProxy(tag).getFloat(index);
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.putFloat(IF)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putFloat(Tag tag, ByteBuffer buffer, int index, float value) {
		getProxy(tag).putFloat(index, value);
		return buffer;
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.asFloatBuffer()Ljava/nio/FloatBuffer;")
	public static FloatBuffer asFloatBuffer(Tag tag, ByteBuffer buffer) {
		return FloatBufferHooks.newFloatBuffer(getProxy(tag).asFloatBuffer());
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.getDouble()D")
	public static double getDouble(Tag tag, ByteBuffer buffer) {
		return getProxy(tag).getDouble();
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.putDouble(D)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putDouble(Tag tag, ByteBuffer buffer, double value) {
		getProxy(tag).putDouble(value);
		return buffer;
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.getDouble(I)D")
	public static double getDouble(Tag tag, ByteBuffer buffer, int index) {
		return getProxy(tag).getDouble(index);
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.putDouble(ID)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putDouble(Tag tag, ByteBuffer buffer, int index, double value) {
		getProxy(tag).putDouble(index, value);
		return buffer;
	}

	@MethodHookFor(method="java/nio/HeapMappedByteBuffer.asDoubleBuffer()Ljava/nio/DoubleBuffer;")
	public static DoubleBuffer asDoubleBuffer(Tag tag, ByteBuffer buffer) {
		// Double view proxy wrapped by DoubleBufferHooks; like every view here, its guest object
		// is new and the receiver is unchanged.
		return DoubleBufferHooks.newDoubleBuffer(getProxy(tag).asDoubleBuffer());
	}

}
