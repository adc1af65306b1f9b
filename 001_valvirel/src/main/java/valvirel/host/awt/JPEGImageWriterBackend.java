package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;

/**
 * Host side of one guest JPEGImageWriter: a host JPEG writer encodes the image, writing to the
 * guest's output stream through an accessor.
 */
@Inaccessible
public final class JPEGImageWriterBackend {

    private final ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();

    /**
     * A null accessor clears the writer's output.
     */
    public void setOutput(ImageOutputStreamGuestAccessor output) {
        writer.setOutput(output != null ? new ImageOutputStreamHostAccessor(output) : null);
    }

    /**
     * Writes the raster when one is given, else the image.
     */
    public void write(RasterBackend raster, BufferedImageBackend image) throws IOException {
        writer.write(toIIOImage(raster, image));
    }

    public void prepareWriteSequence(IIOMetadata streamMetadata) throws IOException {
        writer.prepareWriteSequence(streamMetadata);
    }

    public void writeToSequence(RasterBackend raster, BufferedImageBackend image) throws IOException {
        writer.writeToSequence(toIIOImage(raster, image), null);
    }

    public void endWriteSequence() throws IOException {
        writer.endWriteSequence();
    }

    public void abort() {
        writer.abort();
    }

    public void reset() {
        writer.reset();
    }

    public void dispose() {
        writer.dispose();
    }

    /**
     * The sizes are host Dimensions, or null.
     */
    public Object[] getPreferredThumbnailSizes(ImageTypeSpecifier imageType, ImageWriteParam param, IIOMetadata streamMetadata, IIOMetadata imageMetadata) {
        return writer.getPreferredThumbnailSizes(imageType, param, streamMetadata, imageMetadata);
    }

    public int getNumThumbnailsSupported(ImageTypeSpecifier imageType, ImageWriteParam param, IIOMetadata streamMetadata, IIOMetadata imageMetadata) {
        return writer.getNumThumbnailsSupported(imageType, param, streamMetadata, imageMetadata);
    }

    private static IIOImage toIIOImage(RasterBackend raster, BufferedImageBackend image) {
        return raster != null ? new IIOImage(raster.getHostRaster(), null, null) : new IIOImage(image.getHostImage(), null, null);
    }
}
