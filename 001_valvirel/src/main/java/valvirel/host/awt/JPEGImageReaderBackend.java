package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.io.IOException;

import javax.imageio.ImageIO;

import com.sun.imageio.plugins.jpeg.JPEGImageReader;

/**
 * Host side of one guest JPEGImageReader: a host JPEG reader does the decoding, fed from the
 * guest's input stream through an accessor. Metadata comes back as untyped host objects.
 */
@Inaccessible
public final class JPEGImageReaderBackend {

    private final JPEGImageReader reader = (JPEGImageReader) ImageIO.getImageReadersByFormatName("jpeg").next();

    /**
     * A null accessor clears the reader's input.
     */
    public void setInput(ImageInputStreamGuestAccessor input, boolean seekForwardOnly, boolean ignoreMetadata) {
        reader.setInput(input != null ? new ImageInputStreamHostAccessor(input) : null, seekForwardOnly, ignoreMetadata);
    }

    public Object getImageMetadata(int imageIndex) throws IOException {
        return reader.getImageMetadata(imageIndex);
    }

    public Object getStreamMetadata() throws IOException {
        return reader.getStreamMetadata();
    }

    public int getNumImages(boolean allowSearch) throws IOException {
        return reader.getNumImages(allowSearch);
    }

    public int getWidth(int imageIndex) throws IOException {
        return reader.getWidth(imageIndex);
    }

    public int getHeight(int imageIndex) throws IOException {
        return reader.getHeight(imageIndex);
    }

    /**
     * The JPEG color space code of the image (JPEG.JCS_*, 0 when unknown). Reading the width
     * reads the image's header, which sets the code.
     */
    public int getRawImageType(int imageIndex) throws IOException {
        reader.getWidth(imageIndex);
        return PrivilegedAccessor.getColorSpaceCode(reader);
    }

    public void abort() {
        reader.abort();
    }

    public boolean canReadRaster() {
        return reader.canReadRaster();
    }

    public boolean readerSupportsThumbnails() {
        return reader.readerSupportsThumbnails();
    }

    public int getNumThumbnails(int imageIndex) throws IOException {
        return reader.getNumThumbnails(imageIndex);
    }

    public int getThumbnailWidth(int imageIndex, int thumbnailIndex) throws IOException {
        return reader.getThumbnailWidth(imageIndex, thumbnailIndex);
    }

    public int getThumbnailHeight(int imageIndex, int thumbnailIndex) throws IOException {
        return reader.getThumbnailHeight(imageIndex, thumbnailIndex);
    }

    public BufferedImageBackend readThumbnail(GraphicsEnvironmentBackend gs, int imageIndex, int thumbnailIndex) throws IOException {
        return new BufferedImageBackend(gs, reader.readThumbnail(imageIndex, thumbnailIndex));
    }

    public void reset() {
        reader.reset();
    }

    public void dispose() {
        reader.dispose();
    }

    public BufferedImageBackend read(GraphicsEnvironmentBackend gs, int imageIndex) throws IOException {
        return new BufferedImageBackend(gs, reader.read(imageIndex));
    }

    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        private static int getColorSpaceCode(JPEGImageReader reader) {
            return reader.colorSpaceCode;
        }
    }
}
