/*
 * Wraps a host-side CharBufferBackend behind a guest-facing char buffer API. Each static factory
 * asks __nio_backend for a backend and then builds a DirectCharBufferProxy or a
 * HeapCharBufferProxy, depending on the backend's isDirect(). Instance methods forward to the
 * charBackend captured at construction and return this for chaining. Methods that take another
 * proxy unwrap its charBackend instead, and a null one trips VMLog.__assert. Positions, bounds,
 * copying and ordering are all handled in the backend.
 */
package valvirel.handle.nio;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.CharBuffer;

import valvirel.host.nio.CharBufferBackend;

@Inaccessible
public abstract class CharBufferProxy
    extends BufferProxy {

    /**
     * Same object the superclass receives, kept with its char-specific type so forwarding needs no
     * cast; other instances' copies are read directly when unwrapping arguments.
     */
    private CharBufferBackend charBackend;

    /**
     * Package-private, so only classes in this package can subclass it; every factory below passes
     * null as the deallocator.
     */
    CharBufferProxy(CharBufferBackend backend, DirectByteBufferProxy.Deallocator deallocator){
        super(backend, deallocator);
        charBackend = backend;
    }

    public static CharBufferProxy allocate(int capacity) {
        // Negative sizes are rejected before any allocation; a capacity of 0 is accepted and
        // yields a buffer over an empty array.
        if (capacity < 0) {
            throw new IllegalArgumentException();
        }
        // A fresh zero-filled array is handed to the same wrap_char(char[]) call that wrap(char[])
        // uses.
        char[] array = new char[capacity];
        CharBufferBackend backend = __nio_backend.wrap_char(array);
        // The backend alone picks the variant: if isDirect() is true, a DirectCharBufferProxy is
        // built with no deallocator and no attachment; otherwise a HeapCharBufferProxy is built.
        if (backend.isDirect()) {
            return new DirectCharBufferProxy(backend, null, null);
        } else {
            return new HeapCharBufferProxy(backend, null);
        }
    }
    public static CharBufferProxy wrap(char[] array, int start, int capacity) {
        // start and capacity are passed on unchecked; any range validation happens in the backend.
        CharBufferBackend backend = __nio_backend.wrap_char(array, start, capacity);
        if (backend.isDirect()) {
            return new DirectCharBufferProxy(backend, null, null);
        } else {
            return new HeapCharBufferProxy(backend, null);
        }
    }
    public static CharBufferProxy wrap(char[] array) {
        CharBufferBackend backend = __nio_backend.wrap_char(array);
        if (backend.isDirect()) {
            return new DirectCharBufferProxy(backend, null, null);
        } else {
            return new HeapCharBufferProxy(backend, null);
        }
    }
    public abstract CharBufferProxy slice();

    public abstract CharBufferProxy duplicate();

    public abstract CharBufferProxy asReadOnlyBuffer();

    public abstract char get();

    public abstract CharBufferProxy put(char b);

    public abstract char get(int index);

    public abstract CharBufferProxy put(int index, char b);

    public abstract CharBufferProxy compact();

    @Override
    public abstract boolean isDirect();

    public abstract CharBufferProxy subSequence(int start, int end);

    public abstract ByteOrder order();

    public CharBufferBackend getCharBackend() {
        return charBackend;
    }

    public static CharBufferProxy wrap(CharSequence seq, int start, int capacity) {
        CharBufferBackend backend = __nio_backend.wrap_char(seq, start, capacity);
        if (backend.isDirect()) {
            return new DirectCharBufferProxy(backend, null, null);
        } else {
            return new HeapCharBufferProxy(backend, null);
        }
    }
    public static CharBufferProxy wrap(CharBufferProxy seq, int start, int capacity) {
        // The source proxy's backend is passed, not the proxy, so the new buffer is built from
        // host state; a null seq fails here with NullPointerException.
        CharBufferBackend backend = __nio_backend.wrap_char(seq.charBackend, start, capacity);
        if (backend.isDirect()) {
            return new DirectCharBufferProxy(backend, null, null);
        } else {
            return new HeapCharBufferProxy(backend, null);
        }
    }
    public static CharBufferProxy wrap(CharSequence seq) {
        CharBufferBackend backend = __nio_backend.wrap_char(seq);
        if (backend.isDirect()) {
            return new DirectCharBufferProxy(backend, null, null);
        } else {
            return new HeapCharBufferProxy(backend, null);
        }
    }
    public static CharBufferProxy wrap(CharBufferProxy seq) {
        CharBufferBackend backend = __nio_backend.wrap_char(seq.charBackend);
        if (backend.isDirect()) {
            return new DirectCharBufferProxy(backend, null, null);
        } else {
            return new HeapCharBufferProxy(backend, null);
        }
    }
    public int read(CharBufferProxy target)
    throws IOException {
        CharBufferBackend targetBackend = target.charBackend;
        if (targetBackend != null) {
            // The backend's result is returned unchanged.
            return  this.charBackend.read(targetBackend);
        }
        // Reached only when target has a null backend; the InternalError is thrown whatever the
        // assert does, so this method never returns normally in that case.
        VMLog.__assert(false, "should not happen");
        throw new InternalError("Unexpected error");
    }
    public CharBufferProxy get(char[] target, int off, int len) {
        charBackend.get(target, off, len);
        return  this;
    }
    public CharBufferProxy get(char[] target) {
        charBackend.get(target);
        return  this;
    }
    public CharBufferProxy put(CharBufferProxy target) {
        CharBufferBackend targetBackend = target.charBackend;
        if (targetBackend != null) {
            charBackend.put(targetBackend);
            return  this;
        }
        VMLog.__assert(false, "should not happen");
        throw new InternalError("Unexpected error");
    }
    public CharBufferProxy put(char[] source, int off, int len) {
        charBackend.put(source, off, len);
        return  this;
    }
    /**
     * put(char[]) and put(String) are final, while the ranged overloads above them stay
     * overridable.
     */
    public final CharBufferProxy put(char[] source) {
        charBackend.put(source);
        return  this;
    }
    public CharBufferProxy put(String source, int start, int end) {
        charBackend.put(source, start, end);
        return  this;
    }
    public final CharBufferProxy put(String source) {
        charBackend.put(source);
        return  this;
    }
    @Override
    public final boolean hasArray() {
        return  charBackend.hasArray();
    }
    @Override
    public final char[] array() {
        return  charBackend.array();
    }
    @Override
    public final int arrayOffset() {
        return  charBackend.arrayOffset();
    }
    @Override
    public int hashCode() {
        // hashCode and equals both defer to the backend's __ variants, so proxies over equal
        // backends agree on both.
        return charBackend.__hashCode();
    }
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // null and non-proxy objects fail instanceof and fall through to false.
        if (obj instanceof CharBufferProxy) {
            CharBufferBackend otherBackend =  ( (CharBufferProxy) obj).charBackend;
            if (otherBackend != null) {
                return  charBackend.__equals(otherBackend);
            }
            // Unlike read, put and compareTo, a null backend here is asserted against but then
            // yields false instead of throwing.
            VMLog.__assert(false, "should not happen");
        }
        return  false;
    }
    public int compareTo(CharBufferProxy obj) {
        CharBufferBackend otherBackend = obj.charBackend;
        if (otherBackend != null) {
            // The backend's raw comparison passes through getCompareToResult before it reaches the
            // caller.
            return  getCompareToResult(charBackend.compareTo(otherBackend));
        }
        VMLog.__assert(false, "should not happen");
        throw new InternalError("Unexpected error");
    }
    @Override
    public String toString() {
        return charBackend.__toString();
    }
    public final int length() {
        return charBackend.length();
    }
    public final char charAt(int index) {
        return charBackend.charAt(index);
    }

    public CharBufferProxy append(CharSequence seq) {
        charBackend.append(seq);
        return this;
    }

    public CharBufferProxy append(CharBufferProxy seq) {
        // Proxy arguments are unwrapped to their backend; the CharSequence overloads pass the
        // sequence through as it is.
        charBackend.append(seq.charBackend);
        return this;
    }

    public CharBufferProxy append(CharSequence seq, int start, int end) {
        charBackend.append(seq, start, end);
        return this;
    }

    public CharBufferProxy append(CharBufferProxy seq, int start, int end) {
        charBackend.append(seq.charBackend, start, end);
        return this;
    }

    public CharBufferProxy append(char seq) {
        charBackend.append(seq);
        return this;
    }

    @Override
    public int compareTo(Object other) {
        // Proxies go to the typed compareTo; for a String the message reads "java.lang.String
        // cannot be cast to java.nio.CharBuffer", and a null other throws NullPointerException at
        // getClass().
        if(other instanceof CharBufferProxy)
            return compareTo((CharBufferProxy) other);
        String message = other.getClass().getName() + " cannot be cast to " + CharBuffer
            .class.getName();
        throw new ClassCastException(message);
    }
}
