package valvirel.host.util;

import sylara.unsafe.Inaccessible;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Network helpers of the host.
 */
@Inaccessible
public final class HostNetworkUtils {

    private HostNetworkUtils() {
    }

    /**
     * Gets the host's network interfaces as one flat list: each interface is followed by its
     * sub-interfaces. The list is empty, not null, when the host reports none.
     */
    public static List<NetworkInterface> getAllNetworkInterfaces() throws SocketException {
        List<NetworkInterface> all = new ArrayList<NetworkInterface>();
        addAll(all, NetworkInterface.getNetworkInterfaces());
        return all;
    }

    private static void addAll(List<NetworkInterface> all, Enumeration<NetworkInterface> interfaces) {
        while (interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface ni = interfaces.nextElement();
            all.add(ni);
            addAll(all, ni.getSubInterfaces());
        }
    }
}
