/*
 * Decodes an image stream with javax.imageio and wraps the result for the given graphics
 * environment.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

@Inaccessible
public final class JPEGImageDecoderImplBackend {

    private final InputStream inputStream;

    /**
     * Instances come only from newInstance, which stores the stream without reading it.
     */
    private JPEGImageDecoderImplBackend(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public static JPEGImageDecoderImplBackend newInstance(InputStream inputStream) {
        return new JPEGImageDecoderImplBackend(inputStream);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public BufferedImageBackend decodeAsBufferedImageBackend(GraphicsEnvironmentBackend graphicsEnvironment) {
        try {
            // ImageIO.read returns null when no registered reader accepts the data, and that null
            // is passed into the BufferedImageBackend as is.
            return new BufferedImageBackend(graphicsEnvironment, ImageIO.read(inputStream));
        } catch (IOException e) {
            // An IOException is printed and turned into a null result, so callers must check for
            // null rather than catch an exception.
            System.out.println( "Can't open input Stream" + e );
            e.printStackTrace();
            return null;
        }
    }

}
