package valvirel.handle.awt;

import java.io.IOException;
import java.nio.ByteOrder;

import javax.imageio.stream.ImageInputStream;

import valvirel.host.awt.ImageInputStreamGuestAccessor;

/**
 * Hands each call of the host stream on to the guest ImageInputStream it wraps. The byte order
 * crosses as its name: a name other than the little-endian one sets BIG_ENDIAN.
 */
public class ImageInputStreamGuestAccessorImpl extends ImageInputStreamGuestAccessor {

    private final ImageInputStream stream;

    ImageInputStreamGuestAccessorImpl(ImageInputStream stream) {
        this.stream = stream;
    }

    public void setByteOrder(String byteOrder) {
        stream.setByteOrder(byteOrder == null ? null : ByteOrder.LITTLE_ENDIAN.toString().equals(byteOrder) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    }

    public String getByteOrder() {
        ByteOrder order = stream.getByteOrder();
        return order != null ? order.toString() : null;
    }

    public int read() throws IOException {
        return stream.read();
    }

    public int read(byte[] b) throws IOException {
        return stream.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return stream.read(b, off, len);
    }

    public boolean readBoolean() throws IOException {
        return stream.readBoolean();
    }

    public byte readByte() throws IOException {
        return stream.readByte();
    }

    public int readUnsignedByte() throws IOException {
        return stream.readUnsignedByte();
    }

    public short readShort() throws IOException {
        return stream.readShort();
    }

    public int readUnsignedShort() throws IOException {
        return stream.readUnsignedShort();
    }

    public char readChar() throws IOException {
        return stream.readChar();
    }

    public int readInt() throws IOException {
        return stream.readInt();
    }

    public long readUnsignedInt() throws IOException {
        return stream.readUnsignedInt();
    }

    public long readLong() throws IOException {
        return stream.readLong();
    }

    public float readFloat() throws IOException {
        return stream.readFloat();
    }

    public double readDouble() throws IOException {
        return stream.readDouble();
    }

    public String readLine() throws IOException {
        return stream.readLine();
    }

    public String readUTF() throws IOException {
        return stream.readUTF();
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        stream.readFully(b, off, len);
    }

    public void readFully(byte[] b) throws IOException {
        stream.readFully(b);
    }

    public void readFully(short[] s, int off, int len) throws IOException {
        stream.readFully(s, off, len);
    }

    public void readFully(char[] c, int off, int len) throws IOException {
        stream.readFully(c, off, len);
    }

    public void readFully(int[] i, int off, int len) throws IOException {
        stream.readFully(i, off, len);
    }

    public void readFully(long[] l, int off, int len) throws IOException {
        stream.readFully(l, off, len);
    }

    public void readFully(float[] f, int off, int len) throws IOException {
        stream.readFully(f, off, len);
    }

    public void readFully(double[] d, int off, int len) throws IOException {
        stream.readFully(d, off, len);
    }

    public long getStreamPosition() throws IOException {
        return stream.getStreamPosition();
    }

    public int getBitOffset() throws IOException {
        return stream.getBitOffset();
    }

    public void setBitOffset(int bitOffset) throws IOException {
        stream.setBitOffset(bitOffset);
    }

    public int readBit() throws IOException {
        return stream.readBit();
    }

    public long readBits(int numBits) throws IOException {
        return stream.readBits(numBits);
    }

    public long length() throws IOException {
        return stream.length();
    }

    public int skipBytes(int n) throws IOException {
        return stream.skipBytes(n);
    }

    public long skipBytes(long n) throws IOException {
        return stream.skipBytes(n);
    }

    public void seek(long pos) throws IOException {
        stream.seek(pos);
    }

    public void mark() {
        stream.mark();
    }

    public void reset() throws IOException {
        stream.reset();
    }

    public void flushBefore(long pos) throws IOException {
        stream.flushBefore(pos);
    }

    public void flush() throws IOException {
        stream.flush();
    }

    public long getFlushedPosition() {
        return stream.getFlushedPosition();
    }

    public boolean isCached() {
        return stream.isCached();
    }

    public boolean isCachedMemory() {
        return stream.isCachedMemory();
    }

    public boolean isCachedFile() {
        return stream.isCachedFile();
    }

    public void close() throws IOException {
        stream.close();
    }
}
