/*
 * Plain mutable record of one address as the net backends exchange it: a family code, hostname,
 * raw address bytes, an optional IPv6 scope id, and two untyped slots for related host and guest
 * objects.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;

@Inaccessible
public class InetAddressStruct {

    /**
     * Family codes for type. InetAddressBackend.fromStruct converts only INET4 and INET6 and
     * returns null for any other value.
     */
    public static final int UNKNOWN = 0;
    public static final int INET4 = 1;
    public static final int INET6 = 2;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public byte[] getLongAddress() {
        return longAddress;
    }

    public void setLongAddress(byte[] longAddress) {
        this.longAddress = longAddress;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    // Guest InetAddress
    public Object getGuest() {
        return guest;
    }

    public void setGuest(Object guest) {
        this.guest = guest;
    }

    // Host InetAddress
    public Object getHost() {
        return host;
    }

    public void setHost(Object host) {
        this.host = host;
    }

    public int getScopeId() {
        return scopeId;
    }

    public void setScopeId(int scopeId) {
        this.scopeId = scopeId;
    }

    public boolean isScopeIdSet() {
        return scopeIdSet;
    }

    public void setScopeIdSet(boolean scopeIdSet) {
        this.scopeIdSet = scopeIdSet;
    }

    private int type;
    /**
     * Defaults to false, so scopeId (default 0) is ignored until setScopeIdSet(true) is called.
     */
    private boolean scopeIdSet = false;
    private int scopeId;
    private String hostname;
    /**
     * Holds the array handed in, not a copy: 4 bytes for IPv4 and 16 for IPv6, as
     * InetAddress.getAddress produces them.
     */
    private byte[] longAddress;
    private Object host;
    private Object guest;
}
