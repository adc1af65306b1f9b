/*
 * Wraps a GraphicsConfigurationBackend as a java.awt GraphicsConfiguration tied to its owning
 * GraphicsDeviceHandle. Queries for color models, transforms, bounds and capabilities pass
 * straight to the backend and return its objects unconverted. The compatible-image factories log
 * through VMLog.__assert and return null. GraphicsDeviceHandle creates these instances when it
 * builds its configuration list.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.AWTException;
import java.awt.BufferCapabilities;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.ImageCapabilities;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.VolatileImage;

import valvirel.host.awt.GraphicsConfigurationBackend;

@Inaccessible
public final class GraphicsConfigurationHandle extends GraphicsConfiguration {
    
    /**
     * Source for every delegated query; assigned once in the constructor.
     */
    GraphicsConfigurationBackend attachedBackend;
    /**
     * The device that created this configuration, returned as-is by getDevice, so a configuration
     * and its device refer to each other.
     */
    GraphicsDeviceHandle device;
    
    
    /**
     * Package-private: GraphicsDeviceHandle.initConfigs passes itself and one backend per
     * configuration.
     */
    GraphicsConfigurationHandle(GraphicsDeviceHandle deviceHandle, GraphicsConfigurationBackend backend) {
        attachedBackend = backend;
        device = deviceHandle;
    }
    
    public GraphicsDevice getDevice() {
        return device;
    }

    public BufferedImage createCompatibleImage(int width, int height) {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    public BufferedImage createCompatibleImage(int width, int height, int transparency) {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    public VolatileImage createCompatibleVolatileImage(int width, int height) {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    public VolatileImage createCompatibleVolatileImage(int width, int height, int transparency) {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    public VolatileImage createCompatibleVolatileImage(int width, int height, ImageCapabilities caps) throws AWTException {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    public VolatileImage createCompatibleVolatileImage(int width, int height, ImageCapabilities caps, int transparency) throws AWTException {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    public ColorModel getColorModel() {
        return attachedBackend.getColorModel();
    }

    public ColorModel getColorModel(int transparency) {
        // The transparency constant is forwarded unchecked, so the backend decides what happens
        // with values other than OPAQUE, BITMASK and TRANSLUCENT.
        return attachedBackend.getColorModel(transparency);
    }

    public AffineTransform getDefaultTransform() {
        return attachedBackend.getDefaultTransform();
    }

    public AffineTransform getNormalizingTransform() {
        return attachedBackend.getNormalizingTransform();
    }

    public Rectangle getBounds() {
        return attachedBackend.getBounds();
    }

    public BufferCapabilities getBufferCapabilities() {
        return attachedBackend.getBufferCapabilities();
    }

    public ImageCapabilities getImageCapabilities() {
        return attachedBackend.getImageCapabilities();
    }
}
