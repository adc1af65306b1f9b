/*
 * Redirects calls made on java.nio.ShortBuffer to a ShortBufferProxy that holds the buffer's real
 * state. The factory hooks (allocate, both wrap overloads, slice, duplicate, asReadOnlyBuffer)
 * first obtain a new proxy and then pass it to newShortBuffer. That method creates a guest
 * HeapShortBuffer object and links the guest and the proxy to each other. Every other hook looks
 * up the proxy through getProxy and forwards the call to it. Hooks whose Java signature returns a
 * buffer return the guest $this rather than the proxy's result, so chained calls keep working on
 * the guest object. A buffer whose registered proxy is not a ShortBufferProxy fails the cast in
 * getProxy.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.privileged.BufferAccessor;

@Inaccessible
public class ShortBufferHooks {

    /**
     * Casts whatever NioBufferHooks returns for this buffer, so a buffer registered with a proxy
     * of another element type throws ClassCastException here rather than in the caller.
     */
    public static ShortBufferProxy getProxy(ShortBuffer buffer) {
        return (ShortBufferProxy) NioBufferHooks.getProxy(buffer);
    }

    /**
     * Access handle for the JDK class HeapShortBuffer, grouped under the IO self-test; in this
     * class it is used only to allocate raw guest instances in newShortBuffer.
     */
    private static final ObjectAccess<ShortBuffer> HEAP_SHORT_BUFFER = new ObjectAccess<>(BuiltInSelfTest.IO, "java/nio/HeapShortBuffer");

    static ShortBuffer newShortBuffer(final ShortBufferProxy reference) {
        // Only address and capacity are written into the new guest object; position, limit, mark
        // and read-only state are answered by the proxy through the hooks below, never by the
        // guest's own fields.
        ShortBuffer $this = HEAP_SHORT_BUFFER.allocateInstance();
        BufferAccessor.setAddress($this, reference.address);
        BufferAccessor.setCapacity($this, reference.capacity);
        // Cross ref
        TagAccessor.getTag($this).reference = reference;
        // The back link from proxy to guest, together with the tag reference set just above, makes
        // the two objects point at each other, so either one can be reached from the other.
        reference.guestBuffer = $this;
        return $this;
    }

    /**
     * The static initializer hook does no work; its tag and class arguments are unused.
     */
    @MethodHookFor(method = "java/nio/ShortBuffer.<clinit>()V")
    public static void clinit(Tag tag, Class<?> clazz) {
        // Nothing to do
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.allocate(I)Ljava/nio/ShortBuffer;")
    public static ShortBuffer allocate(int capacity) {
        // A negative capacity is rejected inside ShortBufferProxy.allocate before any guest object
        // is made, so no guest object exists for a failed call.
        return newShortBuffer(ShortBufferProxy.allocate(capacity));
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.wrap([SII)Ljava/nio/ShortBuffer;")
    public static ShortBuffer wrap(short[] array, int offset, int length) {
        // Offset and length checks belong to the backend's wrap_short; the guest object is created
        // only after the proxy has been built successfully.
        return newShortBuffer(ShortBufferProxy.wrap(array, offset, length));
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.wrap([S)Ljava/nio/ShortBuffer;")
    public static ShortBuffer wrap(short[] array) {
        return newShortBuffer(ShortBufferProxy.wrap(array));
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.get([SII)Ljava/nio/ShortBuffer;")
    public static ShortBuffer get(ShortBuffer $this, short[] dst, int offset, int length) {
        // The proxy's return value is discarded and $this is returned, so the caller keeps the
        // guest object it called on.
        getProxy($this).get(dst, offset, length);
        return $this;
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.get([S)Ljava/nio/ShortBuffer;")
    public static ShortBuffer get(ShortBuffer $this, short[] dst) {
        getProxy($this).get(dst);
        return $this;
    }


    @InvokeHookFor(method = "java/nio/ShortBuffer.put(Ljava/nio/ShortBuffer;)Ljava/nio/ShortBuffer;")
    public static ShortBuffer put(ShortBuffer $this, ShortBuffer src) {
        // Both buffers are resolved to proxies and the copy runs between their backends; if the
        // source proxy has no short backend, ShortBufferProxy.put throws InternalError.
        getProxy($this).put(getProxy(src));
        return $this;
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.put([SII)Ljava/nio/ShortBuffer;")
    public static ShortBuffer put(ShortBuffer $this, short[] src, int offset, int length) {
        getProxy($this).put(src, offset, length);
        return $this;
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.put([S)Ljava/nio/ShortBuffer;")
    public static ShortBuffer put(ShortBuffer $this, short[] src) {
        getProxy($this).put(src);
        return $this;
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.array()[S")
    public static short[] array(ShortBuffer $this) {
        // Returns whatever array the backend reports, with no copy made in this hook.
        return getProxy($this).array();
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.toString()Ljava/lang/String;")
    public static String toString(ShortBuffer $this) {
        return getProxy($this).toString();
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.hashCode()I")
    public static int hashCode(ShortBuffer $this) {
        return getProxy($this).hashCode();
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.equals(Ljava/lang/Object;)Z")
    public static boolean equals(ShortBuffer $this, Object obj) {
        // The identity check returns true without any proxy lookup; a null obj fails the
        // instanceof test and yields false.
        if (obj == $this) {
            return true;
        }

        if (obj instanceof ShortBuffer) {
            return getProxy($this).equals(getProxy((ShortBuffer) obj));
        }

        return false;
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.compareTo(Ljava/nio/ShortBuffer;)I")
    public static int compareTo(ShortBuffer $this, ShortBuffer shb) {
        return getProxy($this).compareTo(getProxy(shb));
    }

    /**
     * Registered only for the JRE families listed in jre. A non-ShortBuffer argument gets a
     * ClassCastException worded like a failed cast, and a null obj throws NullPointerException
     * from obj.getClass().
     */
    @InvokeHookFor(method = "java/nio/ShortBuffer.compareTo(Ljava/lang/Object;)I", jre = {JREInfo.ANY_4, JREInfo.ANY_5,
            JREInfo.ANY_6, JREInfo.ANY_7})
    public static int compareTo(ShortBuffer $this, Object obj) {
        if (obj instanceof ShortBuffer) {
            return getProxy($this).compareTo(getProxy((ShortBuffer) obj));
        } else {
            throw new ClassCastException(obj.getClass().getName() + " cannot be cast to " + ShortBuffer.class.getName());
        }
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.slice()Ljava/nio/ShortBuffer;")
    public static ShortBuffer slice(ShortBuffer $this) {
        // Each call creates a new guest object linked to the new proxy returned by slice, not to
        // the proxy of $this.
        return newShortBuffer(getProxy($this).slice());
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.duplicate()Ljava/nio/ShortBuffer;")
    public static ShortBuffer duplicate(ShortBuffer $this) {
        return newShortBuffer(getProxy($this).duplicate());
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.asReadOnlyBuffer()Ljava/nio/ShortBuffer;")
    public static ShortBuffer asReadOnlyBuffer(ShortBuffer $this) {
        return newShortBuffer(getProxy($this).asReadOnlyBuffer());
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.get()S")
    public static short get(ShortBuffer $this) {
        return getProxy($this).get();
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.put(S)Ljava/nio/ShortBuffer;")
    public static ShortBuffer put(ShortBuffer $this, short s) {
        getProxy($this).put(s);
        return $this;
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.get(I)S")
    public static short get(ShortBuffer $this, int index) {
        return getProxy($this).get(index);
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.put(IS)Ljava/nio/ShortBuffer;")
    public static ShortBuffer put(ShortBuffer $this, int index, short s) {
        getProxy($this).put(index, s);
        return $this;
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.compact()Ljava/nio/ShortBuffer;")
    public static ShortBuffer compact(ShortBuffer $this) {
        // Compaction happens inside the proxy, and the same guest object is returned rather than a
        // new one.
        getProxy($this).compact();
        return $this;
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.order()Ljava/nio/ByteOrder;")
    public static ByteOrder order(ShortBuffer $this) {
        return getProxy($this).order();
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.capacity()I")
    public static int capacity(ShortBuffer buffer) {
        // The capacity comes from the proxy, not from the capacity field written into the guest by
        // newShortBuffer.
        return getProxy(buffer).capacity();
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.position()I")
    public static int position(ShortBuffer $this) {
        return getProxy($this).position();
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.position(I)Ljava/nio/Buffer;")
    public static ShortBuffer position(ShortBuffer $this, int newPositionValue) {
        // The descriptor declares Buffer as the return type; returning the guest ShortBuffer
        // satisfies it because ShortBuffer is a subtype of Buffer.
        getProxy($this).position(newPositionValue);
        return $this;
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.limit()I")
    public static int limit(ShortBuffer buffer) {
        return getProxy(buffer).limit();
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.limit(I)Ljava/nio/Buffer;")
    public static ShortBuffer limit(ShortBuffer $this, int newLimit) {
        getProxy($this).limit(newLimit);
        return $this;
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.mark()Ljava/nio/Buffer;")
    public static ShortBuffer mark(ShortBuffer $this) {
        getProxy($this).mark();
        return $this;
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.reset()Ljava/nio/Buffer;")
    public static ShortBuffer reset(ShortBuffer $this) {
        getProxy($this).reset();
        return $this;
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.clear()Ljava/nio/Buffer;")
    public static ShortBuffer clear(ShortBuffer $this) {
        getProxy($this).clear();
        return $this;
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.flip()Ljava/nio/Buffer;")
    public static ShortBuffer flip(ShortBuffer $this) {
        getProxy($this).flip();
        return $this;
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.rewind()Ljava/nio/Buffer;")
    public static ShortBuffer rewind(ShortBuffer $this) {
        getProxy($this).rewind();
        return $this;
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.remaining()I")
    public static int remaining(ShortBuffer $this) {
        return getProxy($this).remaining();
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.hasRemaining()Z")
    public static boolean hasRemaining(ShortBuffer $this) {
        return getProxy($this).hasRemaining();
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.isReadOnly()Z")
    public static boolean isReadOnly(ShortBuffer $this) {
        return getProxy($this).isReadOnly();
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.hasArray()Z")
    public static boolean hasArray(ShortBuffer $this) {
        return getProxy($this).hasArray();
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.array()Ljava/lang/Object;")
    public static Object arrayObject(ShortBuffer $this) {
        // This overload matches the Object-returning array() descriptor and returns the same
        // short[] that array(ShortBuffer) returns.
        return getProxy($this).array();
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.arrayOffset()I")
    public static int arrayOffset(ShortBuffer $this) {
        return getProxy($this).arrayOffset();
    }

    @InvokeHookFor(method = "java/nio/ShortBuffer.isDirect()Z")
    public static boolean isDirect(ShortBuffer $this) {
        return getProxy($this).isDirect();
    }

}
