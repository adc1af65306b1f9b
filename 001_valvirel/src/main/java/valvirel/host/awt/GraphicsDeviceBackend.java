/*
 * Wraps a host GraphicsDevice, delegating its queries, and turns the device's configurations into
 * GraphicsConfigurationBackend wrappers marked with which one is the default.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;

@Inaccessible
public final class GraphicsDeviceBackend {

    GraphicsDevice hostDevice;
    /**
     * Starts false; set by GraphicsEnvironmentBackend.getScreenDevices for the device that is the
     * environment's default screen.
     */
    private boolean defaultDevice;

    GraphicsDeviceBackend(GraphicsDevice grrGe) {

        hostDevice = grrGe;
    }

    public int getType() {
        return hostDevice.getType();
    }

    public String getIDstring() {
        return hostDevice.getIDstring();

    }

    /**
     * Each call builds new wrappers, one per host configuration in the same order; newi advances
     * with i, so every slot is filled. The default is matched by reference, so with three
     * configurations where the second is the default, only grConfs[1] has its flag set.
     */
    public GraphicsConfigurationBackend[] getConfigurations() {
        GraphicsConfiguration[] array = hostDevice.getConfigurations();
        GraphicsConfigurationBackend[] grConfs =
                new GraphicsConfigurationBackend[array.length];

        GraphicsConfiguration defaultGraphicsConfiguration = hostDevice.getDefaultConfiguration();
        int newi = 0;
        for (int i = 0, howMuch = array.length; i < howMuch; i++) {
            GraphicsConfiguration hostConf = array[i];

            grConfs[newi] = new GraphicsConfigurationBackend(hostConf);

            if (hostConf == defaultGraphicsConfiguration) {
                grConfs[newi].setDefaultConfig(true);
            }
            newi++;
        }

        return grConfs;
    }

    public boolean isFullScreenSupported() {
        return hostDevice.isFullScreenSupported();

    }

    public boolean isDisplayChangeSupported() {
        return hostDevice.isDisplayChangeSupported();
    }

    public int getAvailableAcceleratedMemory() {
        return hostDevice.getAvailableAcceleratedMemory();
    }

    public boolean isDefaultDevice() {
        return defaultDevice;
    }

    public void setDefaultDevice(boolean defaultDevice) {
        this.defaultDevice = defaultDevice;
    }
}
