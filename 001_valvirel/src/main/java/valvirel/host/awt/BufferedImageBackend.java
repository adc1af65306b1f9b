/*
 * Wraps one host BufferedImage and forwards size, type, pixel, color model and alpha queries
 * straight to it. The raster wrapper is built on the first getRaster call and the same object is
 * returned afterwards, while createGraphics and getSource build a fresh wrapper on every call. The
 * environment backend given at construction is handed to each Graphics2DBackend it creates. A
 * guest image producer can be stored and read back alongside the image.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.image.BufferedImage;

@Inaccessible
public final class BufferedImageBackend {

	BufferedImageBackend(GraphicsEnvironmentBackend envBackend, BufferedImage hostImage) {
		this.hostImage = hostImage;
		this.envBackend = envBackend;
	}

	public Object getColorModel() {
	    return hostImage.getColorModel();
    }

	public RasterBackend getRaster() {
	    // Built once and kept in rasterBackend, so repeated calls return the same wrapper object.
	    if (rasterBackend == null) {
	    	rasterBackend = new RasterBackend(hostImage.getRaster());
	    }
	    return rasterBackend;
    }

	public boolean isAlphaPremultiplied() {
	    return hostImage.isAlphaPremultiplied();
    }

	public final Graphics2DBackend createGraphics() {
	    return new Graphics2DBackend(hostImage.createGraphics(), envBackend);
    }

    public Object getHostImageRef() {
	    return hostImage;
    }

	BufferedImage getHostImage() {
	    return hostImage;
    }

	public int getWidth() {
	    return hostImage.getWidth();
    }

	public int getHeight() {
	    return hostImage.getHeight();
    }

	public int getType() {
	    return hostImage.getType();
    }

	public ImageProducerBackend getSource() {
	    return new ImageProducerBackend(hostImage.getSource());
    }

	/**
	 * Only stored here and returned by getGuestProducer; the host image is left unchanged.
	 */
	public void setGuestProducer(Object guestImageProducer) {
	    this.guestImageProducer = guestImageProducer;
    }

	public Object getGuestProducer() {
	    return guestImageProducer;
    }

	public int getRGB(int x, int y) {
	    return hostImage.getRGB(x, y);
    }

    private final BufferedImage hostImage;
    private Object guestImageProducer;
    private RasterBackend rasterBackend;
    private final GraphicsEnvironmentBackend envBackend;
}
