package valvirel.host.awt;

import java.io.IOException;

/**
 * Guest-side image input stream that ImageInputStreamHostAccessor forwards to. The byte order
 * crosses as its name string.
 */
public abstract class ImageInputStreamGuestAccessor {
    public abstract void setByteOrder(String byteOrder);
    public abstract String getByteOrder();
    public abstract int read() throws IOException;
    public abstract int read(byte[] b) throws IOException;
    public abstract int read(byte[] b, int off, int len) throws IOException;
    public abstract boolean readBoolean() throws IOException;
    public abstract byte readByte() throws IOException;
    public abstract int readUnsignedByte() throws IOException;
    public abstract short readShort() throws IOException;
    public abstract int readUnsignedShort() throws IOException;
    public abstract char readChar() throws IOException;
    public abstract int readInt() throws IOException;
    public abstract long readUnsignedInt() throws IOException;
    public abstract long readLong() throws IOException;
    public abstract float readFloat() throws IOException;
    public abstract double readDouble() throws IOException;
    public abstract String readLine() throws IOException;
    public abstract String readUTF() throws IOException;
    public abstract void readFully(byte[] b, int off, int len) throws IOException;
    public abstract void readFully(byte[] b) throws IOException;
    public abstract void readFully(short[] s, int off, int len) throws IOException;
    public abstract void readFully(char[] c, int off, int len) throws IOException;
    public abstract void readFully(int[] i, int off, int len) throws IOException;
    public abstract void readFully(long[] l, int off, int len) throws IOException;
    public abstract void readFully(float[] f, int off, int len) throws IOException;
    public abstract void readFully(double[] d, int off, int len) throws IOException;
    public abstract long getStreamPosition() throws IOException;
    public abstract int getBitOffset() throws IOException;
    public abstract void setBitOffset(int bitOffset) throws IOException;
    public abstract int readBit() throws IOException;
    public abstract long readBits(int numBits) throws IOException;
    public abstract long length() throws IOException;
    public abstract int skipBytes(int n) throws IOException;
    public abstract long skipBytes(long n) throws IOException;
    public abstract void seek(long pos) throws IOException;
    public abstract void mark();
    public abstract void reset() throws IOException;
    public abstract void flushBefore(long pos) throws IOException;
    public abstract void flush() throws IOException;
    public abstract long getFlushedPosition();
    public abstract boolean isCached();
    public abstract boolean isCachedMemory();
    public abstract boolean isCachedFile();
    public abstract void close() throws IOException;
}
