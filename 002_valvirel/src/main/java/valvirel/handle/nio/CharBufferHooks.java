/*
 * Redirects calls on guest java.nio.CharBuffer objects to CharBufferProxy handles. Each hook is
 * bound by its method descriptor to one CharBuffer method and receives the guest receiver as its
 * first argument, after a Tag for MethodHookFor hooks. It finds that buffer's proxy through
 * NioBufferHooks.getProxy, delegates to it, and returns either the proxy's result or the original
 * guest object. Calls that create a buffer first build a proxy, then pass it to newHeapCharBuffer
 * or newStringCharBuffer, which make a guest object and link the two. Several hooks are bound only
 * for particular JREInfo generations whose CharBuffer signatures differ.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.CharBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.privileged.BufferAccessor;

/**
 * The only state is the two ObjectAccess handles used to create guest buffer instances; every hook
 * is static.
 */
@Inaccessible
public class CharBufferHooks {

    public static CharBufferProxy getProxy(CharBuffer handle) {
        // The cast assumes the proxy attached to the guest buffer is a CharBufferProxy; a proxy of
        // any other type raises ClassCastException here.
        return (CharBufferProxy) NioBufferHooks.getProxy(handle);
    }

    /**
     * Access to the guest java/nio/HeapCharBuffer class, used by newHeapCharBuffer to create
     * instances.
     */
    private static final ObjectAccess<CharBuffer> HEAP_CHAR_BUFFER =
    new ObjectAccess<CharBuffer>(BuiltInSelfTest.IO, "java/nio/HeapCharBuffer");
    static CharBuffer newHeapCharBuffer(CharBufferProxy reference) {
        CharBuffer guestBuffer = HEAP_CHAR_BUFFER.allocateInstance();

        // Only address and capacity are copied onto the guest object. The hooks below never read
        // its other fields and send position, limit and mark queries to the proxy.
        BufferAccessor.setAddress(guestBuffer, reference.address);
        BufferAccessor.setCapacity(guestBuffer, reference.capacity);

        // The tag carries the proxy and the proxy records its guest buffer, so each side can reach
        // the other; both assignments are made before the object is returned.
        Tag tag = TagAccessor.getTag(guestBuffer);
        tag.reference = reference;
        reference.guestBuffer = guestBuffer;
        return guestBuffer;
    }

    private static final ObjectAccess<CharBuffer> STRING_CHAR_BUFFER =
    new ObjectAccess<CharBuffer>(BuiltInSelfTest.IO, "java/nio/StringCharBuffer");
    /**
     * Links the proxy the same way as newHeapCharBuffer but creates java/nio/StringCharBuffer, the
     * guest class used by both CharSequence wrap hooks.
     */
    static CharBuffer newStringCharBuffer(CharBufferProxy reference) {
        CharBuffer guestBuffer = STRING_CHAR_BUFFER.allocateInstance();

        BufferAccessor.setAddress(guestBuffer, reference.address);
        BufferAccessor.setCapacity(guestBuffer, reference.capacity);

        Tag tag = TagAccessor.getTag(guestBuffer);
        tag.reference = reference;
        reference.guestBuffer = guestBuffer;
        return guestBuffer;
    }

    /**
     * Bound to the guest static initializer with an empty body, so nothing runs for CharBuffer's
     * class initialisation.
     */
    @MethodHookFor(method = "java/nio/CharBuffer.<clinit>()V")
    public static void clinit(Tag tag, Class<?> clazz) {
        // intentionally empty
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.allocate(I)Ljava/nio/CharBuffer;")
    public static CharBuffer allocate(int capacity) {
        // allocate and both array wrap hooks always give the guest a HeapCharBuffer, whatever kind
        // of backend the proxy received.
        return newHeapCharBuffer(CharBufferProxy.allocate(capacity));
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.wrap([CII)Ljava/nio/CharBuffer;")
    public static CharBuffer wrap(char[] array, int offset, int length) {
        return newHeapCharBuffer(CharBufferProxy.wrap(array, offset, length));
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.wrap([C)Ljava/nio/CharBuffer;")
    public static CharBuffer wrap(char[] charArray) {
        return newHeapCharBuffer(CharBufferProxy.wrap(charArray));
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.wrap(Ljava/lang/CharSequence;II)Ljava/nio/CharBuffer;")
    public static CharBuffer wrap(CharSequence csq, int start, int end) {
        CharBufferProxy handle = null;
        // A CharBuffer argument is unwrapped to its proxy before wrapping, and any other sequence
        // is passed as it is. For example, wrap("abc", 0, 2) takes the second branch. Either way
        // the guest receives a StringCharBuffer.
        if (csq instanceof CharBuffer)
            handle = CharBufferProxy.wrap(getProxy((CharBuffer) csq), start, end);
        else
            handle = CharBufferProxy.wrap(csq, start, end);
        return newStringCharBuffer(handle);
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.wrap(Ljava/lang/CharSequence;)Ljava/nio/CharBuffer;")
    public static CharBuffer wrap(CharSequence csq) {
        CharBufferProxy handle = null;
        // Uses the same dispatch as the ranged wrap above, without start and end.
        if (csq instanceof CharBuffer)
            handle = CharBufferProxy.wrap(getProxy((CharBuffer) csq));
        else
            handle = CharBufferProxy.wrap(csq);
        return newStringCharBuffer(handle);
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.read(Ljava/nio/CharBuffer;)I")
    public static int read(CharBuffer thisObj, CharBuffer target) throws IOException {
        // Both receiver and target are unwrapped, so the transfer runs proxy to proxy. Any
        // IOException from the proxy propagates to the guest.
        return getProxy(thisObj).read(getProxy(target));
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.get([CII)Ljava/nio/CharBuffer;")
    public static CharBuffer get(CharBuffer thisObj, char[] dst, int offset, int length) {
        // The bulk get and put hooks return thisObj itself and discard what the proxy returns, so
        // chained guest calls keep the guest reference.
        getProxy(thisObj).get(dst, offset, length);
        return thisObj;
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.get([C)Ljava/nio/CharBuffer;")
    public static CharBuffer get(CharBuffer thisObj, char[] dst) {
        getProxy(thisObj).get(dst);
        return thisObj;
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.put(Ljava/nio/CharBuffer;)Ljava/nio/CharBuffer;")
    public static CharBuffer put(CharBuffer thisObj, CharBuffer src) {
        // The source guest buffer is unwrapped so that the proxy's put receives a proxy, not a
        // guest object.
        getProxy(thisObj).put(getProxy(src));
        return thisObj;
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.put([CII)Ljava/nio/CharBuffer;")
    public static CharBuffer put(CharBuffer thisObj, char[] src, int offset, int length) {
        getProxy(thisObj).put(src, offset, length);
        return thisObj;
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.put([C)Ljava/nio/CharBuffer;")
    public static CharBuffer put(CharBuffer thisObj, char[] src) {
        getProxy(thisObj).put(src);
        return thisObj;
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.put(Ljava/lang/String;II)Ljava/nio/CharBuffer;")
    public static CharBuffer put(CharBuffer thisObj, String src, int start, int end) {
        // start and end are forwarded unchanged; any range checking happens in the proxy.
        getProxy(thisObj).put(src, start, end);
        return thisObj;
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.put(Ljava/lang/String;)Ljava/nio/CharBuffer;")
    public static CharBuffer put(CharBuffer thisObj, String src) {
        getProxy(thisObj).put(src);
        return thisObj;
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.array()[C")
    public static char[] array(CharBuffer thisObj) {
        // Two descriptors reach the proxy's array(): this one declares a char[] return, and
        // arrayObject below handles the form that returns Object.
        return getProxy(thisObj).array();
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.hashCode()I")
    public static int hashCode(CharBuffer thisObj) {
        return getProxy(thisObj).hashCode();
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.equals(Ljava/lang/Object;)Z")
    public static boolean equals(CharBuffer thisObj, Object obj) {
        // Identical references give true without consulting any proxy. A null or non-CharBuffer
        // argument fails instanceof and gives false. Otherwise the two proxies decide.
        if (obj == thisObj)
            return true;

        if (obj instanceof CharBuffer)
            return getProxy(thisObj).equals(getProxy((CharBuffer) obj));

        return false;
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.compareTo(Ljava/nio/CharBuffer;)I")
    public static int compareTo(CharBuffer thisObj, CharBuffer other) {
        return getProxy(thisObj).compareTo(getProxy(other));
    }

    @MethodHookFor(override = true, method = "java/nio/CharBuffer.toString()Ljava/lang/String;")
    public static String toString(Tag tag, CharBuffer thisObj) {
        // Registered with override = true; like other MethodHookFor hooks it receives the Tag,
        // which is unused here, and takes the text from the proxy.
        return getProxy(thisObj).toString();
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.length()I")
    public static int length(CharBuffer thisObj) {
        return getProxy(thisObj).length();
    }

    @MethodHookFor(method = "java/nio/CharBuffer.charAt(I)C")
    public static char charAt(Tag tag, final CharBuffer thisObj, int index) {
        // As a MethodHookFor hook it receives a Tag, which is unused here.
        return getProxy(thisObj).charAt(index);
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.append(Ljava/lang/CharSequence;)Ljava/nio/CharBuffer;")
    public static CharBuffer append(final CharBuffer thisObj, CharSequence csq) {
        // A CharBuffer argument is unwrapped so the proxy's buffer overload is chosen. A String or
        // other sequence goes to the CharSequence overload. For example, append(buf, "ab") takes
        // the second branch.
        if (csq instanceof CharBuffer)
            getProxy(thisObj).append(getProxy((CharBuffer) csq));
        else
            getProxy(thisObj).append(csq);
        return thisObj;
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.append(Ljava/lang/CharSequence;II)Ljava/nio/CharBuffer;")
    public static CharBuffer append(final CharBuffer thisObj, CharSequence csq, int start, int end) {
        // Uses the same dispatch as the one-argument append, with start and end forwarded
        // unchanged.
        if (csq instanceof CharBuffer)
            getProxy(thisObj).append(getProxy((CharBuffer) csq), start, end);
        else
            getProxy(thisObj).append(csq, start, end);
        return thisObj;
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.append(C)Ljava/nio/CharBuffer;")
    public static CharBuffer append(final CharBuffer thisObj, char c) {
        getProxy(thisObj).append(c);
        return thisObj;
    }

    /**
     * Bound only for JREInfo.ANY_4, ANY_5 and ANY_6. A non-CharBuffer argument raises
     * ClassCastException naming its class and java.nio.CharBuffer.
     */
    @InvokeHookFor(method = "java/nio/CharBuffer.compareTo(Ljava/lang/Object;)I",
               jre = { JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6 })
    public static int compareTo(CharBuffer thisObj, Object obj) {
        if (obj instanceof CharBuffer)
            return getProxy(thisObj).compareTo(getProxy((CharBuffer) obj));

        String errorMsg;
        errorMsg = obj.getClass().getName() ;
        errorMsg += " cannot be cast to ";
        errorMsg += CharBuffer.class.getName();
        throw new ClassCastException(errorMsg);
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.slice()Ljava/nio/CharBuffer;")
    public static CharBuffer slice(CharBuffer thisObj) {
        // slice, duplicate and asReadOnlyBuffer always wrap their new proxy as a guest
        // HeapCharBuffer, even when the receiver is a StringCharBuffer.
        return newHeapCharBuffer(getProxy(thisObj).slice());
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.duplicate()Ljava/nio/CharBuffer;")
    public static CharBuffer duplicate(CharBuffer thisObj) {
        return newHeapCharBuffer(getProxy(thisObj).duplicate());
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.asReadOnlyBuffer()Ljava/nio/CharBuffer;")
    public static CharBuffer asReadOnlyBuffer(CharBuffer thisObj) {
        return newHeapCharBuffer(getProxy(thisObj).asReadOnlyBuffer());
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.get()C")
    public static char get(CharBuffer thisObj) {
        return getProxy(thisObj).get();
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.put(C)Ljava/nio/CharBuffer;")
    public static CharBuffer put(CharBuffer thisObj, char c) {
        getProxy(thisObj).put(c);
        return thisObj;
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.get(I)C")
    public static char get(CharBuffer thisObj, int index) {
        return getProxy(thisObj).get(index);
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.put(IC)Ljava/nio/CharBuffer;")
    public static CharBuffer put(CharBuffer thisObj, int index, char c) {
        getProxy(thisObj).put(index, c);
        return thisObj;
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.compact()Ljava/nio/CharBuffer;")
    public static CharBuffer compact(CharBuffer thisObj) {
        // Unlike slice, compact creates no new guest object: the proxy is compacted and the same
        // receiver is returned.
        getProxy(thisObj).compact();
        return thisObj;
    }

    /**
     * Two bindings lead to the same proxy call: this one returns CharSequence for ANY_4 to ANY_6,
     * and the one below returns CharBuffer for ANY_7 and ANY_8. Both wrap the result as a guest
     * HeapCharBuffer.
     */
    @InvokeHookFor(method = "java/nio/CharBuffer.subSequence(II)Ljava/lang/CharSequence;",
               jre = { JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6 })
    public static CharSequence subSequence_CharSequence(CharBuffer thisObj, int start, int end) {
        CharBufferProxy handle = getProxy(thisObj).subSequence(start, end);
        return newHeapCharBuffer(handle);
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.subSequence(II)Ljava/nio/CharBuffer;",
               jre = { JREInfo.ANY_7, JREInfo.ANY_8 })
    public static CharBuffer subSequence_CharBuffer(CharBuffer thisObj, int start, int end) {
        CharBufferProxy handle = getProxy(thisObj).subSequence(start, end);
        return newHeapCharBuffer(handle);
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.order()Ljava/nio/ByteOrder;")
    public static ByteOrder order(CharBuffer thisObj) {
        return getProxy(thisObj).order();
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.capacity()I")
    public static int capacity(CharBuffer thisObj) {
        return getProxy(thisObj).capacity();
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.position()I")
    public static int position(CharBuffer thisObj) {
        return getProxy(thisObj).position();
    }

    /**
     * The descriptor declares a Buffer return and the hook returns the receiver, a CharBuffer,
     * which satisfies it. The same holds for limit, mark, reset, clear, flip and rewind below.
     */
    @InvokeHookFor(method = "java/nio/CharBuffer.position(I)Ljava/nio/Buffer;")
    public static CharBuffer position(CharBuffer thisObj, int newPosition) {
        getProxy(thisObj).position(newPosition);
        return thisObj;
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.limit()I")
    public static int limit(CharBuffer thisObj) {
        return getProxy(thisObj).limit();
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.limit(I)Ljava/nio/Buffer;")
    public static CharBuffer limit(CharBuffer thisObj, int newLimit) {
        getProxy(thisObj).limit(newLimit);
        return thisObj;
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.mark()Ljava/nio/Buffer;")
    public static CharBuffer mark(CharBuffer thisObj) {
        getProxy(thisObj).mark();
        return thisObj;
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.reset()Ljava/nio/Buffer;")
    public static CharBuffer reset(CharBuffer thisObj) {
        getProxy(thisObj).reset();
        return thisObj;
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.clear()Ljava/nio/Buffer;")
    public static CharBuffer clear(CharBuffer thisObj) {
        getProxy(thisObj).clear();
        return thisObj;
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.flip()Ljava/nio/Buffer;")
    public static CharBuffer flip(CharBuffer thisObj) {
        getProxy(thisObj).flip();
        return thisObj;
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.rewind()Ljava/nio/Buffer;")
    public static CharBuffer rewind(CharBuffer thisObj) {
        getProxy(thisObj).rewind();
        return thisObj;
    }

    /**
     * The state queries go straight to the proxy.
     */
    @InvokeHookFor(method = "java/nio/CharBuffer.remaining()I")
    public static int remaining(CharBuffer thisObj) {
        return getProxy(thisObj).remaining();
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.hasRemaining()Z")
    public static boolean hasRemaining(CharBuffer thisObj) {
        return getProxy(thisObj).hasRemaining();
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.isReadOnly()Z")
    public static boolean isReadOnly(CharBuffer thisObj) {
        return getProxy(thisObj).isReadOnly();
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.hasArray()Z")
    public static boolean hasArray(CharBuffer thisObj) {
        return getProxy(thisObj).hasArray();
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.array()Ljava/lang/Object;")
    public static Object arrayObject(CharBuffer thisObj) {
        return getProxy(thisObj).array();
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.arrayOffset()I")
    public static int arrayOffset(CharBuffer thisObj) {
        return getProxy(thisObj).arrayOffset();
    }

    @InvokeHookFor(method = "java/nio/CharBuffer.isDirect()Z")
    public static boolean isDirect(CharBuffer thisObj) {
        // The answer comes from the proxy, not from which guest class was created for this buffer.
        return getProxy(thisObj).isDirect();
    }
}
