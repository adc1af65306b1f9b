/*
 * Intercepts calls to java.nio.FloatBuffer methods and sends each one to a FloatBufferProxy, so a
 * guest FloatBuffer is a thin shell over a proxy backed by a host backend. Factory hooks
 * (allocate, wrap, slice, duplicate, asReadOnlyBuffer) build a proxy first and then pass it to
 * newFloatBuffer, which creates the guest object and links the two. Every other hook resolves its
 * receiver to its proxy through getProxy and delegates to it. Hooks whose FloatBuffer signature
 * returns a buffer hand back the same guest receiver, so call chaining on the guest side keeps
 * working.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.privileged.BufferAccessor;

@Inaccessible
public class FloatBufferHooks
{

    /**
     * Looks up the receiver's proxy through the shared NIO lookup and narrows it to the float
     * kind; if the proxy is some other buffer kind, the cast throws ClassCastException.
     */
    public static FloatBufferProxy getProxy(FloatBuffer buffer)
    {
        return (FloatBufferProxy) NioBufferHooks.getProxy(buffer);
    }

    /**
     * Access to the internal heap float buffer class. Every guest buffer made here is an instance
     * of this class, whatever kind of proxy backs it, and newFloatBuffer fills in its fields after
     * creating it.
     */
    private static final ObjectAccess<FloatBuffer> HEAP_FLOAT_BUFFER =
        new ObjectAccess<FloatBuffer>(BuiltInSelfTest.IO,
                                      "java/nio/HeapFloatBuffer");

    // creates a guest FloatBuffer backed by the given proxy
    static FloatBuffer newFloatBuffer(FloatBufferProxy proxy)
    {
        FloatBuffer hb = HEAP_FLOAT_BUFFER.allocateInstance();
        // Address and capacity are copied from the proxy into the guest object, so code that reads
        // those fields directly sees the proxy's values.
        BufferAccessor.setAddress(hb, proxy.address);
        BufferAccessor.setCapacity(hb, proxy.capacity);
        // The tag's reference and the proxy's guestBuffer field point at each other, linking guest
        // and proxy in both directions. Both links are set before the buffer is returned, so no
        // caller receives a half-linked object.
        TagAccessor.getTag(hb).reference = proxy;
        proxy.guestBuffer = hb;
        return hb;
    }

    /**
     * Registered as the hook for the class initializer; its body is empty, so nothing is done here
     * when FloatBuffer is initialised.
     */
    @MethodHookFor(method = "java/nio/FloatBuffer.<clinit>()V")
    public static void clinit(Tag tag, Class<?> klass) { }

    @InvokeHookFor(method = "java/nio/FloatBuffer.allocate(I)Ljava/nio/FloatBuffer;")
    public static FloatBuffer allocate(int capacity)
    {
        // FloatBufferProxy.allocate rejects a negative capacity with IllegalArgumentException
        // before any guest object is made.
        return newFloatBuffer(FloatBufferProxy.allocate(capacity));
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.wrap([FII)Ljava/nio/FloatBuffer;")
    public static FloatBuffer wrap(float[] array, int offset, int length)
    {
        // Offset and length go to the proxy as given; this hook does no range check of its own.
        return newFloatBuffer(FloatBufferProxy.wrap(array, offset, length));
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.wrap([F)Ljava/nio/FloatBuffer;")
    public static FloatBuffer wrap(float[] array)
    {
        return newFloatBuffer(FloatBufferProxy.wrap(array));
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.get([FII)Ljava/nio/FloatBuffer;")
    public static FloatBuffer get(FloatBuffer fb,
        float[] array, int offset, int length)
    {
        // The bulk read goes straight to the proxy, and the receiver is returned so the call can
        // be chained as with FloatBuffer.
        getProxy(fb).get(array, offset, length);
        return fb;
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.get([F)Ljava/nio/FloatBuffer;")
    public static FloatBuffer get(FloatBuffer fb, float[] array)
    {
        getProxy(fb).get(array);
        return fb;
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.put(Ljava/nio/FloatBuffer;)Ljava/nio/FloatBuffer;")
    public static FloatBuffer put(FloatBuffer fb, FloatBuffer src)
    {
        // Both buffers are resolved to their proxies, and FloatBufferProxy.put does the copy
        // between their backends.
        getProxy(fb).put(getProxy(src));
        return fb;
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.put([FII)Ljava/nio/FloatBuffer;")
    public static FloatBuffer put(FloatBuffer fb,
        float[] array, int offset, int length)
    {
        getProxy(fb).put(array, offset, length);
        return fb;
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.put([F)Ljava/nio/FloatBuffer;")
    public static FloatBuffer put(FloatBuffer fb, float[] array)
    {
        getProxy(fb).put(array);
        return fb;
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.array()[F")
    public static float[] array(FloatBuffer fb)
    {
        // Gives the same float[] reference as arrayObject below, typed as float[] for the
        // non-bridge signature.
        return getProxy(fb).array();
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.toString()Ljava/lang/String;")
    public static String toString(FloatBuffer fb)
    {
        return getProxy(fb).toString();
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.hashCode()I")
    public static int hashCode(FloatBuffer fb)
    {
        return getProxy(fb).hashCode();
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.equals(Ljava/lang/Object;)Z")
    public static boolean equals(FloatBuffer fb, Object o)
    {
        // A buffer equals itself without its proxy being consulted.
        if (o == fb)
        {
            return true;
        }
        // Anything that is not a FloatBuffer, including null, fails the instanceof test and gives
        // false.
        if (o instanceof FloatBuffer)
        {
            FloatBuffer other = (FloatBuffer) o;
            FloatBufferProxy that = getProxy(fb);
            // The two proxies decide equality by comparing their backends.
            return that.equals(getProxy(other));
        }
        return false;
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.compareTo(Ljava/nio/FloatBuffer;)I")
    public static int compareTo(FloatBuffer fb, FloatBuffer other)
    {
        return getProxy(fb).compareTo(getProxy(other));
    }

    /**
     * Bridge form of compareTo, hooked only for the listed JRE families.
     */
    @InvokeHookFor(
        method = "java/nio/FloatBuffer.compareTo(Ljava/lang/Object;)I",
        jre = {JREInfo.ANY_4,
               JREInfo.ANY_5,
               JREInfo.ANY_6,
               JREInfo.ANY_7})
    public static int compareTo(FloatBuffer fb, Object o)
    {
        if (o instanceof FloatBuffer)
        {
            FloatBuffer other = (FloatBuffer) o;
            return getProxy(fb).compareTo(getProxy(other));
        }
        // A non-FloatBuffer argument gets a ClassCastException worded like a failed cast, for
        // example "java.lang.String cannot be cast to java.nio.FloatBuffer". A null argument
        // instead throws NullPointerException from getClass.
        String msg = o.getClass().getName() + " cannot be cast to " +
            FloatBuffer.class.getName();
        throw new ClassCastException(msg);
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.slice()Ljava/nio/FloatBuffer;")
    public static FloatBuffer slice(FloatBuffer fb)
    {
        // Slice, duplicate and read-only views each take a fresh proxy from the receiver's proxy
        // and wrap it in a fresh guest object through newFloatBuffer, so every call yields a
        // distinct FloatBuffer.
        return newFloatBuffer(getProxy(fb).slice());
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.duplicate()Ljava/nio/FloatBuffer;")
    public static FloatBuffer duplicate(FloatBuffer fb)
    {
        return newFloatBuffer(getProxy(fb).duplicate());
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.asReadOnlyBuffer()Ljava/nio/FloatBuffer;")
    public static FloatBuffer asReadOnlyBuffer(FloatBuffer fb)
    {
        return newFloatBuffer(getProxy(fb).asReadOnlyBuffer());
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.get()F")
    public static float get(FloatBuffer fb)
    {
        return getProxy(fb).get();
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.put(F)Ljava/nio/FloatBuffer;")
    public static FloatBuffer put(FloatBuffer fb, float value)
    {
        getProxy(fb).put(value);
        return fb;
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.get(I)F")
    public static float get(FloatBuffer fb, int index)
    {
        // Absolute get by index; bounds checks are left to the proxy.
        return getProxy(fb).get(index);
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.put(IF)Ljava/nio/FloatBuffer;")
    public static FloatBuffer put(FloatBuffer fb, int index, float value)
    {
        getProxy(fb).put(index, value);
        return fb;
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.compact()Ljava/nio/FloatBuffer;")
    public static FloatBuffer compact(FloatBuffer fb)
    {
        // Compaction changes the receiver through its proxy and returns the same guest object,
        // unlike slice and duplicate, which return new ones.
        getProxy(fb).compact();
        return fb;
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.order()Ljava/nio/ByteOrder;")
    public static ByteOrder order(FloatBuffer fb)
    {
        return getProxy(fb).order();
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.capacity()I")
    public static int capacity(FloatBuffer fb)
    {
        return getProxy(fb).capacity();
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.position()I")
    public static int position(FloatBuffer fb)
    {
        return getProxy(fb).position();
    }

    /**
     * The hooked signature returns Buffer, and returning the FloatBuffer receiver satisfies it
     * because FloatBuffer is a Buffer subtype. The limit, mark, reset, clear, flip and rewind
     * hooks below rely on the same fact.
     */
    @InvokeHookFor(method = "java/nio/FloatBuffer.position(I)Ljava/nio/Buffer;")
    public static FloatBuffer position(FloatBuffer fb, int newPosition)
    {
        getProxy(fb).position(newPosition);
        return fb;
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.limit()I")
    public static int limit(FloatBuffer fb)
    {
        return getProxy(fb).limit();
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.limit(I)Ljava/nio/Buffer;")
    public static FloatBuffer limit(FloatBuffer fb, int newLimit)
    {
        getProxy(fb).limit(newLimit);
        return fb;
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.mark()Ljava/nio/Buffer;")
    public static FloatBuffer mark(FloatBuffer fb)
    {
        getProxy(fb).mark();
        return fb;
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.reset()Ljava/nio/Buffer;")
    public static FloatBuffer reset(FloatBuffer fb)
    {
        getProxy(fb).reset();
        return fb;
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.clear()Ljava/nio/Buffer;")
    public static FloatBuffer clear(FloatBuffer fb)
    {
        getProxy(fb).clear();
        return fb;
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.flip()Ljava/nio/Buffer;")
    public static FloatBuffer flip(FloatBuffer fb)
    {
        getProxy(fb).flip();
        return fb;
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.rewind()Ljava/nio/Buffer;")
    public static FloatBuffer rewind(FloatBuffer fb)
    {
        getProxy(fb).rewind();
        return fb;
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.remaining()I")
    public static int remaining(FloatBuffer fb)
    {
        return getProxy(fb).remaining();
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.hasRemaining()Z")
    public static boolean hasRemaining(FloatBuffer fb)
    {
        return getProxy(fb).hasRemaining();
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.isReadOnly()Z")
    public static boolean isReadOnly(FloatBuffer fb)
    {
        return getProxy(fb).isReadOnly();
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.hasArray()Z")
    public static boolean hasArray(FloatBuffer fb)
    {
        return getProxy(fb).hasArray();
    }

    /**
     * Object-typed bridge for array(); it returns the same float[] reference as the typed hook.
     */
    @InvokeHookFor(method = "java/nio/FloatBuffer.array()Ljava/lang/Object;")
    public static Object arrayObject(FloatBuffer fb)
    {
        return getProxy(fb).array();
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.arrayOffset()I")
    public static int arrayOffset(FloatBuffer fb)
    {
        return getProxy(fb).arrayOffset();
    }

    @InvokeHookFor(method = "java/nio/FloatBuffer.isDirect()Z")
    public static boolean isDirect(FloatBuffer fb)
    {
        // The proxy reports directness, not the guest object's class, which is always the heap
        // buffer class here even when the proxy is direct.
        return getProxy(fb).isDirect();
    }
}
