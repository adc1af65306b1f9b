package renlera.utils;

import renlera.api.ArmrString;

public final class NetworkValidationUtils {

    /** The IPv4 address that stands for every address. */
    public static final ArmrString IPV4_WILDCARD = new ArmrString("0.0.0.0");

    private NetworkValidationUtils() {
        //hide constructor
    }

    /**
     * True for dotted IPv4 addresses with four parts of 0 to 255, and for IPv6 addresses (which
     * hold a colon and only hex digits, colons and dots).
     */
    public static boolean isValidIpAddress(String address) {
        if (address.indexOf(':') >= 0) {
            return address.matches("[0-9a-fA-F:.]+");
        }
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidPort(int port) {
        return port >= 0 && port <= 65535;
    }
}
