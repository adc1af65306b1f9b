/*
 * Routes calls that guest code makes on java/nio/HeapFloatBuffer to the HeapFloatBufferProxy
 * stored in the guest buffer's Tag. Single-element hooks, compact, the flags and order read the
 * proxy from the Tag argument. The array and buffer bulk hooks look it up from the buffer object
 * through TagAccessor. New views come back as fresh proxies and get new guest objects from
 * newHeapFloatBuffer, while mutators return _this.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;

@Inaccessible
public class HeapFloatBufferHooks {

    /**
     * Casting tag.reference throws ClassCastException for another proxy type, and an empty
     * reference gives null.
     */
    private static HeapFloatBufferProxy getProxy(Tag tag) {

        return (HeapFloatBufferProxy)tag.reference;
    }

    /**
     * Finds the tag from the guest buffer itself, for hooks that work from _this.
     */
    private static HeapFloatBufferProxy getProxy(FloatBuffer that) {

        return getProxy(TagAccessor.getTag(that));
    }

    /**
     * Allocates bare guest HeapFloatBuffer objects for newHeapFloatBuffer.
     */
    private static final ObjectAccess<FloatBuffer> HEAP_FLOAT_BUFFER = new ObjectAccess<>(BuiltInSelfTest.IO, "java/nio/HeapFloatBuffer");

    @SuppressWarnings("Duplicates")
    static FloatBuffer newHeapFloatBuffer(FloatBufferProxy proxy) {

        FloatBuffer guestBuffer = HEAP_FLOAT_BUFFER.allocateInstance();
        Tag tag = TagAccessor.getTag(guestBuffer);

        tag.reference = proxy;
        proxy.guestBuffer = guestBuffer;

        return guestBuffer;
    }

    @MethodHookFor(method = "java/nio/HeapFloatBuffer.isReadOnly()Z")
    public static boolean isReadOnly(Tag tag, FloatBuffer _this) {
        return getProxy(tag).isReadOnly();
    }

    /**
     * The new proxy is wrapped in a new guest object; the original buffer keeps its own proxy.
     */
    @MethodHookFor(method = "java/nio/HeapFloatBuffer.slice()Ljava/nio/FloatBuffer;")
    public static FloatBuffer slice(Tag tag, FloatBuffer _this) {
        return newHeapFloatBuffer(getProxy(tag).slice());
    }

    @MethodHookFor(method = "java/nio/HeapFloatBuffer.duplicate()Ljava/nio/FloatBuffer;")
    public static FloatBuffer duplicate(Tag tag, FloatBuffer _this) {
        return newHeapFloatBuffer(getProxy(tag).duplicate());
    }

    @MethodHookFor(method = "java/nio/HeapFloatBuffer.asReadOnlyBuffer()Ljava/nio/FloatBuffer;")
    public static FloatBuffer asReadOnlyBuffer(Tag tag, FloatBuffer _this) {
        return newHeapFloatBuffer(getProxy(tag).asReadOnlyBuffer());
    }

    @MethodHookFor(method = "java/nio/HeapFloatBuffer.get()F")
    public static float get(Tag tag, FloatBuffer _this) {
        return getProxy(tag).get();
    }

    @MethodHookFor(method = "java/nio/HeapFloatBuffer.put(F)Ljava/nio/FloatBuffer;")
    public static FloatBuffer put(Tag tag, FloatBuffer _this, float f) {
        getProxy(tag).put(f);
        return _this;
    }

    @MethodHookFor(method = "java/nio/HeapFloatBuffer.get(I)F")
    public static float get(Tag tag, FloatBuffer _this, int index) {
        return getProxy(tag).get(index);
    }

    /**
     * Absolute put: the position is not used, and _this is returned for chaining.
     */
    @MethodHookFor(method = "java/nio/HeapFloatBuffer.put(IF)Ljava/nio/FloatBuffer;")
    public static FloatBuffer put(Tag tag, FloatBuffer _this, int index, float f) {
        getProxy(tag).put(index, f);
        return _this;
    }

    /**
     * The array, offset and length pass through unchanged; any bounds checking is the proxy's.
     */
    @MethodHookFor(method = "java/nio/HeapFloatBuffer.put([FII)Ljava/nio/FloatBuffer;")
    public static FloatBuffer put(Tag tag, FloatBuffer _this, float[] a, int offset, int length) {

        getProxy(_this).put(a, offset, length);
        return _this;
    }

    /**
     * The source's proxy is found through its own tag, so s must be a proxied guest buffer.
     */
    @MethodHookFor(method = "java/nio/HeapFloatBuffer.put(Ljava/nio/FloatBuffer;)Ljava/nio/FloatBuffer;")
    public static FloatBuffer put(Tag tag, FloatBuffer _this, FloatBuffer s) {

        getProxy(_this).put(getProxy(s));
        return _this;
    }

    /**
     * Bulk read that fills a from the buffer and returns the buffer, matching
     * FloatBuffer.get(float[], int, int).
     */
    @MethodHookFor(method = "java/nio/HeapFloatBuffer.get([FII)Ljava/nio/FloatBuffer;")
    public static FloatBuffer get(Tag tag, FloatBuffer _this, float[] a, int offset, int length) {

        getProxy(_this).get(a, offset, length);
        return _this;
    }

    @MethodHookFor(method = "java/nio/HeapFloatBuffer.compact()Ljava/nio/FloatBuffer;")
    public static FloatBuffer compact(Tag tag, FloatBuffer _this) {
        getProxy(tag).compact();
        return _this;
    }

    @MethodHookFor(method = "java/nio/HeapFloatBuffer.isDirect()Z")
    public static boolean isDirect(Tag tag, FloatBuffer _this) {
        return getProxy(tag).isDirect();
    }

    @MethodHookFor(method = "java/nio/HeapFloatBuffer.order()Ljava/nio/ByteOrder;")
    public static ByteOrder order(Tag tag, FloatBuffer _this) {
        return getProxy(tag).order();
    }
}
