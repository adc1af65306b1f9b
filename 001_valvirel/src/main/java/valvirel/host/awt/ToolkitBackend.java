/*
 * Delegates toolkit queries and image creation to the host's default Toolkit, fetched by the first
 * constructor call and kept in a static field shared by every instance. Created images are forced
 * to load by polling and then wrapped as BufferedImageBackend with the supplied
 * GraphicsEnvironmentBackend; images that are not ToolkitImage, or that fail, time out or are
 * interrupted, give null. Dynamic layout is always reported off and setting it has no effect.
 */
package valvirel.host.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;

/**
 * Backend delegating to the host default Toolkit.
 * 
 */
@Inaccessible
public final class ToolkitBackend {
	
	@Inaccessible
	private final static class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		
		/**
		 * Fills the caller's array in place from the shared host toolkit.
		 */
		private static void loadSystemColors(int[] systemColors) {
			hostToolkit.loadSystemColors(systemColors);
		}
	}
	
	/**
	 * The host Toolkit for this backend
	 */
	private static Toolkit hostToolkit;
	
	ToolkitBackend() {
		// Only the first construction fetches the toolkit; later instances reuse it.
		if (hostToolkit == null)
			hostToolkit = Toolkit.getDefaultToolkit();
	}
	
	public static ToolkitBackend attachToPrime(Object prime) {
		// Returns a new backend on each call, all sharing the one host toolkit.
		return new ToolkitBackend();
	}
	
	public void loadSystemColors(int[] systemColors) throws HeadlessException {
		PrivilegedAccessor.loadSystemColors(systemColors);
	}

	public void setDynamicLayout(boolean dynamic) throws HeadlessException {
		// do nothing
	}

	public boolean isDynamicLayoutSet() throws HeadlessException {
		return false;
	}

	public boolean isDynamicLayoutActive() throws HeadlessException {
		return false;
	}

	public Dimension getScreenSize() throws HeadlessException {	
		return hostToolkit.getScreenSize();
	}
	
	public int getScreenResolution() throws HeadlessException {
		return hostToolkit.getScreenResolution();
	}
	
	public String[] getFontList() {
		return hostToolkit.getFontList();
	}
	
	private static BufferedImageBackend toBufferedImageBackend(Image result, GraphicsEnvironmentBackend geBackend) {
		
		// A null image gives null before any type check.
		if (result == null)
			return null;
		
		// Only ToolkitImage results are wrapped; anything else, or a load that yields no buffered
		// image, falls through and returns null.
		if (result instanceof sun.awt.image.ToolkitImage) {
			BufferedImage image = forceBufferImageToLoad((sun.awt.image.ToolkitImage) result);
			if (image != null)
				return new BufferedImageBackend(geBackend, image);
		}
		
		VMLog.__assert(false, "not done yet, type=" +(result != null ? result.getClass() : null));
		return null;
	}
	
	private static BufferedImage forceBufferImageToLoad(sun.awt.image.ToolkitImage imageToLoad) {
		
	    // Starts loading without an image observer, so completion is found by the polling loop
	    // below.
	    imageToLoad.preload(null);

	    // Polls every 100 ms for up to 3000 ms and stops early on a load error. It returns null on
	    // error, timeout or interrupt, keeping the thread's interrupt status.
	    long t = System.currentTimeMillis() + 3000;
	    while (System.currentTimeMillis() < t && !imageToLoad.hasError()) {
			BufferedImage bufferedImage = imageToLoad.getBufferedImage();
			if (bufferedImage != null) {
				return bufferedImage;
			}
	        try {
				Thread.sleep(100);
			}
	        catch (InterruptedException e) {
	        	Thread.currentThread().interrupt();
	        	return null;
			}
	    }
	    return null;
	}
	
	public BufferedImageBackend createImage(GraphicsEnvironmentBackend hostBackend, Object producer) {
	    
	    Image result = hostToolkit.createImage((ImageProducer) producer);
	    return toBufferedImageBackend(result, hostBackend);
	}
	
	public BufferedImageBackend createImage(GraphicsEnvironmentBackend hostBackend, byte[] imagedata) {

	    Image result = hostToolkit.createImage(imagedata);
	    return toBufferedImageBackend(result, hostBackend);
	}
	
	public BufferedImageBackend createImage(GraphicsEnvironmentBackend hostBackend, byte[] imagedata, int imageoffset, int imagelength) {

	    Image result = hostToolkit.createImage(imagedata, imageoffset, imagelength);
	    return toBufferedImageBackend(result, hostBackend);
	}
}
