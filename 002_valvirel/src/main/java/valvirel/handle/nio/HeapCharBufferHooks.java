/*
 * Routes calls that guest code makes on java/nio/HeapCharBuffer to a host-side
 * HeapCharBufferProxy. Each guest buffer's Tag holds its proxy in tag.reference, and every hook
 * finds that proxy from the buffer object and delegates to it. Operations that yield a new view
 * (slice, duplicate, asReadOnlyBuffer, subSequence) get a new proxy back and wrap it in a freshly
 * allocated guest object through newHeapCharBuffer. Mutating hooks return the same guest object,
 * so guest code can keep chaining calls.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.CharBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;

@Inaccessible
public class HeapCharBufferHooks {

    /**
     * Casts whatever the tag holds, so a tag whose reference is some other proxy type throws
     * ClassCastException here, and an empty reference yields null.
     */
    private static HeapCharBufferProxy getProxy(Tag tag) {

        return (HeapCharBufferProxy)tag.reference;
    }

    /**
     * Looks up the tag of the given guest buffer itself; every hook in this class resolves its
     * proxy this way and ignores the Tag argument it receives.
     */
    private static HeapCharBufferProxy getProxy(CharBuffer that) {

        return getProxy(TagAccessor.getTag(that));
    }

    /**
     * Handle on the guest class, used only to allocate new guest HeapCharBuffer objects in
     * newHeapCharBuffer.
     */
    private static final ObjectAccess<CharBuffer> HEAP_CHAR_BUFFER = new ObjectAccess<>(BuiltInSelfTest.IO, "java/nio/HeapCharBuffer");

    @SuppressWarnings("Duplicates")
    static CharBuffer newHeapCharBuffer(CharBufferProxy proxy) {

        CharBuffer guestBuffer = HEAP_CHAR_BUFFER.allocateInstance();
        Tag tag = TagAccessor.getTag(guestBuffer);

        tag.reference = proxy;
        proxy.guestBuffer = guestBuffer;

        return guestBuffer;
    }

    /**
     * The class initializer hook has an empty body.
     */
    @MethodHookFor(method = "java/nio/HeapCharBuffer.<clinit>()V")
    public static void clinit(Tag tag, Class<?> clazz) {

        // Nothing to do
    }

    @MethodHookFor(method = "java/nio/HeapCharBuffer.isReadOnly()Z")
    public static boolean isReadOnly(Tag tag, CharBuffer _this) {

        return getProxy(_this).isReadOnly();
    }

    /**
     * The new proxy views the same backend content; the original buffer and its proxy are left as
     * they were.
     */
    @MethodHookFor(method = "java/nio/HeapCharBuffer.slice()Ljava/nio/CharBuffer;")
    public static CharBuffer slice(Tag tag, CharBuffer _this) {

        CharBufferProxy proxy = getProxy(_this).slice();
        return newHeapCharBuffer(proxy);
    }

    @MethodHookFor(method = "java/nio/HeapCharBuffer.duplicate()Ljava/nio/CharBuffer;")
    public static CharBuffer duplicate(Tag tag, CharBuffer _this) {

        CharBufferProxy proxy = getProxy(_this).duplicate();
        return newHeapCharBuffer(proxy);
    }

    @MethodHookFor(method = "java/nio/HeapCharBuffer.asReadOnlyBuffer()Ljava/nio/CharBuffer;")
    public static CharBuffer asReadOnlyBuffer(Tag tag, CharBuffer _this) {

        CharBufferProxy proxy = getProxy(_this).asReadOnlyBuffer();
        return newHeapCharBuffer(proxy);
    }

    @MethodHookFor(method = "java/nio/HeapCharBuffer.get()C")
    public static char get(Tag tag, CharBuffer _this) {

        return getProxy(_this).get();
    }

    /**
     * Returns _this rather than anything from the proxy, which keeps the chaining contract of
     * CharBuffer.put.
     */
    @MethodHookFor(method = "java/nio/HeapCharBuffer.put(C)Ljava/nio/CharBuffer;")
    public static CharBuffer put(Tag tag, CharBuffer _this, char value) {

        getProxy(_this).put(value);
        return _this;
    }

    @MethodHookFor(method = "java/nio/HeapCharBuffer.put([CII)Ljava/nio/CharBuffer;")
    public static CharBuffer put(Tag tag, CharBuffer _this, char[] src, int offset, int length) {

        getProxy(_this).put(src, offset, length);
        return _this;
    }

    /**
     * The source buffer is resolved through its own tag too, so it must be a guest buffer with a
     * proxy; the copy runs proxy to proxy.
     */
    @MethodHookFor(method = "java/nio/HeapCharBuffer.put(Ljava/nio/CharBuffer;)Ljava/nio/CharBuffer;")
    public static CharBuffer put(Tag tag, CharBuffer _this, CharBuffer src) {

        getProxy(_this).put(getProxy(src));
        return _this;
    }

    @MethodHookFor(method = "java/nio/HeapCharBuffer.get(I)C")
    public static char get(Tag tag, CharBuffer _this, int index) {

        return getProxy(_this).get(index);
    }

    @MethodHookFor(method = "java/nio/HeapCharBuffer.put(IC)Ljava/nio/CharBuffer;")
    public static CharBuffer put(Tag tag, CharBuffer _this, int index, char value) {

        getProxy(_this).put(index, value);
        return _this;
    }

    @MethodHookFor(method = "java/nio/HeapCharBuffer.compact()Ljava/nio/CharBuffer;")
    public static CharBuffer compact(Tag tag, CharBuffer _this) {

        getProxy(_this).compact();
        return _this;
    }

    @MethodHookFor(method = "java/nio/HeapCharBuffer.isDirect()Z")
    public static boolean isDirect(Tag tag, CharBuffer _this) {

        return getProxy(_this).isDirect();
    }

    /**
     * Two hooks share one body because the method descriptor's return type differs by JRE:
     * CharSequence on JRE 4 to 6, CharBuffer on JRE 7 and 8.
     */
    @MethodHookFor(method = "java/nio/HeapCharBuffer.subSequence(II)Ljava/lang/CharSequence;", jre = {
            JREInfo.ANY_4,
            JREInfo.ANY_5,
            JREInfo.ANY_6
    })
    public static CharSequence subSequence_CharSequence(Tag tag, CharBuffer _this, int start, int end) {

        CharBufferProxy proxy = getProxy(_this).subSequence(start, end);
        return newHeapCharBuffer(proxy);
    }

    @MethodHookFor(method = "java/nio/HeapCharBuffer.subSequence(II)Ljava/nio/CharBuffer;", jre = {
            JREInfo.ANY_7,
            JREInfo.ANY_8
    })
    public static CharBuffer subSequence_CharBuffer(Tag tag, CharBuffer _this, int start, int end) {

        CharBufferProxy proxy = getProxy(_this).subSequence(start, end);
        return newHeapCharBuffer(proxy);
    }

    /**
     * The proxy has already converted the host byte order to the guest-side value.
     */
    @MethodHookFor(method = "java/nio/HeapCharBuffer.order()Ljava/nio/ByteOrder;")
    public static ByteOrder order(Tag tag, CharBuffer _this) {

        return getProxy(_this).order();
    }
}
