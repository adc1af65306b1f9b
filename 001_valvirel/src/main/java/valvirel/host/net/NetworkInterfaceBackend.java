/*
 * Converts java.net.NetworkInterface objects to and from NetworkInterfaceStruct copies, and
 * answers per-interface queries by name. NetworkInterface offers no public constructor or setters,
 * so the nested PrivilegedAccessor reads and writes its internal fields directly. toStruct and
 * fromStruct each copy the given interface, plus a root (its parent if it has one, else itself)
 * and that root's direct children, one level deep. Children get empty child arrays, so deeper
 * nesting is not carried over. getAll, getByName and getByInetAddress run the JDK lookups and pass
 * the results through toStruct.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import valvirel.host.util.HostNetworkUtils;

@Inaccessible
public class NetworkInterfaceBackend
{
    /**
     * Copies the flat fields and the address and binding arrays, but not parent or children;
     * toStruct sets those. A null source array leaves the struct's array unset rather than empty.
     */
    private static NetworkInterfaceStruct fillStruct(final NetworkInterface ni)
    {
        final NetworkInterfaceStruct struct = new NetworkInterfaceStruct();
        struct.setName(ni.getName());
        struct.setDisplayName(ni.getDisplayName());
        struct.setIndex(ni.getIndex());
        struct.setVirtual(ni.isVirtual());

	InetAddress[] addresses = PrivilegedAccessor.getAddrs(ni);
        if (addresses != null)
        {
            struct.setAddrs(new InetAddressStruct[addresses.length]);

            for(int i=0; i < struct.getAddrs().length; i++)
            {
                // Each address is converted on its own by InetAddressBackend, and the array length
                // matches the source: two addresses give a two-slot array.
                struct.getAddrs()[i] = InetAddressBackend.toStruct(addresses[i]);
            }

        }

	InterfaceAddress[] bindings = PrivilegedAccessor.getBindings(ni);
        if (bindings != null)
        {
            struct.setBindings(new InterfaceAddressStruct[bindings.length]);
            for(int i=0; i < struct.getBindings().length; i++)
            {
                struct.getBindings()[i] = InterfaceAddressStruct.toStruct(bindings[i]);
            }
        }

        return struct;
    }

    /**
     * Reverse of fillStruct, applied to a fresh instance. The struct's address array must be set.
     * Bindings may be null, in which case the interface's bindings are left as created.
     */
    private static NetworkInterface fillInterface(NetworkInterfaceStruct struct)
    {
	NetworkInterface ni = PrivilegedAccessor.newNetworkInterface();
        PrivilegedAccessor.setName(ni, struct.getName());
        PrivilegedAccessor.setDisplayName(ni, struct.getDisplayName());
        PrivilegedAccessor.setIndex(ni, struct.getIndex());
        PrivilegedAccessor.setVirtual(ni, struct.isVirtual());

        InetAddress[] addresses = new InetAddress[struct.getAddrs().length];
        for(int i=0; i < addresses.length; i++)
        {
            addresses[i] = InetAddressBackend.fromStruct(struct.getAddrs()[i]);
        }
        PrivilegedAccessor.setAddrs(ni, addresses);

        InterfaceAddressStruct[] bindingStructs = struct.getBindings();
        if (bindingStructs != null)
        {
            InterfaceAddress[] bindingAddresses = new InterfaceAddress[bindingStructs.length];
            for(int i=0; i < bindingAddresses.length; i++)
            {
                bindingAddresses[i] = InterfaceAddressStruct.fromStruct( bindingStructs[i] );
            }
            PrivilegedAccessor.setBindings(ni, bindingAddresses);
        }

        return ni;
    }

    /**
     * Returns null for a null struct. For a child struct eth0:1 whose parent eth0 lists children
     * [eth0:1], the returned eth0:1 gets a rebuilt eth0 as parent. That parent's child array holds
     * a second, separately rebuilt eth0:1, not the returned object.
     */
    public static final NetworkInterface fromStruct(NetworkInterfaceStruct struct)
    {
        if (struct == null)
        {
            return null;
        }
        NetworkInterfaceStruct rootStruct = struct;

		NetworkInterface ni = fillInterface(struct);

	
		NetworkInterface rootNi;

		if(struct.getParent() != null)
		{
	    	rootStruct = struct.getParent();
	    	rootNi = fillInterface(rootStruct);
	    	PrivilegedAccessor.setParent(ni, rootNi);
		}
		else
		{
	    	rootNi = ni;
	    	PrivilegedAccessor.setParent(ni, null);
		}

		// Children are read from the root, not from the requested struct, so when struct is a
		// child its siblings are rebuilt too.
		NetworkInterfaceStruct[] childs = rootStruct.getChilds();
		if(childs != null)
		{

	    	// The array is installed first and then read back, so the loop fills the same array
	    	// the root holds.
	    	PrivilegedAccessor.setChilds(rootNi, new NetworkInterface[childs.length]);
	    	NetworkInterface[] childNis = PrivilegedAccessor.getChilds(rootNi);
	    	for (int i=0; i<childNis.length; i++)
	    	{
				childNis[i] = fillInterface(childs[i]);
				PrivilegedAccessor.setParent(childNis[i], rootNi);
				// Children get empty arrays rather than null, so grandchildren are never
				// represented.
				PrivilegedAccessor.setChilds(childNis[i], new NetworkInterface[0]);
	    	}
		}

		return ni;
	}
    /**
     * Mirror of fromStruct: null gives null. The root's live child array must be non-null, because
     * its length sizes the struct's child array.
     */
    public static final NetworkInterfaceStruct toStruct(NetworkInterface ni)
    {
		if (ni == null)
		{
	    	return null;
		}
			
		NetworkInterface rootNi = ni;

		NetworkInterfaceStruct struct = fillStruct(ni);
		NetworkInterfaceStruct rootStruct;

		if(ni.getParent() != null)
		{
	    	rootNi = ni.getParent();
	    	rootStruct = fillStruct(rootNi);
	    	struct.setParent(rootStruct);
		}
		else
		{
	    	rootStruct = struct;
	    	struct.setParent(null);
		}

		rootStruct.setChilds(new NetworkInterfaceStruct[PrivilegedAccessor.getChilds(rootNi).length]);
		NetworkInterfaceStruct[] childs = rootStruct.getChilds();

		for (int i=0; i < childs.length; i++)
		{
	    	// Each child struct is a fresh copy. When ni is itself a child, its entry here is a
	    	// different object from the returned struct.
	    	childs[i] = fillStruct(PrivilegedAccessor.getChilds(rootNi)[i]);
	    	childs[i].setParent(rootStruct);
	    	childs[i].setChilds(new NetworkInterfaceStruct[0]);
		}

		return struct;
	}
    
	/**
	 * Every entry is flattened after conversion: parent cleared, children emptied. The result is
	 * one unlinked struct per interface the host reports.
	 */
	public static NetworkInterfaceStruct[] getAll() throws SocketException
    {
        List allList = new ArrayList();
        for(NetworkInterface ni : HostNetworkUtils.getAllNetworkInterfaces())
        {
            NetworkInterfaceStruct nis = NetworkInterfaceBackend.toStruct( ni );

            // toStruct may have set these from the live hierarchy, so they are overwritten here.
            nis.setParent(null);
            nis.setChilds(new NetworkInterfaceStruct[0]);
            allList.add( nis );
        }

        NetworkInterfaceStruct[] all =
            (NetworkInterfaceStruct[]) allList.toArray(new NetworkInterfaceStruct[allList.size()]);

        return all;
    }

    public static NetworkInterfaceStruct getByName(String name) throws SocketException
    {
	// An unknown name makes getByName return null, which toStruct turns into a null result.
	NetworkInterface ni = NetworkInterface.getByName(name);

        return NetworkInterfaceBackend.toStruct(ni);
    }

    public static NetworkInterfaceStruct getByInetAddress(InetAddressStruct struct) 
        throws SocketException,UnknownHostException
    {
        InetAddress addr = InetAddressBackend.fromStruct(struct);
        // When no interface has this address the JDK returns null, and the result is then null
        // too.
        NetworkInterface ni = NetworkInterface.getByInetAddress(addr);

        return NetworkInterfaceBackend.toStruct(ni);
    }

    /**
     * Each query looks the interface up again by name. The name must match an existing interface,
     * or ni is null and the call on it throws NullPointerException.
     */
    public static boolean isUp(String name) throws SocketException
    {
        NetworkInterface ni = getNetworkInterface(name);

        return ni.isUp();
    }

    public static boolean isLoopback(String name) throws SocketException
    {
        NetworkInterface ni = getNetworkInterface(name);

        return ni.isLoopback();
    }

    public static boolean supportsMulticast(String name) throws SocketException
    {
        NetworkInterface ni = getNetworkInterface(name);

        return ni.supportsMulticast();
    }

    public static boolean isP2P(String name) throws SocketException
    {
        NetworkInterface ni = getNetworkInterface(name);

        return ni.isPointToPoint();
    }

    public static byte[] getMacAddr(String name) throws SocketException
    {
        NetworkInterface ni = getNetworkInterface(name);

        // The JDK returns null when the interface has no hardware address or it cannot be read.
        return ni.getHardwareAddress();
    }

    public static int getMTU(String name) throws SocketException
    {
        NetworkInterface ni = getNetworkInterface(name);

        return ni.getMTU();
    }

    // Implementation /////////////////////////////////////////////////////////

    private static NetworkInterface getNetworkInterface(String name) throws SocketException
    {
        return NetworkInterface.getByName(name);
    }

	/**
	 * Each method is a single field read or write on NetworkInterface, which keeps direct access
	 * to those members inside this nested class.
	 */
	@Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        private static InetAddress[] getAddrs(NetworkInterface ni) {
            return ni.addrs;
        }

        private static InterfaceAddress[] getBindings(NetworkInterface ni) {
            return ni.bindings;
        }

        private static NetworkInterface newNetworkInterface() {
            // Creates an interface with no fields filled in; fillInterface sets them through the
            // setters below.
            return new NetworkInterface();
        }

        private static void setName(NetworkInterface ni, String name) {
            ni.name = name;
        }

        private static void setDisplayName(NetworkInterface ni, String displayName) {
            ni.displayName = displayName;
        }

        private static void setIndex(NetworkInterface ni, int index) {
            ni.index = index;
        }

        private static void setVirtual(NetworkInterface ni, boolean virtual) {
            ni.virtual = virtual;
        }

        private static void setAddrs(NetworkInterface ni, InetAddress[] addrs) {
            ni.addrs = addrs;
        }

        private static void setBindings(NetworkInterface ni, InterfaceAddress[] bindings) {
            ni.bindings = bindings;
        }

        private static void setParent(NetworkInterface ni, NetworkInterface parent) {
            ni.parent = parent;
        }

        private static void setChilds(NetworkInterface ni, NetworkInterface[] childs) {
            ni.childs = childs;
        }

        private static NetworkInterface[] getChilds(NetworkInterface ni) {
            return ni.childs;
        }

    }

}
