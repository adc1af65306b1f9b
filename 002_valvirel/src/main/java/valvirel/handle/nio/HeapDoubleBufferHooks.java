/*
 * Routes calls that guest code makes on java/nio/HeapDoubleBuffer to the HeapDoubleBufferProxy
 * stored in the buffer's Tag. Most hooks read the proxy from the Tag argument they receive. The
 * bulk get and put hooks and put(DoubleBuffer) instead look the tag up from the buffer object.
 * Derived views are wrapped in new guest objects by newHeapDoubleBuffer, and mutators return _this
 * for chaining. This class has no class-initializer hook and no subSequence hook.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;

@Inaccessible
public class HeapDoubleBufferHooks {

    /**
     * Plain cast of tag.reference: a different proxy type throws ClassCastException, and an empty
     * reference gives null.
     */
    private static HeapDoubleBufferProxy getProxy(Tag tag) {

        return (HeapDoubleBufferProxy)tag.reference;
    }

    /**
     * Resolves the tag from the guest object itself, for hooks that use _this instead of their Tag
     * argument.
     */
    private static HeapDoubleBufferProxy getProxy(DoubleBuffer that) {

        return getProxy(TagAccessor.getTag(that));
    }

    /**
     * Used only to allocate bare guest HeapDoubleBuffer objects for newHeapDoubleBuffer.
     */
    private static final ObjectAccess<DoubleBuffer> HEAP_DOUBLE_BUFFER = new ObjectAccess<>(BuiltInSelfTest.IO, "java/nio/HeapDoubleBuffer");

    @SuppressWarnings("Duplicates")
    static DoubleBuffer newHeapDoubleBuffer(DoubleBufferProxy proxy) {

        DoubleBuffer guestBuffer = HEAP_DOUBLE_BUFFER.allocateInstance();
        Tag tag = TagAccessor.getTag(guestBuffer);

        tag.reference = proxy;
        proxy.guestBuffer = guestBuffer;

        return guestBuffer;
    }

    @MethodHookFor(method = "java/nio/HeapDoubleBuffer.isReadOnly()Z")
    public static boolean isReadOnly(Tag tag, DoubleBuffer _this) {
        return getProxy(tag).isReadOnly();
    }

    /**
     * The proxy returns a new view proxy, which is wrapped in a new guest object; _this is
     * untouched.
     */
    @MethodHookFor(method = "java/nio/HeapDoubleBuffer.slice()Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer slice(Tag tag, DoubleBuffer _this) {
        return newHeapDoubleBuffer(getProxy(tag).slice());
    }

    @MethodHookFor(method = "java/nio/HeapDoubleBuffer.duplicate()Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer duplicate(Tag tag, DoubleBuffer _this) {
        return newHeapDoubleBuffer(getProxy(tag).duplicate());
    }

    @MethodHookFor(method = "java/nio/HeapDoubleBuffer.asReadOnlyBuffer()Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer asReadOnlyBuffer(Tag tag, DoubleBuffer _this) {
        return newHeapDoubleBuffer(getProxy(tag).asReadOnlyBuffer());
    }

    @MethodHookFor(method = "java/nio/HeapDoubleBuffer.get()D")
    public static double get(Tag tag, DoubleBuffer _this) {
        return getProxy(tag).get();
    }

    @MethodHookFor(method = "java/nio/HeapDoubleBuffer.put(D)Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer put(Tag tag, DoubleBuffer _this, double d) {
        getProxy(tag).put(d);
        return _this;
    }

    @MethodHookFor(method = "java/nio/HeapDoubleBuffer.get(I)D")
    public static double get(Tag tag, DoubleBuffer _this, int index) {
        return getProxy(tag).get(index);
    }

    /**
     * src, index and uInt are passed unchanged to the proxy's bulk put, which handles any bounds
     * checks.
     */
    @MethodHookFor(method = "java/nio/HeapDoubleBuffer.put([DII)Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer put(Tag tag, DoubleBuffer _this, double[] src, int index, int uInt) {

        getProxy(_this).put(src, index, uInt);
        return _this;
    }

    /**
     * s must also be a proxied guest buffer, because its proxy is fetched through its own tag.
     */
    @MethodHookFor(method = "java/nio/HeapDoubleBuffer.put(Ljava/nio/DoubleBuffer;)Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer put(Tag tag, DoubleBuffer _this, DoubleBuffer s) {

        getProxy(_this).put(getProxy(s));
        return _this;
    }

    /**
     * Despite the parameter name, src is the destination array the proxy fills; the guest buffer
     * is returned as DoubleBuffer.get does.
     */
    @MethodHookFor(method = "java/nio/HeapDoubleBuffer.get([DII)Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer get(Tag tag, DoubleBuffer _this, double[] src, int index, int uInt) {

        getProxy(_this).get(src, index, uInt);
        return _this;
    }

    /**
     * Absolute put: the proxy writes at index and the result returned to guest code is _this.
     */
    @MethodHookFor(method = "java/nio/HeapDoubleBuffer.put(ID)Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer put(Tag tag, DoubleBuffer _this, int index, double d) {
        getProxy(tag).put(index, d);
        return _this;
    }

    @MethodHookFor(method = "java/nio/HeapDoubleBuffer.compact()Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer compact(Tag tag, DoubleBuffer _this) {
        getProxy(tag).compact();
        return _this;
    }

    @MethodHookFor(method = "java/nio/HeapDoubleBuffer.isDirect()Z")
    public static boolean isDirect(Tag tag, DoubleBuffer _this) {
        return getProxy(tag).isDirect();
    }

    @MethodHookFor(method = "java/nio/HeapDoubleBuffer.order()Ljava/nio/ByteOrder;")
    public static ByteOrder order(Tag tag, DoubleBuffer _this) {
        return getProxy(tag).order();
    }
}
