package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClass;

/**
 * Plain data holder for a network interface crossing between host and caller. Only one level of
 * hierarchy is carried: the parent and its children.
 */
@Inaccessible
@KeepClass
public final class NetworkInterfaceStruct {

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public InetAddressStruct[] getAddrs() {
        return addrs;
    }

    public void setAddrs(InetAddressStruct[] addrs) {
        this.addrs = addrs;
    }

    public InterfaceAddressStruct[] getBindings() {
        return bindings;
    }

    public void setBindings(InterfaceAddressStruct[] bindings) {
        this.bindings = bindings;
    }

    public NetworkInterfaceStruct getParent() {
        return parent;
    }

    public void setParent(NetworkInterfaceStruct parent) {
        this.parent = parent;
    }

    public NetworkInterfaceStruct[] getChilds() {
        return childs;
    }

    public void setChilds(NetworkInterfaceStruct[] childs) {
        this.childs = childs;
    }

    private String name;
    private String displayName;
    private int index;
    private boolean virtual;
    private InetAddressStruct[] addrs;
    private InterfaceAddressStruct[] bindings;
    private NetworkInterfaceStruct parent;
    private NetworkInterfaceStruct[] childs;
}
