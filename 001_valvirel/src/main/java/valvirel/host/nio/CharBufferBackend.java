/*
 * Adapts a CharBuffer in the same way as the byte adapter: each method fetches the buffer through
 * getCharBuffer, which throws IOError once the field is null, and forwards to CharBuffer. Besides
 * get and put, it covers CharSequence, Readable and Appendable use. length, charAt and subSequence
 * are all measured from the current position. Derived buffers come back as new CharBufferBackend
 * objects that share content with this one.
 */
package valvirel.host.nio;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.CharBuffer;

@Inaccessible
public class CharBufferBackend extends BufferBackend {
    private CharBuffer charBuffer;

    public CharBufferBackend(CharBuffer buffer, BufferBackend parent) {
        super(buffer, parent);

        charBuffer = buffer;
    }

    public final CharBuffer getCharBuffer() {
        CharBuffer buffer = this.charBuffer;
        if (buffer != null) {
            return buffer;
        }
        freedError();
        return null;
    }


    /**
     * Copies chars from this buffer into target and returns how many moved, or -1 when this buffer
     * has nothing remaining.
     */
    public final int read(CharBufferBackend target) throws IOException {
        return getCharBuffer().read(target.getCharBuffer());
    }

    public final void get(char[] dst, int ofs, int len) {
        getCharBuffer().get(dst, ofs, len);
    }

    public final void get(char[] dst) {
        getCharBuffer().get(dst);
    }

    public final void put(CharBufferBackend buffer) {
        getCharBuffer().put(buffer.getCharBuffer());
    }

    public final void put(char[] src, int ofs, int len) {
        getCharBuffer().put(src, ofs, len);
    }

    public final void put(char[] src) {
        getCharBuffer().put(src);
    }

    /**
     * end is exclusive: put of "abcd" with start 1 and end 3 writes 'b' and 'c' and advances
     * position by 2.
     */
    public final void put(String src, int start, int end) {
        getCharBuffer().put(src, start, end);
    }

    public final void put(String src) {
        getCharBuffer().put(src);
    }

    public final char[] array() {
        return getCharBuffer().array();
    }

    /**
     * length equals remaining(), and charAt(0) reads the char at position, not at index 0.
     */
    public final int length() {
        return getCharBuffer().length();
    }

    public final char charAt(int idx) {
        return getCharBuffer().charAt(idx);
    }

    /**
     * Appending writes the sequence the same way put does and advances position.
     */
    public final void append(CharSequence cs) {
        getCharBuffer().append(cs);
    }

    public void append(CharBufferBackend cs) {
        getCharBuffer().append(cs.getCharBuffer());
    }

    public final void append(CharSequence cs, int a, int b) {
        getCharBuffer().append(cs, a, b);
    }

    public void append(CharBufferBackend cs, int a, int b) {
        getCharBuffer().append(cs.getCharBuffer(), a, b);
    }

    public final void append(char c) {
        getCharBuffer().append(c);
    }

    public final CharBufferBackend slice() {
        return new CharBufferBackend(getCharBuffer().slice(), this);
    }

    public final CharBufferBackend duplicate() {
        return new CharBufferBackend(getCharBuffer().duplicate(), this);
    }

    public final CharBufferBackend asReadOnlyBuffer() {
        return new CharBufferBackend(getCharBuffer().asReadOnlyBuffer(), this);
    }

    public final char get() {
        return getCharBuffer().get();
    }

    public final void put(char c) {
        getCharBuffer().put(c);
    }

    public final char get(int idx) {
        return getCharBuffer().get(idx);
    }

    public final void put(int idx, char c) {
        getCharBuffer().put(idx, c);
    }

    public final void compact() {
        getCharBuffer().compact();
    }

    /**
     * a and b are relative to position: with position 4, subSequence(1, 3) covers absolute indices
     * 5 and 6 and shares their content.
     */
    public final CharBufferBackend subSequence(int a, int b) {
        CharBuffer cb = getCharBuffer().subSequence(a, b);
        if (cb instanceof CharBuffer) {
            return new CharBufferBackend(cb, this);
        }
        VMLog.__assert(false, "should not happen");
        throw new InternalError("Unexpected error");
    }

    /**
     * Heap char buffers report native order, while views of a ByteBuffer report the order that
     * buffer had when the view was made.
     */
    public final boolean order() {
        return getCharBuffer().order() == ByteOrder.LITTLE_ENDIAN;
    }

    public final int compareTo(CharBufferBackend other) {
        return getCharBuffer().compareTo(other.getCharBuffer());
    }

}
