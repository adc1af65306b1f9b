/*
 * Validates a host and port for one destination and builds its http or https base URL once. The
 * constructor checks in turn that the host is present, the host carries no scheme, the port is
 * present, and the port is numeric in 1..65535. Each failure raises a ControllerException labelled
 * with the destination; on success all fields are final.
 */
package obnonex.connectivity;

import obnonex.controller.ControllerException;

public class VerifiedUrl {
    private final String url;
    private final HttpDestination httpDestination;
    private final boolean isSecure;
    private final String host;
    private final int portNumber;

    public VerifiedUrl(HttpDestination httpDestination, boolean secure, String host, String port) throws ControllerException {
        if ((host == null) || (host.length() == 0)) {
            throw new ControllerException(httpDestination.getLabel() + " is not configured correctly. Host is not specified.");
        }

        String lowerCase = host.toLowerCase();
        if (lowerCase.startsWith("http:") || lowerCase.startsWith("https:") || lowerCase.contains("://")) {
            throw new ControllerException(httpDestination.getLabel() + " host parameter should not specify the protocol.");
        }
        if ((port == null) || (port.length() == 0)) {
            throw new ControllerException(httpDestination.getLabel() + " is not configured correctly. Port is not specified.");
        }
        if (!isPortValid(port)) {
            throw new ControllerException(httpDestination.getLabel() + " is not configured correctly. Invalid port is specified.");
        }

        // Cannot throw, because isPortValid already parsed the same string.
        this.portNumber = Integer.parseInt(port);
        this.host = host;
        this.isSecure = secure;
        this.url = (isSecure ? "https://" : "http://") + host + ":" + port;
        this.httpDestination = httpDestination;
    }

    public String getUrl() {
        return this.url;
    }

    HttpDestination getHttpDestination() {
        return this.httpDestination;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public String getHost() {
        return this.host;
    }

    public int getPortNumber() {
        return this.portNumber;
    }

    /**
     * Example: "443" gives true; "0", "70000" and "abc" give false, the last through the caught
     * NumberFormatException.
     */
    private static boolean isPortValid(String port) throws ControllerException {
        try {
            int portInt = Integer.parseInt(port);
            return (portInt >= 1) && (portInt <= 65535);
        } catch (NumberFormatException e) {
            // Not a number
        }
        return false;
    }
}
