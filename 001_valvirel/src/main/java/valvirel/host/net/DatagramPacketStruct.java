package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClass;

/**
 * Plain data holder for a datagram packet crossing between host and caller. The buffer is shared,
 * not copied; offset, length and bufferLength mirror the packet's fields.
 */
@Inaccessible
@KeepClass
public final class DatagramPacketStruct {

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getBufferLength() {
        return bufferLength;
    }

    public void setBufferLength(int bufferLength) {
        this.bufferLength = bufferLength;
    }

    public InetAddressStruct getAddress() {
        return address;
    }

    public void setAddress(InetAddressStruct address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    private byte[] buffer;
    private int offset;
    private int length;
    private int bufferLength;
    private InetAddressStruct address;
    private int port;
}
