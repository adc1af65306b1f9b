/*
 * Redirects intercepted java.nio.ByteBuffer calls to static hooks, each of which forwards the
 * operation to the ByteBufferProxy attached to the buffer object. Buffer objects are made by
 * allocating a HeapByteBuffer or DirectByteBuffer without running a constructor, filling in only
 * address and capacity, and linking both ways: the buffer's tag references the proxy, and the
 * proxy's guestBuffer points back. Operation hooks look up the proxy through getProxy, delegate to
 * it, and return the same buffer object when the original method returns a buffer, so call
 * chaining still works. The factory and view hooks build a new proxy and pick the wrapper class
 * from that proxy's isDirect flag.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.privileged.BufferAccessor;
import valvirel.host.nio.ByteBufferBackend;

/**
 * Holds only static hooks and helpers; no instance is created, and all buffer state these hooks
 * report is read from the proxy, not from the JDK buffer's own fields.
 */
@Inaccessible
public class ByteBufferHooks {

    /**
     * Uses isAssignableFrom on the resolved DirectByteBuffer class, so subclasses of that class
     * also count as direct. A HeapByteBuffer gives false, and a null buffer throws from getClass.
     */
    public static boolean isDirectByteBufferType(Buffer buffer) {
        return DIRECT_BYTE_BUFFER.getType().isAssignableFrom(buffer.getClass());
    }

    /**
     * The proxy stored for the buffer is cast to ByteBufferProxy, so a buffer whose registered
     * proxy has another type fails here with ClassCastException.
     */
    public static ByteBufferProxy getProxy(ByteBuffer valvirelBuffer) {
        return (ByteBufferProxy) NioBufferHooks.getProxy(valvirelBuffer);
    }

    /**
     * Both JDK implementation classes are resolved by internal name, because they are not public
     * and cannot be referenced directly; the IO self-test setting is passed along with each
     * lookup.
     */
    private static final ObjectAccess<ByteBuffer> HEAP_BYTE_BUFFER = new ObjectAccess<>(BuiltInSelfTest.IO, "java/nio/HeapByteBuffer");
    private static final ObjectAccess<ByteBuffer> DIRECT_BYTE_BUFFER = new ObjectAccess<>(BuiltInSelfTest.IO, "java/nio/DirectByteBuffer");

    /**
     * allocateInstance skips every constructor, so address and capacity are written by hand. The
     * tag link lets getProxy find the proxy, and guestBuffer lets the proxy reach its wrapper.
     * Leaving out either link breaks the path from buffer to proxy or from proxy to buffer.
     */
    static ByteBuffer newHeapByteBuffer(ByteBufferProxy backend) {
        ByteBuffer replicoBuffer = HEAP_BYTE_BUFFER.allocateInstance();
        BufferAccessor.setAddress(replicoBuffer, backend.address);
        BufferAccessor.setCapacity(replicoBuffer, backend.capacity);
        TagAccessor.getTag(replicoBuffer).reference = backend;
        backend.guestBuffer = replicoBuffer;
        return replicoBuffer;
    }

    /**
     * Same steps as newHeapByteBuffer, except the instance is a DirectByteBuffer, so
     * isDirectByteBufferType is true for the result.
     */
    static ByteBuffer newDirectByteBuffer(ByteBufferProxy backend) {
        ByteBuffer replicoBuffer = DIRECT_BYTE_BUFFER.allocateInstance();
        BufferAccessor.setAddress(replicoBuffer, backend.address);
        BufferAccessor.setCapacity(replicoBuffer, backend.capacity);
        TagAccessor.getTag(replicoBuffer).reference = backend;
        backend.guestBuffer = replicoBuffer;
        return replicoBuffer;
    }

    /**
     * Always wraps the backend in the heap class, whatever that backend's isDirect reports, unlike
     * the allocation hooks, which check the flag.
     */
    public static ByteBuffer newHandle(ByteBufferBackend backend) {
        return newHeapByteBuffer(ByteBufferProxy.newHandle(backend));
    }

    /**
     * The hook body is empty, so no work is done here when ByteBuffer's static initializer is
     * hooked.
     */
    @MethodHookFor(method = "java/nio/ByteBuffer.<clinit>()V")
    public static void clinit(Tag tag, Class<?> clazz) {
    }

    // static alloc
    ///////////////

    @InvokeHookFor(method = "java/nio/ByteBuffer.allocateDirect(I)Ljava/nio/ByteBuffer;")
    public static ByteBuffer allocateDirect(int capacity) {
        // The wrapper class follows the proxy's isDirect flag, not which method was called, so
        // allocateDirect gives a HeapByteBuffer object whenever the proxy reports that it is not
        // direct.
        ByteBufferProxy proxy = ByteBufferProxy.allocateDirect(capacity);
        return proxy.isDirect() ? newDirectByteBuffer(proxy) : newHeapByteBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.allocate(I)Ljava/nio/ByteBuffer;")
    public static ByteBuffer allocate(int capacity) {
        // Same selection as allocateDirect: a proxy that reports direct gets a DirectByteBuffer
        // wrapper even though allocate was called.
        ByteBufferProxy proxy = ByteBufferProxy.allocate(capacity);
        return proxy.isDirect() ? newDirectByteBuffer(proxy) : newHeapByteBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.wrap([BII)Ljava/nio/ByteBuffer;")
    public static ByteBuffer wrap(byte[] array, int offset, int length) {
        // The offset and length go to the proxy unchanged. Any range checking against the array is
        // done there, not in this hook.
        ByteBufferProxy proxy = ByteBufferProxy.wrap(array, offset, length);
        return proxy.isDirect() ? newDirectByteBuffer(proxy) : newHeapByteBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.wrap([B)Ljava/nio/ByteBuffer;")
    public static ByteBuffer wrap(byte[] array) {
        // Wraps the whole array; the proxy decides the resulting position, limit and direct flag.
        ByteBufferProxy proxy = ByteBufferProxy.wrap(array);
        return proxy.isDirect() ? newDirectByteBuffer(proxy) : newHeapByteBuffer(proxy);
    }

    // byte[] interplay
    ///////////////////

    @InvokeHookFor(method = "java/nio/ByteBuffer.get([BII)Ljava/nio/ByteBuffer;")
    public static ByteBuffer get(ByteBuffer valvirelBuffer, byte[] dst, int offset, int length) {
        // Bulk copy into dst is done by the proxy; the hook returns the receiver to match the
        // chaining contract of ByteBuffer.get(byte[], int, int).
        getProxy(valvirelBuffer).get(dst, offset, length);
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.get([B)Ljava/nio/ByteBuffer;")
    public static ByteBuffer get(ByteBuffer valvirelBuffer, byte[] dst) {
        // Whole-array form of the bulk read; the proxy decides how the length of dst relates to
        // the remaining bytes.
        getProxy(valvirelBuffer).get(dst);
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.put(Ljava/nio/ByteBuffer;)Ljava/nio/ByteBuffer;")
    public static ByteBuffer put(ByteBuffer valvirelBuffer, ByteBuffer src) {
        // Both buffers must have a ByteBufferProxy attached, because src is resolved through
        // getProxy as well. The copy runs proxy to proxy and never reads the src wrapper's own
        // fields.
        getProxy(valvirelBuffer).put(getProxy(src));
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.put([BII)Ljava/nio/ByteBuffer;")
    public static ByteBuffer put(ByteBuffer valvirelBuffer, byte[] src, int offset, int length) {
        // Bulk write from a slice of src, delegated as is; the receiver is returned for chaining.
        getProxy(valvirelBuffer).put(src, offset, length);
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.put([B)Ljava/nio/ByteBuffer;")
    public static ByteBuffer put(ByteBuffer valvirelBuffer, byte[] src) {
        // Whole-array write, delegated to the proxy.
        getProxy(valvirelBuffer).put(src);
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.array()[B")
    public static byte[] array(ByteBuffer valvirelBuffer) {
        // Returns whatever array the proxy exposes, so writes to that array are seen through the
        // buffer only if the proxy is backed by it.
        return getProxy(valvirelBuffer).array();
    }

    // misc
    ///////

    @InvokeHookFor(method = "java/nio/ByteBuffer.toString()Ljava/lang/String;")
    public static String toString(ByteBuffer valvirelBuffer) {
        // The text comes from the proxy's toString, so it shows the proxy's own state and not the
        // wrapper's fields.
        return getProxy(valvirelBuffer).toString();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.hashCode()I")
    public static int hashCode(ByteBuffer valvirelBuffer) {
        // Hash is taken from the proxy, which keeps it in step with equals below, where proxies
        // are compared too.
        return getProxy(valvirelBuffer).hashCode();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.equals(Ljava/lang/Object;)Z")
    public static boolean equals(ByteBuffer valvirelBuffer, Object other) {
        // An identity match returns true without touching either proxy.
        if (other == valvirelBuffer) return true;
        // Null and non-ByteBuffer arguments fail this instanceof test and end with false.
        if (other instanceof ByteBuffer) {
            // Equality is decided by the two proxies, so a second buffer without a ByteBufferProxy
            // attached fails in getProxy instead of comparing.
            return getProxy(valvirelBuffer).equals(getProxy((ByteBuffer) other));
        }
        return false;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.compareTo(Ljava/nio/ByteBuffer;)I")
    public static int compareTo(ByteBuffer valvirelBuffer, ByteBuffer other) {
        // Ordering is delegated to the proxies; other must also have a ByteBufferProxy attached.
        return getProxy(valvirelBuffer).compareTo(getProxy(other));
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.order()Ljava/nio/ByteOrder;")
    public static ByteOrder order(ByteBuffer valvirelBuffer) {
        // Byte order is held by the proxy, so it stays separate for each proxy, and slices and
        // duplicates get whatever order their new proxy sets.
        return getProxy(valvirelBuffer).order();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.order(Ljava/nio/ByteOrder;)Ljava/nio/ByteBuffer;")
    public static ByteBuffer order(ByteBuffer valvirelBuffer, ByteOrder order) {
        // Changes the byte order the proxy uses for the multi-byte get and put hooks below; the
        // receiver is returned for chaining.
        getProxy(valvirelBuffer).order(order);
        return valvirelBuffer;
    }

    /**
     * Handles the Object-typed compareTo only on the listed older runtime families, raising the
     * ClassCastException that a cast inside the JDK method would raise.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.compareTo(Ljava/lang/Object;)I",
            jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
    public static int compareTo(ByteBuffer valvirelBuffer, Object other) {
        // A ByteBuffer argument takes the same path as the typed compareTo hook.
        if (other instanceof ByteBuffer) {
            return getProxy(valvirelBuffer).compareTo(getProxy((ByteBuffer) other));
        }
        // For example, passing a String gives the message "java.lang.String cannot be cast to
        // java.nio.ByteBuffer". A null argument fails the instanceof test and then throws
        // NullPointerException from getClass here instead.
        String msg = other.getClass().getName() + " cannot be cast to " + ByteBuffer.class.getName();
        throw new ClassCastException(msg);
    }

    // creation
    ///////////

    @InvokeHookFor(method = "java/nio/ByteBuffer.slice()Ljava/nio/ByteBuffer;")
    public static ByteBuffer slice(ByteBuffer valvirelBuffer) {
        // The proxy makes a new proxy for the slice, and a fresh wrapper is linked to it, so the
        // result is a different object from the receiver.
        ByteBufferProxy proxy = getProxy(valvirelBuffer).slice();
        return proxy.isDirect() ? newDirectByteBuffer(proxy) : newHeapByteBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.duplicate()Ljava/nio/ByteBuffer;")
    public static ByteBuffer duplicate(ByteBuffer valvirelBuffer) {
        // A new proxy and a new wrapper are made, so position and limit changes on the copy stay
        // off the original's proxy.
        ByteBufferProxy proxy = getProxy(valvirelBuffer).duplicate();
        return proxy.isDirect() ? newDirectByteBuffer(proxy) : newHeapByteBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.asReadOnlyBuffer()Ljava/nio/ByteBuffer;")
    public static ByteBuffer asReadOnlyBuffer(ByteBuffer valvirelBuffer) {
        // The read-only state lives only in the new proxy; the wrapper is the same heap or direct
        // class a writable buffer would get.
        ByteBufferProxy proxy = getProxy(valvirelBuffer).asReadOnlyBuffer();
        return proxy.isDirect() ? newDirectByteBuffer(proxy) : newHeapByteBuffer(proxy);
    }

    // BYTE
    ///////

    @InvokeHookFor(method = "java/nio/ByteBuffer.get()B")
    public static byte get(ByteBuffer valvirelBuffer) {
        // Relative read; moving the position forward is left to the proxy.
        return getProxy(valvirelBuffer).get();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.put(B)Ljava/nio/ByteBuffer;")
    public static ByteBuffer put(ByteBuffer valvirelBuffer, byte value) {
        // Relative write; the proxy handles the position and any read-only refusal.
        getProxy(valvirelBuffer).put(value);
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.get(I)B")
    public static byte get(ByteBuffer valvirelBuffer, int i) {
        // Absolute read at index i, which does not change the position.
        return getProxy(valvirelBuffer).get(i);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.put(IB)Ljava/nio/ByteBuffer;")
    public static ByteBuffer put(ByteBuffer valvirelBuffer, int i, byte value) {
        // Absolute write at index i; the receiver is returned.
        getProxy(valvirelBuffer).put(i, value);
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.compact()Ljava/nio/ByteBuffer;")
    public static ByteBuffer compact(ByteBuffer valvirelBuffer) {
        // Compaction changes the proxy in place, so the same wrapper is returned instead of a new
        // buffer.
        getProxy(valvirelBuffer).compact();
        return valvirelBuffer;
    }

    // CHAR
    ///////

    @InvokeHookFor(method = "java/nio/ByteBuffer.getChar()C")
    public static char getChar(ByteBuffer valvirelBuffer) {
        // Two-byte read; byte order comes from the proxy's current order setting.
        return getProxy(valvirelBuffer).getChar();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putChar(C)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putChar(ByteBuffer valvirelBuffer, char value) {
        // Two-byte relative write, delegated with the proxy's current order.
        getProxy(valvirelBuffer).putChar(value);
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.getChar(I)C")
    public static char getChar(ByteBuffer valvirelBuffer, int i) {
        // Absolute two-byte read starting at byte index i.
        return getProxy(valvirelBuffer).getChar(i);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putChar(IC)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putChar(ByteBuffer valvirelBuffer, int i, char value) {
        // Absolute two-byte write starting at byte index i.
        getProxy(valvirelBuffer).putChar(i, value);
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.asCharBuffer()Ljava/nio/CharBuffer;")
    public static CharBuffer asCharBuffer(ByteBuffer valvirelBuffer) {
        // The char view is always wrapped in the heap char-buffer class through CharBufferHooks,
        // without checking the view proxy's direct flag.
        return CharBufferHooks.newHeapCharBuffer(getProxy(valvirelBuffer).asCharBuffer());
    }

    // SHORT
    ////////

    @InvokeHookFor(method = "java/nio/ByteBuffer.getShort()S")
    public static short getShort(ByteBuffer valvirelBuffer) {
        // Two-byte read using the proxy's byte order.
        return getProxy(valvirelBuffer).getShort();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putShort(S)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putShort(ByteBuffer valvirelBuffer, short value) {
        // Relative two-byte write.
        getProxy(valvirelBuffer).putShort(value);
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.getShort(I)S")
    public static short getShort(ByteBuffer valvirelBuffer, int i) {
        // Absolute short read at byte index i.
        return getProxy(valvirelBuffer).getShort(i);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putShort(IS)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putShort(ByteBuffer valvirelBuffer, int i, short value) {
        // Absolute short write at byte index i.
        getProxy(valvirelBuffer).putShort(i, value);
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.asShortBuffer()Ljava/nio/ShortBuffer;")
    public static ShortBuffer asShortBuffer(ByteBuffer valvirelBuffer) {
        // The view proxy from asShortBuffer is wrapped by ShortBufferHooks, which chooses the
        // wrapper class.
        return ShortBufferHooks.newShortBuffer(getProxy(valvirelBuffer).asShortBuffer());
    }

    // INT
    //////

    @InvokeHookFor(method = "java/nio/ByteBuffer.getInt()I")
    public static int getInt(ByteBuffer valvirelBuffer) {
        // Four-byte read using the proxy's byte order.
        return getProxy(valvirelBuffer).getInt();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putInt(I)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putInt(ByteBuffer valvirelBuffer, int value) {
        // Relative four-byte write.
        getProxy(valvirelBuffer).putInt(value);
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.getInt(I)I")
    public static int getInt(ByteBuffer valvirelBuffer, int i) {
        // Absolute int read at byte index i, not at int index i.
        return getProxy(valvirelBuffer).getInt(i);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putInt(II)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putInt(ByteBuffer valvirelBuffer, int i, int value) {
        // Absolute int write at byte index i.
        getProxy(valvirelBuffer).putInt(i, value);
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.asIntBuffer()Ljava/nio/IntBuffer;")
    public static IntBuffer asIntBuffer(ByteBuffer valvirelBuffer) {
        // The int view proxy is wrapped by IntBufferHooks.
        return IntBufferHooks.newIntBuffer(getProxy(valvirelBuffer).asIntBuffer());
    }

    // LONG
    ///////

    @InvokeHookFor(method = "java/nio/ByteBuffer.getLong()J")
    public static long getLong(ByteBuffer valvirelBuffer) {
        // Eight-byte read using the proxy's byte order.
        return getProxy(valvirelBuffer).getLong();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putLong(J)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putLong(ByteBuffer valvirelBuffer, long value) {
        // Relative eight-byte write.
        getProxy(valvirelBuffer).putLong(value);
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.getLong(I)J")
    public static long getLong(ByteBuffer valvirelBuffer, int i) {
        // Absolute long read at byte index i.
        return getProxy(valvirelBuffer).getLong(i);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putLong(IJ)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putLong(ByteBuffer valvirelBuffer, int i, long value) {
        // Absolute long write at byte index i.
        getProxy(valvirelBuffer).putLong(i, value);
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.asLongBuffer()Ljava/nio/LongBuffer;")
    public static LongBuffer asLongBuffer(ByteBuffer valvirelBuffer) {
        // The long view proxy is wrapped by LongBufferHooks.
        return LongBufferHooks.newLongBuffer(getProxy(valvirelBuffer).asLongBuffer());
    }

    // FLOAT
    ////////

    @InvokeHookFor(method = "java/nio/ByteBuffer.getFloat()F")
    public static float getFloat(ByteBuffer valvirelBuffer) {
        // Four-byte float read, decoded by the proxy.
        return getProxy(valvirelBuffer).getFloat();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putFloat(F)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putFloat(ByteBuffer valvirelBuffer, float value) {
        // Relative float write.
        getProxy(valvirelBuffer).putFloat(value);
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.getFloat(I)F")
    public static float getFloat(ByteBuffer valvirelBuffer, int i) {
        // Absolute float read at byte index i.
        return getProxy(valvirelBuffer).getFloat(i);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putFloat(IF)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putFloat(ByteBuffer valvirelBuffer, int i, float value) {
        // Absolute float write at byte index i.
        getProxy(valvirelBuffer).putFloat(i, value);
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.asFloatBuffer()Ljava/nio/FloatBuffer;")
    public static FloatBuffer asFloatBuffer(ByteBuffer valvirelBuffer) {
        // The float view proxy is wrapped by FloatBufferHooks.
        return FloatBufferHooks.newFloatBuffer(getProxy(valvirelBuffer).asFloatBuffer());
    }

    // DOUBLE
    /////////

    @InvokeHookFor(method = "java/nio/ByteBuffer.getDouble()D")
    public static double getDouble(ByteBuffer valvirelBuffer) {
        // Eight-byte double read, decoded by the proxy.
        return getProxy(valvirelBuffer).getDouble();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putDouble(D)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putDouble(ByteBuffer valvirelBuffer, double value) {
        // Relative double write.
        getProxy(valvirelBuffer).putDouble(value);
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.getDouble(I)D")
    public static double getDouble(ByteBuffer valvirelBuffer, int i) {
        // Absolute double read at byte index i.
        return getProxy(valvirelBuffer).getDouble(i);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putDouble(ID)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putDouble(ByteBuffer valvirelBuffer, int i, double value) {
        // Absolute double write at byte index i.
        getProxy(valvirelBuffer).putDouble(i, value);
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.asDoubleBuffer()Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer asDoubleBuffer(ByteBuffer valvirelBuffer) {
        // The double view proxy is wrapped by DoubleBufferHooks.
        return DoubleBufferHooks.newDoubleBuffer(getProxy(valvirelBuffer).asDoubleBuffer());
    }

    // Buffer
    /////////

    @InvokeHookFor(method = "java/nio/ByteBuffer.capacity()I")
    public static int capacity(ByteBuffer valvirelBuffer) {
        // Read from the proxy, not from the capacity field written when the wrapper was made, so
        // the two must agree for code that reads the field directly.
        return getProxy(valvirelBuffer).capacity();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.position()I")
    public static int position(ByteBuffer valvirelBuffer) {
        // Position is kept only in the proxy; the wrapper's own position field is never updated by
        // these hooks.
        return getProxy(valvirelBuffer).position();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.position(I)Ljava/nio/Buffer;")
    public static ByteBuffer position(ByteBuffer valvirelBuffer, int newPosition) {
        // The hooked descriptor returns Buffer; returning the ByteBuffer receiver satisfies it,
        // because ByteBuffer is a Buffer.
        getProxy(valvirelBuffer).position(newPosition);
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.limit()I")
    public static int limit(ByteBuffer valvirelBuffer) {
        // Limit comes from the proxy.
        return getProxy(valvirelBuffer).limit();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.limit(I)Ljava/nio/Buffer;")
    public static ByteBuffer limit(ByteBuffer valvirelBuffer, int newLimit) {
        // The proxy checks the new limit against its position and capacity, if it checks at all;
        // the receiver is returned.
        getProxy(valvirelBuffer).limit(newLimit);
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.mark()Ljava/nio/Buffer;")
    public static ByteBuffer mark(ByteBuffer valvirelBuffer) {
        // The mark is stored in the proxy, so a later reset on this same wrapper finds it.
        getProxy(valvirelBuffer).mark();
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.reset()Ljava/nio/Buffer;")
    public static ByteBuffer reset(ByteBuffer valvirelBuffer) {
        // Returns to the mark stored in the proxy; what happens without a mark is up to the proxy.
        getProxy(valvirelBuffer).reset();
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.clear()Ljava/nio/Buffer;")
    public static ByteBuffer clear(ByteBuffer valvirelBuffer) {
        // Resets the proxy's position, limit and mark; the bytes themselves are handled by the
        // proxy.
        getProxy(valvirelBuffer).clear();
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.flip()Ljava/nio/Buffer;")
    public static ByteBuffer flip(ByteBuffer valvirelBuffer) {
        // Flip runs on the proxy and is usually called between filling and draining the buffer.
        getProxy(valvirelBuffer).flip();
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.rewind()Ljava/nio/Buffer;")
    public static ByteBuffer rewind(ByteBuffer valvirelBuffer) {
        // Sets the proxy's position back to zero while leaving its limit as it was.
        getProxy(valvirelBuffer).rewind();
        return valvirelBuffer;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.remaining()I")
    public static int remaining(ByteBuffer valvirelBuffer) {
        // Remaining count comes from the proxy; for example, position 3 with limit 10 gives 7 if
        // the proxy follows ByteBuffer's rule of limit minus position.
        return getProxy(valvirelBuffer).remaining();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.hasRemaining()Z")
    public static boolean hasRemaining(ByteBuffer valvirelBuffer) {
        // Answer comes straight from the proxy's hasRemaining, with no check of its own here.
        return getProxy(valvirelBuffer).hasRemaining();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.isReadOnly()Z")
    public static boolean isReadOnly(ByteBuffer valvirelBuffer) {
        // Reflects the proxy's flag, which asReadOnlyBuffer sets on the new proxy it makes.
        return getProxy(valvirelBuffer).isReadOnly();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.hasArray()Z")
    public static boolean hasArray(ByteBuffer valvirelBuffer) {
        // Tells whether array and arrayOffset can be used, as reported by the proxy.
        return getProxy(valvirelBuffer).hasArray();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.array()Ljava/lang/Object;")
    public static Object arrayObject(ByteBuffer valvirelBuffer) {
        // Handles the Object-returning array method from Buffer and gives the same proxy array as
        // the byte[] form above.
        return getProxy(valvirelBuffer).array();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.arrayOffset()I")
    public static int arrayOffset(ByteBuffer valvirelBuffer) {
        // Offset of the first buffer byte within the proxy's backing array.
        return getProxy(valvirelBuffer).arrayOffset();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.isDirect()Z")
    public static boolean isDirect(ByteBuffer valvirelBuffer) {
        // Reports the proxy's flag, the same one the factory hooks use to pick DirectByteBuffer or
        // HeapByteBuffer, so it can differ from isDirectByteBufferType for buffers made by
        // newHandle.
        return getProxy(valvirelBuffer).isDirect();
    }

}
