/*
 * Extends the input wrapper into a full javax.imageio ImageOutputStream over one guest accessor.
 * The constructor hands the same object to the superclass and also keeps it here, typed as
 * ImageOutputStreamGuestAccessor. That the call to super compiles shows this type is an
 * ImageInputStreamGuestAccessor. Read, seek, byte-order and cache queries are therefore served by
 * the inherited methods through the superclass field. Every write method here forwards to
 * outputAccessor with its arguments unchanged and adds no buffering, checking or conversion of its
 * own. Because both fields hold one instance, reads and writes share whatever position and bit
 * offset the accessor keeps. flushBefore is the only inherited method redeclared, so it is sent
 * through the output-typed reference.
 */
package valvirel.host.awt;

import java.io.IOException;

import javax.imageio.stream.ImageOutputStream;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;

@KeepClass
public class ImageOutputStreamHostAccessor extends ImageInputStreamHostAccessor implements ImageOutputStream {

    /**
     * The same object the superclass stores, kept with its output type so the write methods can be
     * called without a cast.
     */
    private final ImageOutputStreamGuestAccessor outputAccessor;

    /**
     * Package-private like the superclass constructor, so only code in this package creates these
     * wrappers.
     */
    ImageOutputStreamHostAccessor(ImageOutputStreamGuestAccessor accessor) {
        // Must be the first statement, and it makes the superclass field and this one refer to the
        // same accessor.
        super(accessor);
        this.outputAccessor = accessor;
    }

    @KeepClassMember
    @Override
    public void write(int b) throws IOException {
        // Single-byte and array writes go straight through. Any masking of the int to its low
        // eight bits is left to the accessor.
        outputAccessor.write(b);
    }

    @KeepClassMember
    @Override
    public void write(byte[] b) throws IOException {
        outputAccessor.write(b);
    }

    @KeepClassMember
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        outputAccessor.write(b, off, len);
    }

    @KeepClassMember
    @Override
    public void writeBoolean(boolean v) throws IOException {
        outputAccessor.writeBoolean(v);
    }

    @KeepClassMember
    @Override
    public void writeByte(int v) throws IOException {
        outputAccessor.writeByte(v);
    }

    @KeepClassMember
    @Override
    public void writeShort(int v) throws IOException {
        outputAccessor.writeShort(v);
    }

    @KeepClassMember
    @Override
    public void writeChar(int v) throws IOException {
        outputAccessor.writeChar(v);
    }

    @KeepClassMember
    @Override
    public void writeInt(int v) throws IOException {
        outputAccessor.writeInt(v);
    }

    @KeepClassMember
    @Override
    public void writeLong(long v) throws IOException {
        outputAccessor.writeLong(v);
    }

    @KeepClassMember
    @Override
    public void writeFloat(float v) throws IOException {
        outputAccessor.writeFloat(v);
    }

    @KeepClassMember
    @Override
    public void writeDouble(double v) throws IOException {
        outputAccessor.writeDouble(v);
    }

    /**
     * The three String writers forward the String untouched. How characters become bytes is
     * decided entirely by the accessor.
     */
    @KeepClassMember
    @Override
    public void writeBytes(String s) throws IOException {
        outputAccessor.writeBytes(s);
    }

    @KeepClassMember
    @Override
    public void writeChars(String s) throws IOException {
        outputAccessor.writeChars(s);
    }

    @KeepClassMember
    @Override
    public void writeUTF(String s) throws IOException {
        outputAccessor.writeUTF(s);
    }

    /**
     * The primitive-array writers pass offset and length unchecked, so any bounds errors come from
     * the accessor.
     */
    @KeepClassMember
    @Override
    public void writeShorts(short[] s, int off, int len) throws IOException {
        outputAccessor.writeShorts(s, off, len);
    }

    @KeepClassMember
    @Override
    public void writeChars(char[] c, int off, int len) throws IOException {
        outputAccessor.writeChars(c, off, len);
    }

    @KeepClassMember
    @Override
    public void writeInts(int[] i, int off, int len) throws IOException {
        outputAccessor.writeInts(i, off, len);
    }

    @KeepClassMember
    @Override
    public void writeLongs(long[] l, int off, int len) throws IOException {
        outputAccessor.writeLongs(l, off, len);
    }

    @KeepClassMember
    @Override
    public void writeFloats(float[] f, int off, int len) throws IOException {
        outputAccessor.writeFloats(f, off, len);
    }

    @KeepClassMember
    @Override
    public void writeDoubles(double[] d, int off, int len) throws IOException {
        outputAccessor.writeDoubles(d, off, len);
    }

    @KeepClassMember
    @Override
    public void writeBit(int bit) throws IOException {
        // Bit-level writes share the bit offset that the inherited getBitOffset and setBitOffset
        // read and change, because the accessor is the same.
        outputAccessor.writeBit(bit);
    }

    @KeepClassMember
    @Override
    public void writeBits(long bits, int nbits) throws IOException {
        outputAccessor.writeBits(bits, nbits);
    }

    @KeepClassMember
    @Override
    public void flushBefore(long pos) throws IOException {
        // Redeclared so the flush goes through the output-typed reference. Reading uses of
        // flushBefore on this object land here, not in the superclass.
        outputAccessor.flushBefore(pos);
    }
}
