/*
 * Presents a guest-side stream object as a standard javax.imageio ImageInputStream, so host image
 * code can read from it. Nearly every method hands its arguments straight to the single accessor
 * held in a final field and returns its result unchanged. Only two methods do work of their own.
 * Byte order crosses as the string form of ByteOrder and is mapped back to one of its two
 * constants. readBytes allocates a new array, fills it through this class's own read, and points
 * the IIOByteBuffer at that array. ImageOutputStreamHostAccessor extends this class and passes the
 * same accessor here for its reads.
 */
package valvirel.host.awt;

import java.io.IOException;
import java.nio.ByteOrder;

import javax.imageio.stream.IIOByteBuffer;
import javax.imageio.stream.ImageInputStream;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;

@KeepClass
public class ImageInputStreamHostAccessor implements ImageInputStream {

    /**
     * The guest-side stream that receives every call. It is set once by the constructor and never
     * replaced.
     */
    private final ImageInputStreamGuestAccessor accessor;

    /**
     * Package-private, so only code in valvirel.host.awt can wrap an accessor, including the
     * output subclass through super.
     */
    ImageInputStreamHostAccessor(ImageInputStreamGuestAccessor accessor) {
        this.accessor = accessor;
    }

    @Override
    @KeepClassMember
    public void setByteOrder(ByteOrder o) {
        // ByteOrder.toString yields "BIG_ENDIAN" or "LITTLE_ENDIAN", and getByteOrder matches on
        // those strings. A null order is forwarded as null rather than turned into a default.
        accessor.setByteOrder(o != null ? o.toString() : null);
    }

    @Override
    @KeepClassMember
    public ByteOrder getByteOrder() {
        // Maps the accessor's string back to a constant. null stays null, and "LITTLE_ENDIAN"
        // gives LITTLE_ENDIAN. Anything that is not "BIG_ENDIAN" is reported to the AWT self-test
        // and, if that call returns, is still treated as big-endian.
        String str = accessor.getByteOrder();
        if (str == null)
            return null;
        if (ByteOrder.LITTLE_ENDIAN.toString().equals(str))
            return ByteOrder.LITTLE_ENDIAN;
        if (!ByteOrder.BIG_ENDIAN.toString().equals(str))
            BuiltInSelfTest.AWT.failIfEnabled("Invalid byte order");
        return ByteOrder.BIG_ENDIAN;
    }

    @Override
    @KeepClassMember
    public int read() throws IOException {
        return accessor.read();
    }

    @Override
    @KeepClassMember
    public int read(byte[] b) throws IOException {
        return accessor.read(b);
    }

    @Override
    @KeepClassMember
    public int read(byte[] data, int offset, int len) throws IOException {
        return accessor.read(data, offset, len);
    }

    @Override
    @KeepClassMember
    public void readBytes(IIOByteBuffer buf, int len) throws IOException {
        // The length is checked before the buffer, so a call with len -1 and a null buf throws
        // IndexOutOfBoundsException, not NullPointerException.
        if (len < 0)
            throw new IndexOutOfBoundsException("len < 0!");
        if (buf == null)
            throw new NullPointerException("buf == null!");
        // A fresh array of exactly len bytes is allocated on every call. len 0 gives an empty
        // array and a read of zero bytes.
        byte[] data = new byte[len];
        // Goes through this object's read(byte[], int, int) rather than the accessor directly.
        // nbytes is whatever that read returns, which may be fewer than len.
        int nbytes = read(data, 0, len);
        // The buffer is pointed at the whole new array starting at offset 0, and its length is set
        // to the count actually read. For example, len 8 with 5 bytes read gives offset 0 and
        // length 5.
        buf.setData(data);
        buf.setOffset(0);
        buf.setLength(nbytes);
    }

    @Override
    @KeepClassMember
    public boolean readBoolean() throws IOException {
        return accessor.readBoolean();
    }

    @Override
    @KeepClassMember
    public byte readByte() throws IOException {
        return accessor.readByte();
    }

    @Override
    @KeepClassMember
    public int readUnsignedByte() throws IOException {
        return accessor.readUnsignedByte();
    }

    @Override
    @KeepClassMember
    public short readShort() throws IOException {
        return accessor.readShort();
    }

    @Override
    @KeepClassMember
    public int readUnsignedShort() throws IOException {
        return accessor.readUnsignedShort();
    }

    @Override
    @KeepClassMember
    public char readChar() throws IOException {
        return accessor.readChar();
    }

    @Override
    @KeepClassMember
    public int readInt() throws IOException {
        return accessor.readInt();
    }

    @Override
    @KeepClassMember
    public long readUnsignedInt() throws IOException {
        return accessor.readUnsignedInt();
    }

    @Override
    @KeepClassMember
    public long readLong() throws IOException {
        return accessor.readLong();
    }

    @Override
    @KeepClassMember
    public float readFloat() throws IOException {
        return accessor.readFloat();
    }

    @Override
    @KeepClassMember
    public double readDouble() throws IOException {
        return accessor.readDouble();
    }

    @Override
    @KeepClassMember
    public String readLine() throws IOException {
        return accessor.readLine();
    }

    @Override
    @KeepClassMember
    public String readUTF() throws IOException {
        return accessor.readUTF();
    }

    @Override
    @KeepClassMember
    public void readFully(byte[] data, int offset, int len) throws IOException {
        accessor.readFully(data, offset, len);
    }

    @Override
    @KeepClassMember
    public void readFully(byte[] data) throws IOException {
        accessor.readFully(data);
    }

    /**
     * The primitive-array overloads pass the array, offset and count through untouched. Any
     * byte-order conversion and bounds checking happen in the accessor, not here.
     */
    @Override
    @KeepClassMember
    public void readFully(short[] data, int offset, int len) throws IOException {
        accessor.readFully(data, offset, len);
    }

    @Override
    @KeepClassMember
    public void readFully(char[] data, int offset, int len) throws IOException {
        accessor.readFully(data, offset, len);
    }

    @Override
    @KeepClassMember
    public void readFully(int[] data, int offset, int len) throws IOException {
        accessor.readFully(data, offset, len);
    }

    @Override
    @KeepClassMember
    public void readFully(long[] data, int offset, int len) throws IOException {
        accessor.readFully(data, offset, len);
    }

    @Override
    @KeepClassMember
    public void readFully(float[] data, int offset, int len) throws IOException {
        accessor.readFully(data, offset, len);
    }

    @Override
    @KeepClassMember
    public void readFully(double[] data, int offset, int len) throws IOException {
        accessor.readFully(data, offset, len);
    }

    @Override
    @KeepClassMember
    public long getStreamPosition() throws IOException {
        return accessor.getStreamPosition();
    }

    @Override
    @KeepClassMember
    public int getBitOffset() throws IOException {
        return accessor.getBitOffset();
    }

    @Override
    @KeepClassMember
    public void setBitOffset(int i) throws IOException {
        accessor.setBitOffset(i);
    }

    @Override
    @KeepClassMember
    public int readBit() throws IOException {
        return accessor.readBit();
    }

    @Override
    @KeepClassMember
    public long readBits(int i) throws IOException {
        return accessor.readBits(i);
    }

    @Override
    @KeepClassMember
    public long length() throws IOException {
        return accessor.length();
    }

    @Override
    @KeepClassMember
    public int skipBytes(int n) throws IOException {
        return accessor.skipBytes(n);
    }

    @Override
    @KeepClassMember
    public long skipBytes(long n) throws IOException {
        return accessor.skipBytes(n);
    }

    @Override
    @KeepClassMember
    public void seek(long pos) throws IOException {
        accessor.seek(pos);
    }

    /**
     * mark declares no IOException, matching the interface, so the accessor's mark is called
     * without a throws clause.
     */
    @Override
    @KeepClassMember
    public void mark() {
        accessor.mark();
    }

    @Override
    @KeepClassMember
    public void reset() throws IOException {
        accessor.reset();
    }

    /**
     * ImageOutputStreamHostAccessor overrides this method to send it through its output-typed
     * field instead.
     */
    @Override
    @KeepClassMember
    public void flushBefore(long pos) throws IOException {
        accessor.flushBefore(pos);
    }

    @Override
    @KeepClassMember
    public void flush() throws IOException {
        accessor.flush();
    }

    @Override
    @KeepClassMember
    public long getFlushedPosition() {
        return accessor.getFlushedPosition();
    }

    @Override
    @KeepClassMember
    public boolean isCached() {
        return accessor.isCached();
    }

    @Override
    @KeepClassMember
    public boolean isCachedMemory() {
        return accessor.isCachedMemory();
    }

    @Override
    @KeepClassMember
    public boolean isCachedFile() {
        return accessor.isCachedFile();
    }

    /**
     * Closing is left entirely to the accessor. This wrapper keeps no state of its own to release.
     */
    @Override
    @KeepClassMember
    public void close() throws IOException {
        accessor.close();
    }
}
