/*
 * Wraps a host GraphicsConfiguration, passing each query straight through, and carries a flag
 * telling whether it is its device's default configuration.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.BufferCapabilities;
import java.awt.GraphicsConfiguration;
import java.awt.ImageCapabilities;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.ColorModel;

@Inaccessible
public final class GraphicsConfigurationBackend {

    /**
     * Package-visible, so code in this package can read the wrapped configuration without a
     * getter.
     */
    GraphicsConfiguration hostConfiguration;
    /**
     * Starts false; GraphicsDeviceBackend.getConfigurations sets it to true for the wrapper whose
     * host configuration is the device default.
     */
    private boolean defaultConfig;

    /**
     * Package-private, so wrappers are only created by code in this package, such as
     * getConfigurations.
     */
    GraphicsConfigurationBackend(GraphicsConfiguration grrGe) {
        hostConfiguration = grrGe;        
    }

    public ColorModel getColorModel() {
        return hostConfiguration.getColorModel();
    }

    public ColorModel getColorModel(int transparency) {
        return hostConfiguration.getColorModel(transparency);
    }

    public AffineTransform getDefaultTransform() {
        return hostConfiguration.getDefaultTransform();
    }

    public AffineTransform getNormalizingTransform() {
        return hostConfiguration.getNormalizingTransform();
    }

    public Rectangle getBounds() {
        return hostConfiguration.getBounds();
    }

    public BufferCapabilities getBufferCapabilities() {
        return hostConfiguration.getBufferCapabilities();
    }

    public ImageCapabilities getImageCapabilities() {
        return hostConfiguration.getImageCapabilities();
    }

    public boolean isDefaultConfig() {
        return defaultConfig;
    }

    public void setDefaultConfig(boolean defaultConfig) {
        this.defaultConfig = defaultConfig;
    }
}
