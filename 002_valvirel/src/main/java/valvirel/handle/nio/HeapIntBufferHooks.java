/*
 * Intercepts the guest's java/nio/HeapIntBuffer methods and forwards each call to the
 * HeapIntBufferProxy stored in the receiver's Tag. Each @MethodHookFor hook receives the tag and
 * the receiver ($root). getProxy pulls the proxy out of a tag, and the proxy then does the work
 * against its host backend. Hooks that produce a new buffer pass the new proxy to
 * newHeapIntBuffer, which creates a guest HeapIntBuffer and links it to that proxy in both
 * directions. Hooks that mutate return $root, so guest call chains keep the original receiver.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.IntBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;

@Inaccessible
public class HeapIntBufferHooks {

    /**
     * Casts the tag's reference, so it throws ClassCastException when the tag holds any proxy
     * other than a HeapIntBufferProxy.
     */
    private static HeapIntBufferProxy getProxy(Tag tag) {
        return (HeapIntBufferProxy) tag.reference;
    }

    private static HeapIntBufferProxy getProxy(IntBuffer buffer) {
        return getProxy(TagAccessor.getTag(buffer));
    }

    /**
     * Handle on the guest class java/nio/HeapIntBuffer, created with the BuiltInSelfTest.IO
     * setting and used here only to allocate new guest instances.
     */
    private static final ObjectAccess<IntBuffer> HEAP_INT_BUFFER =
        new ObjectAccess<IntBuffer>(BuiltInSelfTest.IO, "java/nio/HeapIntBuffer");

    /**
     * Both links are set before the buffer is returned. The tag link lets later hooks find the
     * proxy, and guestBuffer lets the proxy reach its guest object.
     */
    static IntBuffer newHeapIntBuffer(IntBufferProxy reference) {
        IntBuffer result = HEAP_INT_BUFFER.allocateInstance();
        TagAccessor.getTag(result).reference = reference;
        reference.guestBuffer = result;
        return result;
    }

    @MethodHookFor(method = "java/nio/HeapIntBuffer.isReadOnly()Z")
    public static boolean isReadOnly(Tag $tag, IntBuffer $root) {
        return getProxy($tag).isReadOnly();
    }

    @MethodHookFor(method = "java/nio/HeapIntBuffer.slice()Ljava/nio/IntBuffer;")
    public static IntBuffer slice(Tag $tag, IntBuffer $root) {
        // slice, duplicate and asReadOnlyBuffer each wrap a fresh proxy in a fresh guest buffer
        // and leave the receiver untouched.
        return newHeapIntBuffer(getProxy($tag).slice());
    }

    @MethodHookFor(method = "java/nio/HeapIntBuffer.duplicate()Ljava/nio/IntBuffer;")
    public static IntBuffer duplicate(Tag $tag, IntBuffer $root) {
        return newHeapIntBuffer(getProxy($tag).duplicate());
    }

    @MethodHookFor(method = "java/nio/HeapIntBuffer.asReadOnlyBuffer()Ljava/nio/IntBuffer;")
    public static IntBuffer asReadOnlyBuffer(Tag $tag, IntBuffer $root) {
        return newHeapIntBuffer(getProxy($tag).asReadOnlyBuffer());
    }

    @MethodHookFor(method = "java/nio/HeapIntBuffer.get()I")
    public static int get(Tag $tag, IntBuffer $root) {
        return getProxy($tag).get();
    }

    @MethodHookFor(method = "java/nio/HeapIntBuffer.put(I)Ljava/nio/IntBuffer;")
    public static IntBuffer put(Tag $tag, IntBuffer $root, int i) {
        // The proxy's own return value is dropped, because the guest expects put to return the
        // receiver itself.
        getProxy($tag).put(i);
        return $root;
    }

    @MethodHookFor(method = "java/nio/HeapIntBuffer.get(I)I")
    public static int get(Tag $tag, IntBuffer $root, int j) {
        return getProxy($tag).get(j);
    }

    @MethodHookFor(method = "java/nio/HeapIntBuffer.put(II)Ljava/nio/IntBuffer;")
    public static IntBuffer put(Tag $tag, IntBuffer $root, int i, int j) {
        getProxy($tag).put(i, j);
        return $root;
    }

    @MethodHookFor(method = "java/nio/HeapIntBuffer.put([III)Ljava/nio/IntBuffer;")
    public static IntBuffer put(Tag $tag, IntBuffer $root, int[] ia, int i, int j) {
        // The bulk-array and buffer-to-buffer transfers look up proxies through each buffer's own
        // tag instead of using $tag. In the buffer put, the source buffer must also carry a
        // HeapIntBufferProxy tag.
        getProxy($root).put(ia, i, j);
        return $root;
    }

    @MethodHookFor(method = "java/nio/HeapIntBuffer.put(Ljava/nio/IntBuffer;)Ljava/nio/IntBuffer;")
    public static IntBuffer put(Tag $tag, IntBuffer $root, IntBuffer intbuffer) {
        getProxy($root).put(getProxy(intbuffer));
        return $root;
    }

    @MethodHookFor(method = "java/nio/HeapIntBuffer.get([III)Ljava/nio/IntBuffer;")
    public static IntBuffer get(Tag $tag, IntBuffer $root, int[] ia, int i, int j) {
        getProxy($root).get(ia, i, j);
        return $root;
    }

    @MethodHookFor(method = "java/nio/HeapIntBuffer.compact()Ljava/nio/IntBuffer;")
    public static IntBuffer compact(Tag $tag, IntBuffer $root) {
        getProxy($tag).compact();
        return $root;
    }

    @MethodHookFor(method = "java/nio/HeapIntBuffer.isDirect()Z")
    public static boolean isDirect(Tag $tag, IntBuffer $root) {
        return getProxy($tag).isDirect();
    }

    @MethodHookFor(method = "java/nio/HeapIntBuffer.order()Ljava/nio/ByteOrder;")
    public static ByteOrder order(Tag $tag, IntBuffer intBuffer) {
        return getProxy($tag).order();
    }

}
