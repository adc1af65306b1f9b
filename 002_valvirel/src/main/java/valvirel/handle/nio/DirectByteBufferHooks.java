/*
 * Static hooks stand in for java.nio.DirectByteBuffer methods, one per @MethodHookFor descriptor,
 * and each receives the receiver's Tag and the receiver itself. Every hook finds the
 * DirectByteBufferProxy stored in a tag's reference and forwards the call to it. The accessor
 * hooks (address, viewedBuffer, attachment, cleaner) fetch the tag from the receiver through
 * TagAccessor, while the rest use the passed $tag. Mutators return the guest receiver _this, and
 * view-creating hooks wrap the new proxy in a guest buffer through the matching *Hooks factory.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;

import sun.misc.Cleaner;

@Inaccessible
public class DirectByteBufferHooks {

    /**
     * The cast is unchecked, so a tag whose reference holds any other type makes this throw
     * ClassCastException.
     */
    private static DirectByteBufferProxy getProxy(Tag tag) {
        return (DirectByteBufferProxy) tag.reference;
    }

    /**
     * Resolves the tag from the receiver itself, for hooks that look the tag up through the
     * receiver instead of using $tag.
     */
    private static DirectByteBufferProxy getProxy(MappedByteBuffer _this) {
        return getProxy(TagAccessor.getTag(_this));
    }

    // address()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.address()J")
    public static long address(Tag $tag, MappedByteBuffer _this) {
        // Descriptor ()J means no arguments and a long result; the value comes from the proxy's
        // attached backend, so it is 0 when the proxy has none.
        return getProxy(_this).address();
    }


    // viewedBuffer()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.viewedBuffer()Ljava/lang/Object;",
        jre = { JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7 })
    public static Object viewedBuffer(Tag $tag, MappedByteBuffer _this) {
        // Registered only for the JRE 4 to 7 releases listed in jre; it returns the attachment the
        // proxy was constructed with.
        return getProxy(_this).viewedBuffer();
    }


    // attachment()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.attachment()Ljava/lang/Object;",
        jre = { JREInfo.ANY_7, JREInfo.ANY_8 })
    public static Object attachment(Tag $tag, MappedByteBuffer _this) {
        // Registered for JRE 7 and 8 and backed by the same proxy field as viewedBuffer, so on JRE
        // 7 both hooks return the same object.
        return getProxy(_this).viewedBuffer();
    }

    // cleaner()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.cleaner()Lsun/misc/Cleaner;")
    public static Cleaner cleaner(Tag $tag, MappedByteBuffer _this) {
        // The proxy holds either its own cleaner, when it owns its backend, or the shared no-op
        // cleaner.
        return getProxy(_this).cleaner();
    }

    // isReadOnly()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.isReadOnly()Z")
    public static boolean isReadOnly(Tag $tag, java.nio.ByteBuffer _this) {
        // Uses the $tag argument directly, without going through the receiver.
        return getProxy($tag).isReadOnly();
    }

    // slice()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.slice()Ljava/nio/ByteBuffer;")
    public static java.nio.ByteBuffer slice(Tag $tag, java.nio.ByteBuffer _this) {
        // The slice proxy is wrapped by HeapByteBufferHooks.newHeapByteBuffer, so the guest
        // receives a new ByteBuffer object rather than _this.
        return HeapByteBufferHooks.newHeapByteBuffer(getProxy($tag).slice());
    }

    // duplicate()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.duplicate()Ljava/nio/ByteBuffer;")
    public static java.nio.ByteBuffer duplicate(Tag $tag, java.nio.ByteBuffer _this) {
        // Wrapped through the same HeapByteBufferHooks factory as slice.
        return HeapByteBufferHooks.newHeapByteBuffer(getProxy($tag).duplicate());
    }


    // asReadOnlyBuffer()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.asReadOnlyBuffer()Ljava/nio/ByteBuffer;")
    public static java.nio.ByteBuffer asReadOnlyBuffer(Tag $tag, java.nio.ByteBuffer _this) {
        return HeapByteBufferHooks.newHeapByteBuffer(getProxy($tag).asReadOnlyBuffer());
    }

    // get()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.get()B")
    public static byte get(Tag $tag, java.nio.ByteBuffer _this) {
        // ()B is the no-argument relative read of one byte; position handling belongs to the
        // proxy.
        return getProxy($tag).get();
    }

    // put(byte)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.put(B)Ljava/nio/ByteBuffer;")
    public static java.nio.ByteBuffer put(Tag $tag, java.nio.ByteBuffer _this, byte data) {
        // The proxy's return value is ignored, so buf.put(a).put(b) keeps chaining on the guest
        // object.
        getProxy($tag).put(data);
        return _this;
    }

    // get(int)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.get(I)B")
    public static byte get(Tag $tag, java.nio.ByteBuffer _this, int index) {
        // (I)B is the absolute form: an int index in, a byte out.
        return getProxy($tag).get(index);
    }

    // put(int, byte)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.put(IB)Ljava/nio/ByteBuffer;")
    public static java.nio.ByteBuffer put(Tag $tag, java.nio.ByteBuffer _this, int index, byte data) {
        // (IB): the int index comes first, then the byte value.
        getProxy($tag).put(index, data);
        return _this;
    }

    // put(byte[], int, int)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.put([BII)Ljava/nio/ByteBuffer;")
    public static java.nio.ByteBuffer put(Tag $tag, java.nio.ByteBuffer _this, byte[] in, int offset, int length) {
        // Copies length bytes from in, starting at offset; range checks are left to the proxy.
        getProxy($tag).put(in, offset, length);
        return _this;
    }


    // compact()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.compact()Ljava/nio/ByteBuffer;")
    public static java.nio.ByteBuffer compact(Tag $tag, java.nio.ByteBuffer _this) {
        // Returning _this keeps the guest buffer's identity across compaction.
        getProxy($tag).compact();
        return _this;
    }

    // isDirect()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.isDirect()Z")
    public static boolean isDirect(Tag $tag, java.nio.ByteBuffer _this) {
        // Reports whatever the proxy says rather than a fixed value.
        return getProxy($tag).isDirect();
    }

    // getChar()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.getChar()C")
    public static char getChar(Tag $tag, java.nio.ByteBuffer _this) {
        // From here to asDoubleBuffer each primitive type repeats one pattern: relative get and
        // put, absolute get and put, then a typed view; width and byte order are handled in the
        // proxy.
        return getProxy($tag).getChar();
    }

    // putChar(char)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.putChar(C)Ljava/nio/ByteBuffer;")
    public static java.nio.ByteBuffer putChar(Tag $tag, java.nio.ByteBuffer _this, char data) {
        // Like the byte mutators, this returns the guest receiver.
        getProxy($tag).putChar(data);
        return _this;
    }

    // getChar(int)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.getChar(I)C")
    public static char getChar(Tag $tag, java.nio.ByteBuffer _this, int index) {
        // (I)C: an int index in, a char out.
        return getProxy($tag).getChar(index);
    }

    // putChar(int, char)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.putChar(IC)Ljava/nio/ByteBuffer;")
    public static java.nio.ByteBuffer putChar(Tag $tag, java.nio.ByteBuffer _this, int index, char data) {
        // (IC): the index first, then the char value.
        getProxy($tag).putChar(index, data);
        return _this;
    }

    // asCharBuffer()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.asCharBuffer()Ljava/nio/CharBuffer;")
    public static CharBuffer asCharBuffer(Tag $tag, java.nio.ByteBuffer _this) {
        // The char view is wrapped through CharBufferHooks.newHeapCharBuffer.
        return CharBufferHooks.newHeapCharBuffer(getProxy($tag).asCharBuffer());
    }


    // getShort()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.getShort()S")
    public static short getShort(Tag $tag, java.nio.ByteBuffer _this) {
        // ()S: a relative read of one short.
        return getProxy($tag).getShort();
    }

    // putShort(short)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.putShort(S)Ljava/nio/ByteBuffer;")
    public static java.nio.ByteBuffer putShort(Tag $tag, java.nio.ByteBuffer _this, short data) {
        // Returns _this so that chained short writes stay on the guest buffer.
        getProxy($tag).putShort(data);
        return _this;
    }

    // getShort(int)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.getShort(I)S")
    public static short getShort(Tag $tag, java.nio.ByteBuffer _this, int index) {
        // (I)S: an absolute read at the given index.
        return getProxy($tag).getShort(index);
    }

    // putShort(int, short)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.putShort(IS)Ljava/nio/ByteBuffer;")
    public static java.nio.ByteBuffer putShort(Tag $tag, java.nio.ByteBuffer _this, int index, short data) {
        // (IS): the index first, then the short value.
        getProxy($tag).putShort(index, data);
        return _this;
    }

    // asShortBuffer()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.asShortBuffer()Ljava/nio/ShortBuffer;")
    public static ShortBuffer asShortBuffer(Tag $tag, java.nio.ByteBuffer _this) {
        // The short view is wrapped through ShortBufferHooks.newShortBuffer.
        return ShortBufferHooks.newShortBuffer(getProxy($tag).asShortBuffer());
    }

    // getInt()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.getInt()I")
    public static int getInt(Tag $tag, java.nio.ByteBuffer _this) {
        // ()I: a relative read of one int.
        return getProxy($tag).getInt();
    }

    // putInt(int)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.putInt(I)Ljava/nio/ByteBuffer;")
    public static java.nio.ByteBuffer putInt(Tag $tag, java.nio.ByteBuffer _this, int data) {
        // The proxy's result is discarded and _this is returned.
        getProxy($tag).putInt(data);
        return _this;
    }

    // getInt(int)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.getInt(I)I")
    public static int getInt(Tag $tag, java.nio.ByteBuffer _this, int index) {
        return getProxy($tag).getInt(index);
    }

    // putInt(int, int)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.putInt(II)Ljava/nio/ByteBuffer;")
    public static java.nio.ByteBuffer putInt(Tag $tag, java.nio.ByteBuffer _this, int index, int data) {
        // (II): the index comes before the int value, so the two int parameters must not be
        // swapped.
        getProxy($tag).putInt(index, data);
        return _this;
    }

    // asIntBuffer()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.asIntBuffer()Ljava/nio/IntBuffer;")
    public static IntBuffer asIntBuffer(Tag $tag, java.nio.ByteBuffer _this) {
        // The int view is wrapped through IntBufferHooks.newIntBuffer.
        return IntBufferHooks.newIntBuffer(getProxy($tag).asIntBuffer());
    }

    // getLong()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.getLong()J")
    public static long getLong(Tag $tag, java.nio.ByteBuffer _this) {
        // Here ()J is a long read from the buffer, unlike address(), which shares the same
        // descriptor.
        return getProxy($tag).getLong();
    }

    // putLong(long)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.putLong(J)Ljava/nio/ByteBuffer;")
    public static java.nio.ByteBuffer putLong(Tag $tag, java.nio.ByteBuffer _this, long data) {
        // Returns _this for chaining.
        getProxy($tag).putLong(data);
        return _this;
    }

    // getLong(int)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.getLong(I)J")
    public static long getLong(Tag $tag, java.nio.ByteBuffer _this, int index) {
        // (I)J: an int index in, a long out.
        return getProxy($tag).getLong(index);
    }

    // putLong(int, long)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.putLong(IJ)Ljava/nio/ByteBuffer;")
    public static java.nio.ByteBuffer putLong(Tag $tag, java.nio.ByteBuffer _this, int index, long data) {
        // (IJ): the index first, then the long value.
        getProxy($tag).putLong(index, data);
        return _this;
    }

    // asLongBuffer()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.asLongBuffer()Ljava/nio/LongBuffer;")
    public static LongBuffer asLongBuffer(Tag $tag, java.nio.ByteBuffer _this) {
        // The long view is wrapped through LongBufferHooks.newLongBuffer.
        return LongBufferHooks.newLongBuffer(getProxy($tag).asLongBuffer());
    }

    // getFloat()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.getFloat()F")
    public static float getFloat(Tag $tag, java.nio.ByteBuffer _this) {
        // ()F: a relative read of one float.
        return getProxy($tag).getFloat();
    }

    // putFloat(float)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.putFloat(F)Ljava/nio/ByteBuffer;")
    public static java.nio.ByteBuffer putFloat(Tag $tag, java.nio.ByteBuffer _this, float data) {
        // Returns the guest receiver rather than the proxy.
        getProxy($tag).putFloat(data);
        return _this;
    }

    // getFloat(int)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.getFloat(I)F")
    public static float getFloat(Tag $tag, java.nio.ByteBuffer _this, int index) {
        // (I)F: an absolute float read at the index.
        return getProxy($tag).getFloat(index);
    }

    // putFloat(int, float)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.putFloat(IF)Ljava/nio/ByteBuffer;")
    public static java.nio.ByteBuffer putFloat(Tag $tag, java.nio.ByteBuffer _this, int index, float data) {
        // (IF): the index first, then the float value.
        getProxy($tag).putFloat(index, data);
        return _this;
    }

    // asFloatBuffer()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.asFloatBuffer()Ljava/nio/FloatBuffer;")
    public static FloatBuffer asFloatBuffer(Tag $tag, java.nio.ByteBuffer _this) {
        // The float view is wrapped through FloatBufferHooks.newFloatBuffer.
        return FloatBufferHooks.newFloatBuffer(getProxy($tag).asFloatBuffer());
    }

    // getDouble()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.getDouble()D")
    public static double getDouble(Tag $tag, java.nio.ByteBuffer _this) {
        // ()D: a relative read of one double.
        return getProxy($tag).getDouble();
    }

    // putDouble(double)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.putDouble(D)Ljava/nio/ByteBuffer;")
    public static java.nio.ByteBuffer putDouble(Tag $tag, java.nio.ByteBuffer _this, double data) {
        // Returns _this for chaining.
        getProxy($tag).putDouble(data);
        return _this;
    }

    // getDouble(int)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.getDouble(I)D")
    public static double getDouble(Tag $tag, java.nio.ByteBuffer _this, int index) {
        // (I)D: an absolute double read at the index.
        return getProxy($tag).getDouble(index);
    }

    // putDouble(int, double)
    @MethodHookFor(method = "java/nio/DirectByteBuffer.putDouble(ID)Ljava/nio/ByteBuffer;")
    public static java.nio.ByteBuffer putDouble(Tag $tag, java.nio.ByteBuffer _this, int index, double data) {
        // (ID): the index first, then the double value.
        getProxy($tag).putDouble(index, data);
        return _this;
    }

    // asDoubleBuffer()
    @MethodHookFor(method = "java/nio/DirectByteBuffer.asDoubleBuffer()Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer asDoubleBuffer(Tag $tag, java.nio.ByteBuffer _this) {
        // The double view is wrapped through DoubleBufferHooks.newDoubleBuffer.
        return DoubleBufferHooks.newDoubleBuffer(getProxy($tag).asDoubleBuffer());
    }

}
