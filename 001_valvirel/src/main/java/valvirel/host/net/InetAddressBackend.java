/*
 * Converts between java.net addresses and InetAddressStruct records, and answers name and
 * reachability queries in struct form. toStruct and fromStruct are inverse mappings that carry the
 * hostname, raw bytes, family and IPv6 scope id; most public methods wrap a java.net call between
 * them. The nested accessor reaches internal InetAddress members, so hostnames are copied without
 * lookups and addresses are rebuilt with the given hostname. On first use, getAllByName0 picks
 * whichever of two internal method signatures the running library supports and keeps that choice
 * in a static field.
 */
package valvirel.host.net;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet4AddressImpl;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetAddressImplFactory;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import valvirel.core.utils.MethodAccess;
import valvirel.host.jvc.Container;

/**
 * This class provides methods to map between InetAddress instances and their struct counterparts.
 */
@Inaccessible
public final class InetAddressBackend {

    /**
     * Null maps to null. The class check is exact, so only Inet4Address and Inet6Address
     * themselves get a family. Any other class reaches the assertion and is marked UNKNOWN, which
     * fromStruct later turns into null.
     */
    public static InetAddressStruct toStruct(InetAddress address) {
        if (address == null) {
            return null;
        }
        InetAddressStruct struct = new InetAddressStruct();
        // Reads the stored hostname without the reverse lookup that InetAddress.getHostName can
        // trigger, so it may be null for an address built from bytes alone.
        struct.setHostname(PrivilegedAccessor.getHostNameNoLookup(address));
        struct.setLongAddress(address.getAddress());
        Class addrClass = address.getClass();
        if (addrClass == Inet4Address.class) {
            struct.setType(InetAddressStruct.INET4);
        } else if (addrClass == Inet6Address.class) {
            struct.setType(InetAddressStruct.INET6);
            boolean scopeIdSet = PrivilegedAccessor.isScopeIdSet(address);
            struct.setScopeIdSet(scopeIdSet);
            // The scope id is copied even when it is unset; scopeIdSet tells fromStruct whether to
            // use it.
            int scopeId = ((Inet6Address)address).getScopeId();
            struct.setScopeId(scopeId);
        } else {
            VMLog.__assert(false, "not sure what type this is");
            struct.setType(InetAddressStruct.UNKNOWN);
        }
        return struct;
    }

    /**
     * Rebuilds the address through internal constructors so the struct's hostname is kept as
     * given, with no lookup. A null struct or an UNKNOWN type gives null.
     */
    public static InetAddress fromStruct(InetAddressStruct addressStruct) {
        if (addressStruct == null) {
            return null;
        } else if (addressStruct.getType() == InetAddressStruct.INET4) {
            return PrivilegedAccessor.newInet4Address(addressStruct.getHostname(), addressStruct.getLongAddress());
        } else if (addressStruct.getType() == InetAddressStruct.INET6) {
            return PrivilegedAccessor.newInet6Address(addressStruct);
        } else {
            VMLog.__assert(false, "not sure what type this is");
            return null;
        }
    }

    /**
     * A null interface struct passes no interface to isReachable; a non-null one is looked up by
     * name. The address is rebuilt from the hostname and bytes only, so the struct's type and
     * scope id play no part.
     */
    public static boolean isReachable(InetAddressStruct addressStruct, NetworkInterfaceStruct networkInterfaceStruct, int ttl, int timeout) throws UnknownHostException, IOException {
        NetworkInterface networkInterface = networkInterfaceStruct == null ? null : NetworkInterface.getByName(networkInterfaceStruct.getName());
        boolean retVal = InetAddress.getByAddress(addressStruct.getHostname(), addressStruct.getLongAddress()).
                isReachable(networkInterface, ttl, timeout);
        return retVal;
    }

    public static String getCanonicalHostName(InetAddressStruct addressStruct) throws UnknownHostException {
        return InetAddress.getByAddress(addressStruct.getHostname(), addressStruct.getLongAddress()).getCanonicalHostName();
    }

    public static boolean isIPv6Supported() {
        return PrivilegedAccessor.isIPv6Supported();
    }

    /**
     * Each resolved address is converted in resolver order; an unknown host propagates as
     * UnknownHostException.
     */
    public static InetAddressStruct[] getAllByName(String host) throws UnknownHostException {
        InetAddress[] result = new InetAddress[1];
        InetAddress[] addresses = InetAddress.getAllByName(host);
        InetAddressStruct[] addressStructs = new InetAddressStruct[addresses.length];
        for (int i = 0; i < addressStructs.length; i++) {
            addressStructs[i] = toStruct(addresses[i]);
        }
        return addressStructs;
    }

    /**
     * Converts results the same way as getAllByName, but resolves through the internal
     * getAllByName0 chosen below, after turning the struct into an InetAddress (a null struct
     * stays null).
     */
    public static InetAddressStruct[] getAllByName0(String host, InetAddressStruct inetAddressStruct, boolean check) throws UnknownHostException {
        InetAddress inetAddress = fromStruct(inetAddressStruct);
        InetAddress[] addresses = getAllByName0(host, inetAddress, check);
        InetAddressStruct[] addressStructs = new InetAddressStruct[addresses.length];
        for (int i = 0; i < addressStructs.length; i++) {
            addressStructs[i] = toStruct(addresses[i]);
        }
        return addressStructs;
    }

    public static InetAddressStruct getLocalHost(InetAddress inetAddress) {
        return toStruct(inetAddress);
    }

    public static InetAddressStruct getLocalHost() throws UnknownHostException {
        InetAddressStruct retVal = null;
        InetAddress inetAddress = InetAddress.getLocalHost();
        retVal = toStruct(inetAddress);
        return retVal;
    }

    /**
     * The IPv6 wildcard comes from the no-argument Inet6Address; the IPv4 one comes from
     * Inet4AddressImpl.
     */
    public static InetAddressStruct anyLocalAddress(boolean isIPv6) {
        InetAddress inetAddress = null;
        if (isIPv6) {
            inetAddress = PrivilegedAccessor.newInet6Address();
            // hardwire the hostname of the IPv6 wildcard address
            PrivilegedAccessor.setHolderHostName(inetAddress, "::");
        } else {
            inetAddress = PrivilegedAccessor.inet4AddressImplAnyLocalAddress();
        }
        return toStruct(inetAddress);
    }

    public static String getHostName(InetAddressStruct address, boolean check) {
        return PrivilegedAccessor.getHostName(fromStruct(address), check);
    }

    // Returns the first IPv4 address of the container's network interfaces, or null if there is none
    static InetAddress getValidLocalHost() {
        InetAddress inetAddress = null;
        Container container = Container.instance();
        String[] names = container.getNetworkInterfaceNames();
        boolean validInetAddressFound = false;
        // Interface names come from the container, so only those interfaces are searched, in the
        // order given.
        for (String name : names) {
            try {
                NetworkInterface networkInterface = NetworkInterface.getByName(name);
                Enumeration<InetAddress> inetAddressEnums = networkInterface.getInetAddresses();
                while (inetAddressEnums.hasMoreElements()) {
                    inetAddress = inetAddressEnums.nextElement();
                    validInetAddressFound = inetAddress.getHostAddress().contains(".");
                    if (validInetAddressFound) {
                        break;
                    }
                }
                if (validInetAddressFound) {
                    break;
                }
            } catch (SocketException ignored) { }
        }
        // Without this reset, the variable would still hold the last address inspected, which may
        // be an IPv6 one.
        if (!validInetAddressFound) {
            inetAddress = null;
        }
        return inetAddress;
    }

    public static InetAddressStruct getLoopbackAddress() {
        return InetAddressBackend.toStruct(InetAddress.getLoopbackAddress());
    }

    // The signature of InetAddress.getAllByName0 differs between JDK versions
    private static final MethodAccess<InetAddress[]> INETADDRESS_GET_ALL_BY_NAME0_JAVA8_MINUS_AND_OPENJDK =
            new MethodAccess<InetAddress[]>("java/net/InetAddress.getAllByName0(Ljava/lang/String;Ljava/net/InetAddress;Z)[Ljava/net/InetAddress;");
    private static final MethodAccess<InetAddress[]> INETADDRESS_GET_ALL_BY_NAME0_HOTSPOT_JAVA9PLUS =
            new MethodAccess<InetAddress[]>("java/net/InetAddress.getAllByName0(Ljava/lang/String;Ljava/net/InetAddress;ZZ)[Ljava/net/InetAddress;");
    /**
     * Set on first use by initGetAllByName0 to one of the two descriptors above, then reused for
     * later calls.
     */
    private static MethodAccess<InetAddress[]> InetAddressGetAllByName0;
    /**
     * Prefers the three-argument form when MethodAccess reports it supported, and otherwise
     * assumes the four-argument one.
     */
    private static void initGetAllByName0() {
        if (InetAddressGetAllByName0 == null) {
            if (INETADDRESS_GET_ALL_BY_NAME0_JAVA8_MINUS_AND_OPENJDK.isSupported()) {
                InetAddressGetAllByName0 = INETADDRESS_GET_ALL_BY_NAME0_JAVA8_MINUS_AND_OPENJDK;
            } else {
                InetAddressGetAllByName0 = INETADDRESS_GET_ALL_BY_NAME0_HOTSPOT_JAVA9PLUS;
            }
        }
    }
    private static InetAddress[] getAllByName0(String host, InetAddress inetAddress, boolean check) throws UnknownHostException {
        initGetAllByName0();
        InetAddress[] addrRetVal = null;
        // The identity comparison tells which descriptor was chosen; the four-argument form gets a
        // trailing true.
        if (InetAddressGetAllByName0 == INETADDRESS_GET_ALL_BY_NAME0_JAVA8_MINUS_AND_OPENJDK) {
            addrRetVal = InetAddressGetAllByName0.invoke(null, host, inetAddress, check);
        } else {
            addrRetVal = InetAddressGetAllByName0.invoke(null, host, inetAddress, check, true);
        }
        return addrRetVal;
    }

    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static String getHostNameNoLookup(InetAddress address) {
            return address.holder().getHostName();
        }

        private static InetAddress newInet4Address(String hostname, byte[] longAddress) {
            return new Inet4Address(hostname, longAddress);
        }

        private static boolean isScopeIdSet(InetAddress address) {
            if (address instanceof Inet6Address) {
                // Reads the holder's flag directly, because Inet6Address has no public accessor
                // for whether a scope id was set.
                return ((Inet6Address) address).holder6.scope_id_set;
            }
            return false;
        }

        private static InetAddress newInet6Address(InetAddressStruct addressStruct) {
            // Uses the scoped constructor only when a scope id was recorded, so an unscoped
            // address stays unscoped.
            if (addressStruct.isScopeIdSet()) {
                return new Inet6Address(addressStruct.getHostname(), addressStruct.getLongAddress(), addressStruct.getScopeId());
            } else {
                return new Inet6Address(addressStruct.getHostname(), addressStruct.getLongAddress());
            }
        }

        private static InetAddress newInet6Address() {
            return new Inet6Address();
        }

        private static void setHolderHostName(InetAddress inetAddress, String hostName) {
            inetAddress.holder.hostName = hostName;
        }

        private static InetAddress inet4AddressImplAnyLocalAddress() {
            return new Inet4AddressImpl().anyLocalAddress();
        }

        private static String getHostName(InetAddress inetAddress, boolean check) {
            return inetAddress.getHostName(check);
        }

        private static boolean isIPv6Supported() {
            return InetAddressImplFactory.isIPv6Supported();
        }

    }

    public static final int CACHE_SIZE = 8;
    public static final int CACHE_INDEX_SHIFT = 13;
    /**
     * 1 << 13 is 8192, held as a char.
     */
    public static final char CACHE_INDEX_ATOM = 1 << CACHE_INDEX_SHIFT;
}
