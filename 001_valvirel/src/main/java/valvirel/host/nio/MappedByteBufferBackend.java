/*
 * Marks a byte buffer built over a raw native address, as NioBackend.newDirectByteBuffer creates,
 * while adding nothing to ByteBufferBackend's behavior.
 */
package valvirel.host.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteBuffer;

/** A wrapper for java.nio.MappedByteBuffer. */
@Inaccessible
public final class MappedByteBufferBackend extends ByteBufferBackend {
    public MappedByteBufferBackend (ByteBuffer byteBuffer, BufferBackend owner) {
        super(byteBuffer, owner);
    }

}
