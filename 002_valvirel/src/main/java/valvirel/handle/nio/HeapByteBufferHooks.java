/*
 * Routes calls on the guest class java/nio/HeapByteBuffer to static handlers, each bound by its
 * @MethodHookFor descriptor. Each handler passes the work on to a ByteBufferProxy. A guest buffer
 * reaches its proxy through the reference field of the Tag that TagAccessor returns for it, and
 * newHeapByteBuffer sets up that link in both directions for every guest these hooks create. Reads
 * return the proxy's value, and writes hand back the same guest object so guest call chains keep
 * working. Slice, duplicate, asReadOnlyBuffer and the typed views get a fresh proxy from the
 * source proxy and wrap it in a new guest object.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;

/**
 * Every hook takes a Tag ahead of the guest receiver and the original arguments, but the bodies
 * look up the proxy from the guest itself through getProxy rather than from that Tag parameter.
 */
@Inaccessible
public class HeapByteBufferHooks
{
    /**
     * Casts the tag's reference to ByteBufferProxy. A reference holding some other type makes this
     * throw ClassCastException, while a null reference passes the cast and fails later when a
     * proxy method is called on it.
     */
    private static ByteBufferProxy getProxy(Tag tag)
    {
        return (ByteBufferProxy) tag.reference;
    }

    /**
     * Resolves the proxy in two steps, guest to Tag through TagAccessor and then Tag to proxy.
     * Every hook below depends on this, so a guest buffer only works with these hooks once its tag
     * reference points at a ByteBufferProxy.
     */
    private static ByteBufferProxy getProxy(ByteBuffer guest)
    {
        return getProxy(TagAccessor.getTag(guest));
    }

    /**
     * Accessor for the guest class, named by its internal JVM name java/nio/HeapByteBuffer; within
     * this class only newHeapByteBuffer uses it, to create guest instances.
     */
    private static final ObjectAccess<ByteBuffer> HEAP_BYTE_BUFFER = new ObjectAccess(
            BuiltInSelfTest.IO, "java/nio/HeapByteBuffer");

    /* package-private */ static ByteBuffer newHeapByteBuffer(ByteBufferProxy proxy)
    {
        // Creates a guest HeapByteBuffer for an existing proxy and wires the link both ways: the
        // guest's tag points at the proxy, and the proxy's guestBuffer points back at the guest.
        ByteBuffer guest = HEAP_BYTE_BUFFER.allocateInstance();
        // This is set before the guest is returned, because any hook invoked on the new guest
        // resolves its proxy through this tag reference.
        TagAccessor.getTag(guest).reference = proxy;
        // The assignment overwrites any earlier back-link, so passing the same proxy here twice
        // leaves it pointing only at the second guest.
        proxy.guestBuffer = guest;
        return guest;
    }

    //------------------------------------------------------
    // buffer property query methods
    @MethodHookFor(method = "java/nio/HeapByteBuffer.isReadOnly()Z")
    public static boolean isReadOnly(Tag t, ByteBuffer guest)
    {
        // Answered by the proxy on each call, so the read-only state is whatever the proxy
        // reports, not anything stored in the guest object.
        return getProxy(guest).isReadOnly();
    }

    //------------------------------------------------------
    // buffer property alteration methods
    @MethodHookFor(method = "java/nio/HeapByteBuffer.slice()Ljava/nio/ByteBuffer;")
    public static ByteBuffer slice(Tag t, ByteBuffer guest)
    {
        // The proxy returns a new proxy for the slice, which is wrapped in a fresh guest object.
        // The result is never the receiver, matching ByteBuffer.slice returning a separate buffer.
        return newHeapByteBuffer(getProxy(guest).slice());
    }

    @MethodHookFor(method = "java/nio/HeapByteBuffer.duplicate()Ljava/nio/ByteBuffer;")
    public static ByteBuffer duplicate(Tag t, ByteBuffer guest)
    {
        // As with slice, a new proxy is wrapped in a new guest HeapByteBuffer.
        return newHeapByteBuffer(getProxy(guest).duplicate());
    }

    @MethodHookFor(method = "java/nio/HeapByteBuffer.asReadOnlyBuffer()Ljava/nio/ByteBuffer;")
    public static ByteBuffer asReadOnlyBuffer(Tag t, ByteBuffer guest)
    {
        // The read-only view gets its own proxy and guest, so isReadOnly on the result is answered
        // by the new proxy rather than by this receiver's proxy.
        return newHeapByteBuffer(getProxy(guest).asReadOnlyBuffer());
    }

    @MethodHookFor(method = "java/nio/HeapByteBuffer.put(Ljava/nio/ByteBuffer;)Ljava/nio/ByteBuffer;")
    public static ByteBuffer put(Tag t, ByteBuffer guest, ByteBuffer src)
    {
        // The copy goes proxy to proxy, so src must itself be a guest buffer whose tag is linked
        // to a ByteBufferProxy.
        getProxy(guest).put(getProxy(src));
        // Returning the receiver keeps the ByteBuffer chaining contract on the guest side; the
        // proxy's own return value is dropped. The other writes below follow the same rule.
        return guest;
    }

    //------------------------------------------------------
    // byte manipulation methods
    @MethodHookFor(method = "java/nio/HeapByteBuffer.get()B")
    public static byte get(Tag t, ByteBuffer guest)
    {
        return getProxy(guest).get();
    }

    @MethodHookFor(method = "java/nio/HeapByteBuffer.get([BII)Ljava/nio/ByteBuffer;")
    public static ByteBuffer get(Tag t, ByteBuffer guest, byte[] dst, int off,
                                 int len)
    {
        // Bulk read into dst from off for len bytes. Nothing is checked here, so any range
        // handling happens in the proxy.
        getProxy(guest).get(dst, off, len);
        return guest;
    }

    @MethodHookFor(method = "java/nio/HeapByteBuffer.put(B)Ljava/nio/ByteBuffer;")
    public static ByteBuffer put(Tag t, ByteBuffer guest, byte b)
    {
        getProxy(guest).put(b);
        return guest;
    }

    @MethodHookFor(method = "java/nio/HeapByteBuffer.get(I)B")
    public static byte get(Tag t, ByteBuffer guest, int index)
    {
        // Absolute read; the index is passed through unchanged and the guest's position is not
        // consulted here.
        return getProxy(guest).get(index);
    }

    @MethodHookFor(method = "java/nio/HeapByteBuffer.put(IB)Ljava/nio/ByteBuffer;")
    public static ByteBuffer put(Tag t, ByteBuffer guest, int ix, byte b)
    {
        getProxy(guest).put(ix, b);
        return guest;
    }

    @MethodHookFor(method = "java/nio/HeapByteBuffer.put([BII)Ljava/nio/ByteBuffer;")
    public static ByteBuffer put(Tag t, ByteBuffer guest, byte[] src, int off,
                                 int len)
    {
        getProxy(guest).put(src, off, len);
        return guest;
    }

    @MethodHookFor(method = "java/nio/HeapByteBuffer.compact()Ljava/nio/ByteBuffer;")
    public static ByteBuffer compact(Tag t, ByteBuffer guest)
    {
        // Compaction happens in the proxy, and the receiver itself is returned unchanged.
        getProxy(guest).compact();
        return guest;
    }

    @MethodHookFor(method = "java/nio/HeapByteBuffer.isDirect()Z")
    public static boolean isDirect(Tag t, ByteBuffer guest)
    {
        // Forwarded like isReadOnly, so a guest HeapByteBuffer reports direct whenever its proxy
        // does.
        return getProxy(guest).isDirect();
    }

    //------------------------------------------------------
    // char manipulation methods
    @MethodHookFor(method = "java/nio/HeapByteBuffer.getChar()C")
    public static char getChar(Tag t, ByteBuffer guest)
    {
        // Multi-byte values, starting with this char accessor, are assembled by the proxy, so byte
        // order is whatever the proxy uses.
        return getProxy(guest).getChar();
    }

    @MethodHookFor(method = "java/nio/HeapByteBuffer.putChar(C)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putChar(Tag t, ByteBuffer guest, char x)
    {
        getProxy(guest).putChar(x);
        return guest;
    }

    @MethodHookFor(method = "java/nio/HeapByteBuffer.getChar(I)C")
    public static char getChar(Tag t, ByteBuffer guest, int index)
    {
        return getProxy(guest).getChar(index);
    }

    @MethodHookFor(method = "java/nio/HeapByteBuffer.putChar(IC)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putChar(Tag t, ByteBuffer guest, int index,
                                     char value)
    {
        getProxy(guest).putChar(index, value);
        return guest;
    }

    //------------------------------------------------------
    // char manipulation methods
    @MethodHookFor(method = "java/nio/HeapByteBuffer.asCharBuffer()Ljava/nio/CharBuffer;")
    public static CharBuffer asCharBuffer(Tag t, ByteBuffer guest)
    {
        // The char view is wrapped by CharBufferHooks.newHeapCharBuffer, so the guest view object
        // comes from that class and not from HEAP_BYTE_BUFFER.
        return CharBufferHooks.newHeapCharBuffer(getProxy(guest).asCharBuffer());
    }

    //------------------------------------------------------
    // short manipulation methods
    @MethodHookFor(method = "java/nio/HeapByteBuffer.getShort()S")
    public static short getShort(Tag t, ByteBuffer guest)
    {
        return getProxy(guest).getShort();
    }

    @MethodHookFor(method = "java/nio/HeapByteBuffer.putShort(S)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putShort(Tag t, ByteBuffer guest, short x)
    {
        getProxy(guest).putShort(x);
        return guest;
    }

    @MethodHookFor(method = "java/nio/HeapByteBuffer.getShort(I)S")
    public static short getShort(Tag t, ByteBuffer guest, int index)
    {
        return getProxy(guest).getShort(index);
    }

    @MethodHookFor(method = "java/nio/HeapByteBuffer.putShort(IS)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putShort(Tag t, ByteBuffer guest, int index,
                                      short value)
    {
        getProxy(guest).putShort(index, value);
        return guest;
    }

    //------------------------------------------------------
    // short manipulation methods
    @MethodHookFor(method="java/nio/HeapByteBuffer.asShortBuffer()Ljava/nio/ShortBuffer;")
    public static ShortBuffer asShortBuffer(Tag t, ByteBuffer guest)
    {
        // The typed views for short, int, long, float and double follow the same pattern: the
        // proxy builds the view proxy, and the matching hooks class wraps it in a guest buffer.
        return ShortBufferHooks.newShortBuffer(getProxy(guest).asShortBuffer());
    }

    //------------------------------------------------------
    // int manipulation methods
    @MethodHookFor(method="java/nio/HeapByteBuffer.getInt()I")
    public static int getInt(Tag t, ByteBuffer guest)
    {
        // Relative and absolute int accessors mirror the char and short ones, each a single call
        // into the proxy.
        return getProxy(guest).getInt();
    }

    @MethodHookFor(method="java/nio/HeapByteBuffer.putInt(I)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putInt(Tag t, ByteBuffer guest, int x)
    {
        getProxy(guest).putInt(x);
        return guest;
    }

    @MethodHookFor(method="java/nio/HeapByteBuffer.getInt(I)I")
    public static int getInt(Tag t, ByteBuffer guest, int index)
    {
        return getProxy(guest).getInt(index);
    }

    @MethodHookFor(method="java/nio/HeapByteBuffer.putInt(II)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putInt(Tag t, ByteBuffer guest, int index,
                                    int value)
    {
        getProxy(guest).putInt(index, value);
        return guest;
    }

    //------------------------------------------------------
    // int manipulation methods
    @MethodHookFor(method="java/nio/HeapByteBuffer.asIntBuffer()Ljava/nio/IntBuffer;")
    public static IntBuffer asIntBuffer(Tag t, ByteBuffer guest)
    {
        // Wrapped by IntBufferHooks.newIntBuffer; the IntBuffer returned is a separate guest
        // object from this receiver.
        return IntBufferHooks.newIntBuffer(getProxy(guest).asIntBuffer());
    }

    //------------------------------------------------------
    // long manipulation methods
    @MethodHookFor(method="java/nio/HeapByteBuffer.getLong()J")
    public static long getLong(Tag t, ByteBuffer guest)
    {
        return getProxy(guest).getLong();
    }

    @MethodHookFor(method="java/nio/HeapByteBuffer.putLong(J)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putLong(Tag t, ByteBuffer guest, long x)
    {
        getProxy(guest).putLong(x);
        return guest;
    }

    @MethodHookFor(method="java/nio/HeapByteBuffer.getLong(I)J")
    public static long getLong(Tag t, ByteBuffer guest, int index)
    {
        return getProxy(guest).getLong(index);
    }

    @MethodHookFor(method="java/nio/HeapByteBuffer.putLong(IJ)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putLong(Tag t, ByteBuffer guest, int index,
                                     long value)
    {
        getProxy(guest).putLong(index, value);
        return guest;
    }

    //------------------------------------------------------
    // long manipulation methods
    @MethodHookFor(method="java/nio/HeapByteBuffer.asLongBuffer()Ljava/nio/LongBuffer;")
    public static LongBuffer asLongBuffer(Tag t, ByteBuffer guest)
    {
        // Wrapped by LongBufferHooks.newLongBuffer, and likewise a new guest object.
        return LongBufferHooks.newLongBuffer(getProxy(guest).asLongBuffer());
    }

    //------------------------------------------------------
    // float manipulation methods
    @MethodHookFor(method="java/nio/HeapByteBuffer.getFloat()F")
    public static float getFloat(Tag t, ByteBuffer guest)
    {
        return getProxy(guest).getFloat();
    }

    @MethodHookFor(method="java/nio/HeapByteBuffer.putFloat(F)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putFloat(Tag t, ByteBuffer guest, float x)
    {
        getProxy(guest).putFloat(x);
        return guest;
    }

    @MethodHookFor(method="java/nio/HeapByteBuffer.getFloat(I)F")
    public static float getFloat(Tag t, ByteBuffer guest, int index)
    {
        return getProxy(guest).getFloat(index);
    }

    @MethodHookFor(method="java/nio/HeapByteBuffer.putFloat(IF)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putFloat(Tag t, ByteBuffer guest, int index,
                                      float value)
    {
        getProxy(guest).putFloat(index, value);
        return guest;
    }

    //------------------------------------------------------
    // float manipulation methods
    @MethodHookFor(method="java/nio/HeapByteBuffer.asFloatBuffer()Ljava/nio/FloatBuffer;")
    public static FloatBuffer asFloatBuffer(Tag t, ByteBuffer guest)
    {
        // Wrapped by FloatBufferHooks.newFloatBuffer in the same way as the other typed views.
        return FloatBufferHooks.newFloatBuffer(getProxy(guest).asFloatBuffer());
    }

    //------------------------------------------------------
    // double manipulation methods
    @MethodHookFor(method="java/nio/HeapByteBuffer.getDouble()D")
    public static double getDouble(Tag t, ByteBuffer guest)
    {
        return getProxy(guest).getDouble();
    }

    @MethodHookFor(method="java/nio/HeapByteBuffer.putDouble(D)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putDouble(Tag t, ByteBuffer guest, double x)
    {
        getProxy(guest).putDouble(x);
        return guest;
    }

    @MethodHookFor(method="java/nio/HeapByteBuffer.getDouble(I)D")
    public static double getDouble(Tag t, ByteBuffer guest, int index)
    {
        return getProxy(guest).getDouble(index);
    }

    @MethodHookFor(method="java/nio/HeapByteBuffer.putDouble(ID)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putDouble(Tag t, ByteBuffer guest, int index,
                                       double value)
    {
        getProxy(guest).putDouble(index, value);
        return guest;
    }

    //------------------------------------------------------
    // double manipulation methods
    @MethodHookFor(method="java/nio/HeapByteBuffer.asDoubleBuffer()Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer asDoubleBuffer(Tag t, ByteBuffer guest)
    {
        // Last of the typed views: DoubleBufferHooks.newDoubleBuffer wraps the view proxy in the
        // guest DoubleBuffer returned to the caller.
        return DoubleBufferHooks.newDoubleBuffer(getProxy(guest).asDoubleBuffer());
    }
}
