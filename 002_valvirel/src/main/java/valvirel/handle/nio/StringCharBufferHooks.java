/*
 * Overrides the methods of the JDK's StringCharBuffer, a read-only char buffer over a string,
 * reusing the helpers inherited from CharBufferHooks. Reads forward to the char proxy. The view
 * creators wrap their proxy result with newStringCharBuffer, so derived buffers are again
 * string-backed guest objects. The write entries put(C), put(IC) and compact throw
 * ReadOnlyBufferException. isReadOnly, isDirect and order return fixed answers without looking up
 * the proxy.
 */
package valvirel.handle.nio;

import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.ReadOnlyBufferException;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;

public final class StringCharBufferHooks extends CharBufferHooks {

    @MethodHookFor(override = true, method = "java/nio/StringCharBuffer.slice()Ljava/nio/CharBuffer;")
    public static CharBuffer slice(Tag __tag, CharBuffer $this) {
        // newStringCharBuffer is used instead of the general char factory, so the slice keeps
        // these read-only overrides.
        return newStringCharBuffer(getProxy($this).slice());
    }

    @MethodHookFor(override = true, method = "java/nio/StringCharBuffer.duplicate()Ljava/nio/CharBuffer;")
    public static CharBuffer duplicate(Tag __tag, CharBuffer $this) {
        return newStringCharBuffer(getProxy($this).duplicate());
    }

    @MethodHookFor(override = true, method = "java/nio/StringCharBuffer.asReadOnlyBuffer()Ljava/nio/CharBuffer;")
    public static CharBuffer asReadOnlyBuffer(Tag __tag, CharBuffer $this) {
        return newStringCharBuffer(getProxy($this).asReadOnlyBuffer());
    }

    @MethodHookFor(override = true, method = "java/nio/StringCharBuffer.get()C")
    public static char get(Tag __tag, CharBuffer $this) {
        return getProxy($this).get();
    }

    @MethodHookFor(override = true, method = "java/nio/StringCharBuffer.get(I)C")
    public static char get(Tag __tag, CharBuffer $this, int index) {
        return getProxy($this).get(index);
    }

    // String-backed buffers are always read-only
    @MethodHookFor(override = true, method = "java/nio/StringCharBuffer.put(C)Ljava/nio/CharBuffer;")
    public static CharBuffer put(Tag __tag, CharBuffer $this, char c) {
        // Throws before any proxy lookup, so the buffer's position is unchanged and a buffer
        // without a proxy still gets ReadOnlyBufferException.
        throw new ReadOnlyBufferException();
    }

    @MethodHookFor(override = true, method = "java/nio/StringCharBuffer.put(IC)Ljava/nio/CharBuffer;")
    public static CharBuffer put(Tag __tag, CharBuffer $this, int index, char c) {
        throw new ReadOnlyBufferException();
    }

    @MethodHookFor(override = true, method = "java/nio/StringCharBuffer.compact()Ljava/nio/CharBuffer;")
    public static CharBuffer compact(Tag __tag, CharBuffer $this) {
        throw new ReadOnlyBufferException();
    }

    @MethodHookFor(override = true, method = "java/nio/StringCharBuffer.isReadOnly()Z")
    public static boolean isReadOnly(Tag __tag, CharBuffer $this) {
        return true;
    }

    @MethodHookFor(override = true, method = "java/nio/StringCharBuffer.subSequence(II)Ljava/nio/CharBuffer;")
    public static CharBuffer subSequence(Tag __tag, CharBuffer $this, int start, int end) {
        // Any range check on start and end is left to the proxy's subSequence; the result is
        // wrapped as a new string-backed guest object.
        return newStringCharBuffer(getProxy($this).subSequence(start, end));
    }

    @MethodHookFor(override = true, method = "java/nio/StringCharBuffer.isDirect()Z")
    public static boolean isDirect(Tag __tag, CharBuffer $this) {
        // The answer is fixed at false, whatever the proxy would report.
        return false;
    }

    @MethodHookFor(override = true, method = "java/nio/StringCharBuffer.order()Ljava/nio/ByteOrder;")
    public static ByteOrder order(Tag __tag, CharBuffer $this) {
        // Returns the platform's native byte order without consulting the proxy.
        return ByteOrder.nativeOrder();
    }

}
