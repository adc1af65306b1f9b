/*
 * Holds the container's network interface list. Container clears, fills and reorders it in place
 * through the live list that getNetworkInterfaces returns, since that getter hands out no copy.
 */
package valvirel.host.jvc;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

/**
 * The persistent data for a java container.
 */
class JavaContainerBean {

    private List<NetworkInterface> interfaces = new ArrayList<>();

    public JavaContainerBean() {
        setNetworkInterfaces(new ArrayList<NetworkInterface>());
    }

    public List<NetworkInterface> getNetworkInterfaces() {
        return interfaces;
    }

    public void setNetworkInterfaces(List<NetworkInterface> interfaces) {
        this.interfaces=interfaces;
    }
}
