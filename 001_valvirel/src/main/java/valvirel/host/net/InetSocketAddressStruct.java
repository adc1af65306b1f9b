package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClass;

/**
 * Plain data holder for a socket address crossing between host and caller. host is the stored
 * hostname, possibly null; address is null for an unresolved or wildcard address.
 */
@Inaccessible
@KeepClass
public final class InetSocketAddressStruct {

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public InetAddressStruct getAddress() {
        return address;
    }

    public void setAddress(InetAddressStruct address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    private String host;
    private InetAddressStruct address;
    private int port;
}
