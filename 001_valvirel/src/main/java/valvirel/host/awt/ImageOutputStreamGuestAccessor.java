package valvirel.host.awt;

import java.io.IOException;

/**
 * Guest-side image output stream that ImageOutputStreamHostAccessor forwards to; reads, seeking
 * and byte order go through the inherited input methods.
 */
public abstract class ImageOutputStreamGuestAccessor extends ImageInputStreamGuestAccessor {
    public abstract void write(int b) throws IOException;
    public abstract void write(byte[] b) throws IOException;
    public abstract void write(byte[] b, int off, int len) throws IOException;
    public abstract void writeBoolean(boolean v) throws IOException;
    public abstract void writeByte(int v) throws IOException;
    public abstract void writeShort(int v) throws IOException;
    public abstract void writeChar(int v) throws IOException;
    public abstract void writeInt(int v) throws IOException;
    public abstract void writeLong(long v) throws IOException;
    public abstract void writeFloat(float v) throws IOException;
    public abstract void writeDouble(double v) throws IOException;
    public abstract void writeBytes(String s) throws IOException;
    public abstract void writeChars(String s) throws IOException;
    public abstract void writeUTF(String s) throws IOException;
    public abstract void writeShorts(short[] s, int off, int len) throws IOException;
    public abstract void writeChars(char[] c, int off, int len) throws IOException;
    public abstract void writeInts(int[] i, int off, int len) throws IOException;
    public abstract void writeLongs(long[] l, int off, int len) throws IOException;
    public abstract void writeFloats(float[] f, int off, int len) throws IOException;
    public abstract void writeDoubles(double[] d, int off, int len) throws IOException;
    public abstract void writeBit(int bit) throws IOException;
    public abstract void writeBits(long bits, int nbits) throws IOException;
}
