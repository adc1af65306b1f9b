/*
 * Redirects calls made on guest MappedByteBuffer objects to a host-side MappedByteBufferProxy that
 * does the actual work. Each hook receives the guest buffer as its first argument, standing in for
 * the receiver of the hooked method. It looks up the matching proxy, delegates to it, and either
 * returns the proxy's result or hands back the same guest buffer so call chains stay on guest
 * objects. New guest buffers come only from newMappedByteBuffer, which links a freshly obtained
 * DirectByteBuffer instance and its proxy in both directions. Views such as slices and typed
 * buffers are wrapped through the factory methods of the sibling buffer hook classes.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.privileged.BufferAccessor;

import sun.nio.ch.FileChannelImpl;

/**
 * Holds only static members and is never instantiated; every hook maps one descriptor of
 * MappedByteBuffer to a static method whose first parameter replaces the receiver.
 */
@Inaccessible
public class MappedByteBufferHooks {

	/**
	 * Looks the proxy up through NioBufferHooks and casts it, so a buffer whose registered proxy
	 * is not a MappedByteBufferProxy makes this throw ClassCastException.
	 */
	public static MappedByteBufferProxy getProxy(MappedByteBuffer buffer) {

		return (MappedByteBufferProxy) NioBufferHooks.getProxy(buffer);
	}

	//-------------
	// Constructors
	//-------------

	private static final ObjectAccess<MappedByteBuffer> DIRECT_BYTE_BUFFER = new ObjectAccess<>(BuiltInSelfTest.IO,
			"java/nio/DirectByteBuffer");


	/**
	 * Builds the guest object that mirrors a proxy: it takes an instance of the concrete
	 * DirectByteBuffer class (a MappedByteBuffer subclass in the JDK), copies in the proxy's
	 * address and capacity, and then links the two objects.
	 */
	static MappedByteBuffer newMappedByteBuffer(MappedByteBufferProxy reference) {

		// The ObjectAccess field names DirectByteBuffer rather than MappedByteBuffer, because
		// MappedByteBuffer is abstract in the JDK and the instance must be of a concrete class.
		MappedByteBuffer buffer = DIRECT_BYTE_BUFFER.allocateInstance();
		// Address and capacity are copied from the proxy so the guest object's own fields describe
		// the same memory block that the proxy reads and writes.
		BufferAccessor.setAddress(buffer, reference.address);
		BufferAccessor.setCapacity(buffer, reference.capacity);

		// Stores the proxy in the guest buffer's tag and the guest buffer in the proxy, so each
		// side can reach the other; both links are set before the buffer is returned to any
		// caller.
		TagAccessor.getTag(buffer).reference = reference;
		reference.guestBuffer = buffer;
		return buffer;
	}

	/**
	 * The proxy creates the mapping from the channel, mode, position and size; if it throws
	 * IOException, the exception propagates and no guest object is created.
	 */
	public static MappedByteBuffer makeBuffer(FileChannelImpl channel, int mode, long position, long size) throws IOException {

		return newMappedByteBuffer(MappedByteBufferProxy.makeBuffer(channel, mode, position, size));
	}

	//-----------------
	// Static Methods
	//-----------------

	@MethodHookFor(method = "java/nio/MappedByteBuffer.<clinit>()V")
	public static void clinit(Tag tag, Class<?> clazz) {


	}

	//-----------------
	// MappedByteBuffer Methods
	//-----------------

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.isLoaded()Z")
	public static boolean isLoaded(MappedByteBuffer source) {

		// Every query hook from here on follows the same pattern: resolve the proxy and return its
		// answer unchanged.
		return getProxy(source).isLoaded();
	}

	/**
	 * Methods that return the buffer in the JDK return the guest `source` rather than the proxy,
	 * so a chained call such as `buf.load().get()` lands on the guest object and passes through
	 * these hooks again.
	 */
	@InvokeHookFor(method = "java/nio/MappedByteBuffer.load()Ljava/nio/MappedByteBuffer;")
	public static MappedByteBuffer load(MappedByteBuffer source) {

		getProxy(source).load();
		return source;
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.force()Ljava/nio/MappedByteBuffer;")
	public static MappedByteBuffer force(MappedByteBuffer source) {

		getProxy(source).force();
		return source;
	}

	/**
	 * Bulk transfers pass the caller's array, offset and length straight to the proxy, so all
	 * bounds checks and position updates happen there.
	 */
	@InvokeHookFor(method = "java/nio/MappedByteBuffer.get([BII)Ljava/nio/MappedByteBuffer;")
	public static MappedByteBuffer get(MappedByteBuffer source, byte[] array, int offset, int length) {

		getProxy(source).get(array, offset, length);
		return source;
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.get([B)Ljava/nio/MappedByteBuffer;")
	public static MappedByteBuffer get(MappedByteBuffer source, byte[] array) {

		getProxy(source).get(array);
		return source;
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.put(Ljava/nio/MappedByteBuffer;)Ljava/nio/MappedByteBuffer;")
	public static MappedByteBuffer put(MappedByteBuffer source, MappedByteBuffer mappedByteBuffer) {

		// Both buffers are guest objects, so each is resolved to its proxy and the copy runs
		// entirely between proxies.
		getProxy(source).put(getProxy(mappedByteBuffer));
		return source;
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.put([BII)Ljava/nio/MappedByteBuffer;")
	public static MappedByteBuffer put(MappedByteBuffer source, byte[] b, int offset, int length) {

		getProxy(source).put(b, offset, length);
		return source;
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.toString()Ljava/lang/String;")
	public static String toString(MappedByteBuffer source) {

		return getProxy(source).toString();
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.hashCode()I")
	public static int hashCode(MappedByteBuffer source) {

		return getProxy(source).hashCode();
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.equals(Ljava/lang/Object;)Z")
	public static boolean equals(MappedByteBuffer source, Object guestObject) {

		// An identity match returns true without touching either proxy.
		if( guestObject == source ) return true;

		// A null argument or an object of another type fails this test and gives false; otherwise
		// equality is decided by the two proxies.
		if( guestObject instanceof MappedByteBuffer ) {

			return getProxy(source).equals(getProxy(((MappedByteBuffer) guestObject)));
		}

		return false;
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.compareTo(Ljava/nio/MappedByteBuffer;)I")
	public static int compareTo(MappedByteBuffer source, MappedByteBuffer mappedByteBuffer) {

		// Comparison is carried out by the proxies of both buffers, so the argument must also have
		// a registered MappedByteBufferProxy.
		return getProxy(source).compareTo(getProxy(mappedByteBuffer));
	}

	/**
	 * Registered only for the JRE generations listed in `jre`, where the hooked class also has a
	 * compareTo(Object) overload alongside the typed one.
	 */
	@InvokeHookFor(method = "java/nio/MappedByteBuffer.compareTo(Ljava/lang/Object;)I", jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
	public static int compareTo(MappedByteBuffer source, Object guestObject) {

		// A matching argument is resolved and compared exactly as in the typed overload.
		if( guestObject instanceof MappedByteBuffer ) {

			return getProxy(source).compareTo(getProxy(((MappedByteBuffer) guestObject)));
		}

		// Mirrors the message format of a failed cast. A null argument fails the instanceof test
		// and then throws NullPointerException at getClass before the message is built.
		throw new ClassCastException( guestObject.getClass().getName()+" cannot be cast to "+MappedByteBuffer.class.getName() );
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.slice()Ljava/nio/ByteBuffer;")
	public static ByteBuffer slice(MappedByteBuffer source) {

		// The proxy's slice result is passed to ByteBufferHooks.newDirectByteBuffer without a
		// cast, so a new guest object wraps the view.
		return ByteBufferHooks.newDirectByteBuffer(getProxy(source).slice());
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.duplicate()Ljava/nio/ByteBuffer;")
	public static ByteBuffer duplicate(MappedByteBuffer source) {

		// Unlike slice, the proxy's result is cast to MappedByteBufferProxy first, so a duplicate
		// of some other proxy type would throw ClassCastException here.
		return ByteBufferHooks.newDirectByteBuffer((MappedByteBufferProxy) getProxy(source).duplicate());
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.asReadOnlyBuffer()Ljava/nio/ByteBuffer;")
	public static ByteBuffer asReadOnlyBuffer(MappedByteBuffer source) {

		// Same cast-and-wrap path as duplicate, with the proxy's read-only view as the wrapped
		// proxy.
		return ByteBufferHooks.newDirectByteBuffer((MappedByteBufferProxy) getProxy(source).asReadOnlyBuffer());
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.get()B")
	public static byte get(MappedByteBuffer source) {

		return getProxy(source).get();
	}

	/**
	 * The hooked descriptor returns ByteBuffer, and the guest MappedByteBuffer satisfies that
	 * type, so `source` is returned unchanged.
	 */
	@InvokeHookFor(method = "java/nio/MappedByteBuffer.put(B)Ljava/nio/ByteBuffer;")
	public static ByteBuffer put(MappedByteBuffer source, byte b) {

		getProxy(source).put(b);
		return source;
	}

	/**
	 * The index is passed to the proxy unchanged; these hooks perform no range check of their own.
	 */
	@InvokeHookFor(method = "java/nio/MappedByteBuffer.get(I)B")
	public static byte get(MappedByteBuffer source, int i) {

		return getProxy(source).get(i);
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.put(IB)Ljava/nio/ByteBuffer;")
	public static ByteBuffer put(MappedByteBuffer source, int i, byte b) {

		getProxy(source).put(i, b);
		return source;
	}

	/**
	 * Compaction is done by the proxy on the shared state; the guest object is returned as is.
	 */
	@InvokeHookFor(method = "java/nio/MappedByteBuffer.compact()Ljava/nio/ByteBuffer;")
	public static ByteBuffer compact(MappedByteBuffer source) {

		getProxy(source).compact();
		return source;
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.getChar()C")
	public static char getChar(MappedByteBuffer source) {

		return getProxy(source).getChar();
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.putChar(C)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putChar(MappedByteBuffer source, char c) {

		getProxy(source).putChar(c);
		return source;
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.getChar(I)C")
	public static char getChar(MappedByteBuffer source, int i) {

		return getProxy(source).getChar(i);
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.putChar(IC)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putChar(MappedByteBuffer source, int i, char c) {

		getProxy(source).putChar(i, c);
		return source;
	}

	/**
	 * The char view is wrapped through CharBufferHooks.newHeapCharBuffer, while the short, int,
	 * long, float and double views below use each hook class's own factory.
	 */
	@InvokeHookFor(method = "java/nio/MappedByteBuffer.asCharBuffer()Ljava/nio/CharBuffer;")
	public static CharBuffer asCharBuffer(MappedByteBuffer source) {

		return CharBufferHooks.newHeapCharBuffer(getProxy(source).asCharBuffer());
	}

	/**
	 * The typed accessors from here on all delegate the same way. Byte order, element width and
	 * index checks belong to the proxy; these hooks only forward values and return `source` from
	 * the put variants.
	 */
	@InvokeHookFor(method = "java/nio/MappedByteBuffer.getShort()S")
	public static short getShort(MappedByteBuffer source) {

		return getProxy(source).getShort();
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.putShort(S)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putShort(MappedByteBuffer source, short value) {

		getProxy(source).putShort(value);
		return source;
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.getShort(I)S")
	public static short getShort(MappedByteBuffer source, int i) {

		return getProxy(source).getShort(i);
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.putShort(IS)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putShort(MappedByteBuffer source, int i, short value) {

		getProxy(source).putShort(i, value);
		return source;
	}

	/**
	 * The proxy's short view is wrapped as a new guest ShortBuffer.
	 */
	@InvokeHookFor(method = "java/nio/MappedByteBuffer.asShortBuffer()Ljava/nio/ShortBuffer;")
	public static ShortBuffer asShortBuffer(MappedByteBuffer source) {

		return ShortBufferHooks.newShortBuffer(getProxy(source).asShortBuffer());
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.getInt()I")
	public static int getInt(MappedByteBuffer source) {

		return getProxy(source).getInt();
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.putInt(I)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putInt(MappedByteBuffer source, int value) {

		getProxy(source).putInt(value);
		return source;
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.getInt(I)I")
	public static int getInt(MappedByteBuffer source, int i) {

		return getProxy(source).getInt(i);
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.putInt(II)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putInt(MappedByteBuffer source, int i, int value) {

		getProxy(source).putInt(i, value);
		return source;
	}

	/**
	 * The proxy's int view is wrapped as a new guest IntBuffer.
	 */
	@InvokeHookFor(method = "java/nio/MappedByteBuffer.asIntBuffer()Ljava/nio/IntBuffer;")
	public static IntBuffer asIntBuffer(MappedByteBuffer source) {

		return IntBufferHooks.newIntBuffer(getProxy(source).asIntBuffer());
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.getLong()J")
	public static long getLong(MappedByteBuffer source) {

		return getProxy(source).getLong();
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.putLong(J)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putLong(MappedByteBuffer source, long value) {

		getProxy(source).putLong(value);
		return source;
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.getLong(I)J")
	public static long getLong(MappedByteBuffer source, int i) {

		return getProxy(source).getLong(i);
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.putLong(IJ)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putLong(MappedByteBuffer source, int i, long l) {

		getProxy(source).putLong(i, l);
		return source;
	}

	/**
	 * The proxy's long view is wrapped as a new guest LongBuffer.
	 */
	@InvokeHookFor(method = "java/nio/MappedByteBuffer.asLongBuffer()Ljava/nio/LongBuffer;")
	public static LongBuffer asLongBuffer(MappedByteBuffer source) {

		return LongBufferHooks.newLongBuffer(getProxy(source).asLongBuffer());
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.getFloat()F")
	public static float getFloat(MappedByteBuffer source) {

		return getProxy(source).getFloat();
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.putFloat(F)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putFloat(MappedByteBuffer source, float value) {

		getProxy(source).putFloat(value);
		return source;
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.getFloat(I)F")
	public static float getFloat(MappedByteBuffer source, int i) {

		return getProxy(source).getFloat(i);
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.putFloat(IF)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putFloat(MappedByteBuffer source, int i, float v) {

		getProxy(source).putFloat(i, v);
		return source;
	}

	/**
	 * The proxy's float view is wrapped as a new guest FloatBuffer.
	 */
	@InvokeHookFor(method = "java/nio/MappedByteBuffer.asFloatBuffer()Ljava/nio/FloatBuffer;")
	public static FloatBuffer asFloatBuffer(MappedByteBuffer source) {

		return FloatBufferHooks.newFloatBuffer(getProxy(source).asFloatBuffer());
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.getDouble()D")
	public static double getDouble(MappedByteBuffer source) {

		return getProxy(source).getDouble();
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.putDouble(D)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putDouble(MappedByteBuffer source, double value) {

		getProxy(source).putDouble(value);
		return source;
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.getDouble(I)D")
	public static double getDouble(MappedByteBuffer source, int i) {

		return getProxy(source).getDouble(i);
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.putDouble(ID)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putDouble(MappedByteBuffer source, int i, double v) {

		getProxy(source).putDouble(i, v);
		return source;
	}

	/**
	 * The proxy's double view is wrapped as a new guest DoubleBuffer.
	 */
	@InvokeHookFor(method = "java/nio/MappedByteBuffer.asDoubleBuffer()Ljava/nio/DoubleBuffer;")
	public static DoubleBuffer asDoubleBuffer(MappedByteBuffer source) {

		return DoubleBufferHooks.newDoubleBuffer(getProxy(source).asDoubleBuffer());
	}

	/**
	 * Capacity is read from the proxy, not from the guest fields set in newMappedByteBuffer, so
	 * the proxy is the single source for buffer state.
	 */
	@InvokeHookFor(method = "java/nio/MappedByteBuffer.capacity()I")
	public static int capacity(MappedByteBuffer source) {

		return getProxy(source).capacity();
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.position()I")
	public static int position(MappedByteBuffer source) {

		return getProxy(source).position();
	}

	/**
	 * The hooked descriptor returns Buffer, and returning the MappedByteBuffer guest object
	 * satisfies it. The same holds for limit, mark, reset, clear, flip and rewind below.
	 */
	@InvokeHookFor(method = "java/nio/MappedByteBuffer.position(I)Ljava/nio/Buffer;")
	public static MappedByteBuffer position(MappedByteBuffer source, int i) {

		getProxy(source).position(i);
		return source;
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.limit()I")
	public static int limit(MappedByteBuffer source) {

		return getProxy(source).limit();
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.limit(I)Ljava/nio/Buffer;")
	public static MappedByteBuffer limit(MappedByteBuffer source, int i) {

		getProxy(source).limit(i);
		return source;
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.mark()Ljava/nio/Buffer;")
	public static MappedByteBuffer mark(MappedByteBuffer source) {

		getProxy(source).mark();
		return source;
	}

	/**
	 * Reset behaviour, including the case where no mark was set, is left entirely to the proxy.
	 */
	@InvokeHookFor(method = "java/nio/MappedByteBuffer.reset()Ljava/nio/Buffer;")
	public static MappedByteBuffer reset(MappedByteBuffer source) {

		getProxy(source).reset();
		return source;
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.clear()Ljava/nio/Buffer;")
	public static MappedByteBuffer clear(MappedByteBuffer source) {

		getProxy(source).clear();
		return source;
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.flip()Ljava/nio/Buffer;")
	public static MappedByteBuffer flip(MappedByteBuffer source) {

		getProxy(source).flip();
		return source;
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.rewind()Ljava/nio/Buffer;")
	public static MappedByteBuffer rewind(MappedByteBuffer source) {

		getProxy(source).rewind();
		return source;
	}

	/**
	 * Remaining and hasRemaining are computed by the proxy from its own position and limit.
	 */
	@InvokeHookFor(method = "java/nio/MappedByteBuffer.remaining()I")
	public static int remaining(MappedByteBuffer source) {

		return getProxy(source).remaining();
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.hasRemaining()Z")
	public static boolean hasRemaining(MappedByteBuffer source) {

		return getProxy(source).hasRemaining();
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.isReadOnly()Z")
	public static boolean isReadOnly(MappedByteBuffer source) {

		return getProxy(source).isReadOnly();
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.hasArray()Z")
	public static boolean hasArray(MappedByteBuffer source) {

		return getProxy(source).hasArray();
	}

	/**
	 * Named arrayObject because the hooked descriptor returns Object, which a plain `array`
	 * overload could not express alongside the typed return. It returns whatever the proxy's
	 * array() yields.
	 */
	@InvokeHookFor(method = "java/nio/MappedByteBuffer.array()Ljava/lang/Object;")
	public static Object arrayObject(MappedByteBuffer source) {

		return getProxy(source).array();
	}

	@InvokeHookFor(method = "java/nio/MappedByteBuffer.arrayOffset()I")
	public static int arrayOffset(MappedByteBuffer source) {

		return getProxy(source).arrayOffset();
	}

	/**
	 * The answer comes from the proxy, even though the guest object is always created as a
	 * DirectByteBuffer.
	 */
	@InvokeHookFor(method = "java/nio/MappedByteBuffer.isDirect()Z")
	public static boolean isDirect(MappedByteBuffer source) {

		return getProxy(source).isDirect();
	}
}
