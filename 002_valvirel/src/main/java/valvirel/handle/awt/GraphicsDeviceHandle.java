/*
 * Exposes a GraphicsDeviceBackend as a java.awt GraphicsDevice. Type, id string and capability
 * flags come straight from the backend. The configuration list is built lazily: the first call to
 * getConfigurations or getDefaultConfiguration runs initConfigs, which wraps each backend
 * configuration in a GraphicsConfigurationHandle that points back at this device and records the
 * default one. Later calls return the cached values without locking.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.DisplayMode;
import java.awt.GraphicsConfigTemplate;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Window;

import valvirel.host.awt.GraphicsConfigurationBackend;
import valvirel.host.awt.GraphicsDeviceBackend;

@Inaccessible
public final class GraphicsDeviceHandle extends GraphicsDevice {
    
    GraphicsDeviceBackend attachedBackend;
    /**
     * Null until initConfigs runs; afterwards the same array is returned to every caller, so one
     * caller's changes to it are seen by the others.
     */
    GraphicsConfiguration[] configurations;
    /**
     * Stays null after initialization when no backend configuration reports itself as default.
     */
    GraphicsConfiguration defaultConfig;
    
    
    GraphicsDeviceHandle(GraphicsDeviceBackend backend) {
        attachedBackend = backend;
    }
    
    public int getType() {
        return attachedBackend.getType();
    }

    public String getIDstring() {
        return attachedBackend.getIDstring();
    }

    public GraphicsConfiguration[] getConfigurations() {
        GraphicsConfiguration[] c;
        if((c = configurations) != null)
            return c;
        initConfigs();
        return configurations;
    }

    /**
     * Synchronized and re-checking configurations, so concurrent first calls build the wrappers
     * only once. With backends [A, B] where only B is default, configs becomes [handle(A),
     * handle(B)] and defaultConfig becomes handle(B). If several report default the last one wins,
     * and an empty backend array gives an empty list and a null default.
     */
    private synchronized void initConfigs() {
        if(configurations == null) {
            GraphicsConfiguration defaultConfig = null;
            GraphicsConfigurationBackend[] backends = attachedBackend.getConfigurations();
            GraphicsConfiguration[] configs = new GraphicsConfiguration[backends.length];
            for(int i = 0, z = backends.length; i < z; ++i) {
                GraphicsConfigurationBackend b;
                configs[i] = new GraphicsConfigurationHandle(this, b = backends[i]);
                if(b.isDefaultConfig())
                    defaultConfig = configs[i];
            }
            configurations = configs;
            this.defaultConfig = defaultConfig;
        }        
    }
    
    public GraphicsConfiguration getDefaultConfiguration() {
        GraphicsConfiguration c;
        // When no default exists this test fails on every call, so each call enters initConfigs,
        // finds configurations already set and returns null.
        if((c = defaultConfig) != null)
            return c;
        initConfigs();
        return defaultConfig;
    }

    public GraphicsConfiguration getBestConfiguration(GraphicsConfigTemplate gt) {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    public boolean isFullScreenSupported() {
        return attachedBackend.isFullScreenSupported();
    }

    public void setFullScreenWindow(Window w) {
        VMLog.__assert(false, "not implemented yet");
    }

    public Window getFullScreenWindow() {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    public boolean isDisplayChangeSupported() {
        return attachedBackend.isDisplayChangeSupported();
    }

    public void setDisplayMode(DisplayMode dm) {
        VMLog.__assert(false, "not implemented yet");
    }

    public DisplayMode getDisplayMode() {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    public DisplayMode[] getDisplayModes() {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    public int getAvailableAcceleratedMemory() {
        return attachedBackend.getAvailableAcceleratedMemory();
    }
}
