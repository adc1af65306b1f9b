package valvirel.handle.awt;

import sylara.misc.VMLog;

import javax.imageio.metadata.IIOMetadata;

import org.w3c.dom.Node;

import valvirel.host.awt.JPEGImageReaderBackend;

/**
 * Guest metadata of an image or stream read by a host JPEG reader: it holds the reader's backend
 * and the host metadata object. It is read-only, so mergeTree and reset throw
 * IllegalStateException; getAsTree is not implemented yet and returns null.
 */
final class JPEGIIOMetadata extends IIOMetadata {

    private final JPEGImageReaderBackend reader;
    private final Object metadata;

    JPEGIIOMetadata(JPEGImageReaderBackend reader, Object metadata) {
        this.reader = reader;
        this.metadata = metadata;
    }

    public boolean isReadOnly() {
        return true;
    }

    public Node getAsTree(String formatName) {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    public void mergeTree(String formatName, Node root) {
        throw new IllegalStateException("read-only metadata");
    }

    public void reset() {
        throw new IllegalStateException("read-only metadata");
    }
}
