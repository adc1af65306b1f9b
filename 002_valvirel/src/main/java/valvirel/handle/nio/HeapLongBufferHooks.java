/*
 * Redirects the guest's java/nio/HeapLongBuffer methods to the HeapLongBufferProxy reached through
 * the receiver's Tag. Accessors return the proxy's result directly. put and compact act on the
 * proxy and then hand back $root. slice, duplicate and asReadOnlyBuffer build a new proxy and pass
 * it to newHeapLongBuffer. That method allocates a guest HeapLongBuffer and cross-links it with
 * the proxy, so hooks called later on the new buffer can find it through the same tag lookup.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.LongBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;

@Inaccessible
public class HeapLongBufferHooks {

    /**
     * The cast requires the tag's reference to be a HeapLongBufferProxy, and any other proxy type
     * raises ClassCastException.
     */
    private static HeapLongBufferProxy getProxy(Tag tag) {
        return (HeapLongBufferProxy) tag.reference;
    }

    /**
     * Resolves the proxy from a buffer object rather than a tag, for hooks that have the buffer
     * but not a tag for it.
     */
    private static HeapLongBufferProxy getProxy(LongBuffer buffer) {
        return getProxy(TagAccessor.getTag(buffer));
    }

    /**
     * Guest-class handle for java/nio/HeapLongBuffer, created with the BuiltInSelfTest.IO setting,
     * from which new guest instances are allocated.
     */
    private static final ObjectAccess<LongBuffer> HEAP_LONG_BUFFER =
        new ObjectAccess<LongBuffer>(BuiltInSelfTest.IO, "java/nio/HeapLongBuffer");

    /**
     * Links both directions before returning. The tag link serves the hooks, and guestBuffer lets
     * the proxy reach the guest object it backs.
     */
    static LongBuffer newHeapLongBuffer(LongBufferProxy reference) {
        LongBuffer result = HEAP_LONG_BUFFER.allocateInstance();
        TagAccessor.getTag(result).reference = reference;
        reference.guestBuffer = result;
        return result;
    }

    @MethodHookFor(method = "java/nio/HeapLongBuffer.isReadOnly()Z")
    public static boolean isReadOnly(Tag $tag, LongBuffer $root) {
        return getProxy($tag).isReadOnly();
    }

    @MethodHookFor(method = "java/nio/HeapLongBuffer.slice()Ljava/nio/LongBuffer;")
    public static LongBuffer slice(Tag $tag, LongBuffer $root) {
        // The derived buffer gets its own proxy and guest object, and the receiver's proxy is
        // unchanged.
        return newHeapLongBuffer(getProxy($tag).slice());
    }

    @MethodHookFor(method = "java/nio/HeapLongBuffer.duplicate()Ljava/nio/LongBuffer;")
    public static LongBuffer duplicate(Tag $tag, LongBuffer $root) {
        return newHeapLongBuffer(getProxy($tag).duplicate());
    }

    @MethodHookFor(method = "java/nio/HeapLongBuffer.asReadOnlyBuffer()Ljava/nio/LongBuffer;")
    public static LongBuffer asReadOnlyBuffer(Tag $tag, LongBuffer $root) {
        return newHeapLongBuffer(getProxy($tag).asReadOnlyBuffer());
    }

    @MethodHookFor(method = "java/nio/HeapLongBuffer.get()J")
    public static long get(Tag $tag, LongBuffer $root) {
        return getProxy($tag).get();
    }

    @MethodHookFor(method = "java/nio/HeapLongBuffer.put(J)Ljava/nio/LongBuffer;")
    public static LongBuffer put(Tag $tag, LongBuffer $root, long l) {
        // The proxy returns itself, but the hook returns $root because the guest's put contract
        // returns the receiver.
        getProxy($tag).put(l);
        return $root;
    }

    @MethodHookFor(method = "java/nio/HeapLongBuffer.put([JII)Ljava/nio/LongBuffer;")
    public static LongBuffer put(Tag $tag, LongBuffer $root, long[] la, int i, int j) {
        // The array and buffer transfers resolve proxies through each buffer's own tag. In the
        // buffer put, the argument buffer must also be tagged with a HeapLongBufferProxy.
        getProxy($root).put(la, i, j);
        return $root;
    }

    @MethodHookFor(method = "java/nio/HeapLongBuffer.put(Ljava/nio/LongBuffer;)Ljava/nio/LongBuffer;")
    public static LongBuffer put(Tag $tag, LongBuffer $root, LongBuffer longbuffer2) {
        getProxy($root).put(getProxy(longbuffer2));
        return $root;
    }

    @MethodHookFor(method = "java/nio/HeapLongBuffer.get([JII)Ljava/nio/LongBuffer;")
    public static LongBuffer get(Tag $tag, LongBuffer $root, long[] la, int i, int j) {
        getProxy($root).get(la, i, j);
        return $root;
    }

    @MethodHookFor(method = "java/nio/HeapLongBuffer.get(I)J")
    public static long get(Tag $tag, LongBuffer $root, int i) {
        return getProxy($tag).get(i);
    }

    @MethodHookFor(method = "java/nio/HeapLongBuffer.put(IJ)Ljava/nio/LongBuffer;")
    public static LongBuffer put(Tag $tag, LongBuffer $root, int i, long l) {
        // Absolute put: i is the index and l is the value, and the buffer's position is left as
        // the backend leaves it.
        getProxy($tag).put(i, l);
        return $root;
    }

    @MethodHookFor(method = "java/nio/HeapLongBuffer.compact()Ljava/nio/LongBuffer;")
    public static LongBuffer compact(Tag $tag, LongBuffer $root) {
        getProxy($tag).compact();
        return $root;
    }

    @MethodHookFor(method = "java/nio/HeapLongBuffer.isDirect()Z")
    public static boolean isDirect(Tag $tag, LongBuffer $root) {
        return getProxy($tag).isDirect();
    }

    @MethodHookFor(method = "java/nio/HeapLongBuffer.order()Ljava/nio/ByteOrder;")
    public static ByteOrder order(Tag $tag, LongBuffer longBuffer) {
        return getProxy($tag).order();
    }

}
