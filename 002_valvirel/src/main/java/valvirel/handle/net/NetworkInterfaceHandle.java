/*
 * Converts java.net.NetworkInterface objects to and from NetworkInterfaceStruct values and answers
 * the hooked NetworkInterface methods through NetworkInterfaceBackend. Lookups such as getAll,
 * getByName and getByInetAddress take structs from the backend and rebuild NetworkInterface
 * objects with fromStruct, while the per-interface queries pass only the interface name to the
 * backend. fillStruct and fillInterface copy the fields of one interface. toStruct and fromStruct
 * add one level of family around it: the parent, plus the children of the parent, or of the
 * interface itself when it has no parent. Some fields are reached through FieldAccess,
 * ObjectAccess and MethodAccess objects built from descriptor strings, and the rest through the
 * nested PrivilegedAccessor.
 */
package valvirel.handle.net;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.InterfaceAddressStruct;
import valvirel.host.net.NetworkInterfaceBackend;
import valvirel.host.net.NetworkInterfaceStruct;

@Inaccessible
public final class NetworkInterfaceHandle {
	
	/**
	 * Copies the name, display name, index, virtual flag, addresses and bindings of a single
	 * interface and leaves parent and children for toStruct to set. When addrs is null, the
	 * struct's address array is not set at all.
	 */
	private static NetworkInterfaceStruct fillStruct(NetworkInterface netint) {
		final NetworkInterfaceStruct struct = new NetworkInterfaceStruct();
		
		struct.setName(netint.getName());
		struct.setDisplayName(netint.getDisplayName());
		struct.setIndex(PrivilegedAccessor.getIndex(netint));
		struct.setVirtual(isVirtual(netint));
		
		final InetAddress[] addrs = PrivilegedAccessor.getAddrs(netint);
		if(addrs != null) {
			struct.setAddrs(new InetAddressStruct[addrs.length]);
			for(int i = 0; i < struct.getAddrs().length; i++)
				struct.getAddrs()[i] = InetAddressHandle.toStruct(addrs[i]);
		}
		
		// InterfaceAddress is handled only through interfaceAddressClass and the two MethodAccess
		// objects, so bindings are copied only when isSupported() reports true and otherwise stay
		// unset.
		if(interfaceAddressClass.isSupported()) {
			final Object[] bindings = getBindings(netint);
			if(bindings != null) {
				struct.setBindings(new InterfaceAddressStruct[bindings.length]);
				for(int i = 0; i < struct.getBindings().length; i++)
					struct.getBindings()[i] = (InterfaceAddressStruct) interfaceAddressHandleToStruct.invoke(null, new Object[] { bindings[i] });
			}
		}
		
		return struct;
	}
	
	/**
	 * Works as the reverse of fillStruct for one interface: it builds an empty NetworkInterface
	 * through PrivilegedAccessor, writes each copied field into it and again leaves parent and
	 * children to the caller. A null address or binding array in the struct leaves that field as
	 * the new object had it.
	 */
	private static NetworkInterface fillInterface(NetworkInterfaceStruct netintstruct) {
		final NetworkInterface intf = PrivilegedAccessor.newNetworkInterface();
		
		PrivilegedAccessor.setName(intf, netintstruct.getName());
		PrivilegedAccessor.setDisplayName(intf, netintstruct.getDisplayName());
		PrivilegedAccessor.setIndex(intf, netintstruct.getIndex());
		setVirtual(intf, netintstruct.isVirtual());
		
		final InetAddressStruct[] addrs = netintstruct.getAddrs();
		if(addrs != null) {
			final InetAddress[] addrso = new InetAddress[addrs.length];
			for(int i = 0; i < addrso.length; i++)
				addrso[i] = InetAddressHandle.fromStruct(addrs[i]);
			PrivilegedAccessor.setAddrs(intf, addrso);
		}
		
		if(interfaceAddressClass.isSupported()) {
			final InterfaceAddressStruct[] bindings = netintstruct.getBindings();
			if(bindings != null) {
				final Object[] bindingsO = interfaceAddressClass.allocateArray(bindings.length);
				for(int i = 0; i < bindingsO.length; i++)
					bindingsO[i] = interfaceAddressHandleFromStruct.invoke(null, new Object[] { bindings[i] });
				setBindings(intf, bindingsO);
			}
		}
		
		return intf;
	}
	
	/**
	 * Rebuilds an interface with one level of family. Example: a struct for eth0:1 whose parent
	 * eth0 lists the children eth0:1 and eth0:2 yields a new eth0:1 whose parent is a new eth0.
	 * That eth0's childs array holds two more new objects, each pointing back to eth0 and each
	 * with an empty childs array. The returned object is a separate instance from the eth0:1 entry
	 * in its parent's array, and its own childs field is not written. With no parent, the
	 * interface's own children are attached to it instead.
	 */
	public static final NetworkInterface fromStruct(NetworkInterfaceStruct struct) {
		if(struct == null)
			return null;
		
		NetworkInterfaceStruct netintstruct = struct, netintstruct2 = struct;
		
		/* fill interface struct */
		final NetworkInterface intf = fillInterface(netintstruct);
		NetworkInterface intf2 = intf;
		
		/* fill parent struct */
		if(struct.getParent() != null) {
			netintstruct = struct.getParent();
			intf2 = fillInterface(netintstruct);
			setParent(intf, intf2);
		}
		else
			setParent(intf, null);
		
		/* fill parent childs */
		final List list = new ArrayList();
		// netintstruct now points at the parent struct if there is one and otherwise at struct
		// itself, so these children belong to whichever interface intf2 holds. childs.length is
		// read without a null check, so this path relies on the struct carrying a childs array.
		final NetworkInterfaceStruct[] childs = netintstruct.getChilds();
		for(int i = 0; i < childs.length; i++) {
			netintstruct2 = childs[i];
			list.add(netintstruct2);
		}
		// An array of the right length is stored first and then read back through getChilds, so
		// the loop fills the array the field actually holds. If getChilds yields null, the
		// children are skipped.
		setChilds(intf2, new NetworkInterface[list.size()]);
		final NetworkInterface[] childsO = getChilds(intf2);
		if(childsO != null)
			for(int i = 0; i < childsO.length; i++) {
				childsO[i] = fillInterface((NetworkInterfaceStruct) list.get(i));
				setParent(childsO[i], intf2);
				// Each child gets an empty childs array instead of its own children, which stops
				// the rebuild at one level.
				setChilds(childsO[i], new NetworkInterface[0]);
			}
		
		return intf;
	}
	
	/**
	 * Mirrors fromStruct. The struct gets its own fields, a parent struct when getParent finds
	 * one, and entries for the children of that parent, or of netint itself when there is no
	 * parent. Each child struct points back to struct2 and gets an empty childs array. When the
	 * childs field reads as null, struct2's childs stay unset.
	 */
	public final static NetworkInterfaceStruct toStruct(NetworkInterface netint) {
		if(netint == null)
			return null;
		
		NetworkInterface netint2 = netint, netint3 = netint;
		
		/* fill interface struct */
		final NetworkInterfaceStruct struct = fillStruct(netint);
		NetworkInterfaceStruct struct2 = struct;
		
		/* fill parent struct */
		if(getParent(netint) != null) {
			netint2 = getParent(netint);
			struct2 = fillStruct(netint2);
			struct.setParent(struct2);
		}
		else
			struct.setParent(null);
		
		/* fill parent childs */
		final NetworkInterface[] childs = getChilds(netint2);
		if(childs != null) {
			struct2.setChilds(new NetworkInterfaceStruct[childs.length]);
			final NetworkInterfaceStruct[] childst = struct2.getChilds();
			for(int i = 0; i < childs.length; i++) {
				netint3 = childs[i];
				childst[i] = fillStruct(netint3);
				childst[i].setParent(struct2);
				childst[i].setChilds(new NetworkInterfaceStruct[0]);
			}
		}
		
		return struct;
	}
	
	
	/* MethodHooks */
	
	@MethodHookFor(method="java/net/NetworkInterface.init()V",
			jre={ JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os={ OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS },
			override=false)
	public static void init(Tag tag, Class clazz) {
		
	}
	
	/**
	 * Converts every struct the backend returns. A null entry becomes a null NetworkInterface,
	 * because fromStruct returns null for null input.
	 */
	@MethodHookFor(method="java/net/NetworkInterface.getAll()[Ljava/net/NetworkInterface;",
			jre={ JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os={ OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS },
			override=false)
	public static NetworkInterface[] getAll(Tag tag, Class clazz) throws SocketException {
		final NetworkInterfaceStruct[] structs = NetworkInterfaceBackend.getAll();
		final NetworkInterface[] intfs = new NetworkInterface[structs.length];
		for(int i = 0; i < intfs.length; i++)
			intfs[i] = fromStruct(structs[i]);
		return intfs;
	}
	
	@MethodHookFor(method="java/net/NetworkInterface.getByName(Ljava/lang/String;)Ljava/net/NetworkInterface;",
			jre={ JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os={ OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS },
			override=false)
	public static NetworkInterface getByName(Tag tag, Class clazz, String name) throws SocketException {
		return fromStruct(NetworkInterfaceBackend.getByName(name));
	}
	
	@MethodHookFor(method="java/net/NetworkInterface.getByInetAddress(Ljava/net/InetAddress;)Ljava/net/NetworkInterface;",
			jre={ JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os={ OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS },
			override=false)
	public static NetworkInterface getByInetAddress(Tag tag, Class clazz, InetAddress addr) throws SocketException, UnknownHostException {
		// The address is turned into a struct before the lookup, and a null result from the
		// backend comes back as null.
		return fromStruct(NetworkInterfaceBackend.getByInetAddress(InetAddressHandle.toStruct(addr)));
	}
	
	@MethodHookFor(method="java/net/NetworkInterface.isUp()Z",
			jre={ JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os={ OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS },
			override=false)
	public static boolean isUp(Tag tag, NetworkInterface intf) throws SocketException {
		// This hook and the instance hooks after it send only intf.getName() to the backend, so
		// the answer depends on the name alone and not on other fields stored in intf.
		return NetworkInterfaceBackend.isUp(intf.getName());
	}
	
	@MethodHookFor(method="java/net/NetworkInterface.isLoopback()Z",
			jre={ JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os={ OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS },
			override=false)
	public static boolean isLoopback(Tag tag, NetworkInterface intf) throws SocketException {
		return NetworkInterfaceBackend.isLoopback(intf.getName());
	}
	
	@MethodHookFor(method="java/net/NetworkInterface.supportsMulticast()Z",
			jre={ JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os={ OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS },
			override=false)
	public static boolean supportsMulticast(Tag tag, NetworkInterface intf) throws SocketException {
		return NetworkInterfaceBackend.supportsMulticast(intf.getName());
	}
	
	@MethodHookFor(method="java/net/NetworkInterface.isPointToPoint()Z",
			jre={ JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os={ OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS },
			override=false)
	public static boolean isPointToPoint(Tag tag, NetworkInterface intf) throws SocketException {
		return NetworkInterfaceBackend.isP2P(intf.getName());
	}
	
	@MethodHookFor(method="java/net/NetworkInterface.getHardwareAddress()[B",
			jre={ JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os={ OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS },
			override=false)
	public static byte[] getHardwareAddress(Tag tag, NetworkInterface intf) throws SocketException {
		return NetworkInterfaceBackend.getMacAddr(intf.getName());
	}
	
	@MethodHookFor(method="java/net/NetworkInterface.getMTU()I",
			jre={ JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os={ OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS },
			override=false)
	public static int getMTU(Tag tag, NetworkInterface intf) throws SocketException {
		return NetworkInterfaceBackend.getMTU(intf.getName());
	}
	
	@MethodHookFor(method="java/net/NetworkInterface.getByIndex(I)Ljava/net/NetworkInterface;",
			jre={ JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os={ OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS },
			override=false)
	public static NetworkInterface getByIndex(Tag tag, Class clazz, int index) throws SocketException {
		// getByIndex is not passed to the backend; it calls VMLog.__assert with a false condition
		// and returns null.
		VMLog.__assert(false, "not expecting this to be called");
		return null;
	}
	
	
	/* Accessors */
	private static FieldAccess<Boolean> netIntfVirtualField = new FieldAccess<Boolean>("java/net/NetworkInterface.virtual");
	/**
	 * Parent, children, virtual flag and bindings are reached through FieldAccess objects named by
	 * descriptor strings. Name, display name, index and addresses go through PrivilegedAccessor
	 * instead.
	 */
	private static FieldAccess netIntfBindingsField = new FieldAccess("java/net/NetworkInterface.bindings");
	private static FieldAccess netIntfParentField = new FieldAccess("java/net/NetworkInterface.parent");
	private static FieldAccess<NetworkInterface[]> netIntfChildsField = new FieldAccess<NetworkInterface[]>("java/net/NetworkInterface.childs");
	
	/**
	 * Lets fillStruct and fillInterface call isSupported() and allocate binding arrays without
	 * naming InterfaceAddress as a type in this class.
	 */
	private static ObjectAccess interfaceAddressClass = new ObjectAccess("java/net/InterfaceAddress");
	
	/**
	 * Both conversions of a binding go to InterfaceAddressHandle by descriptor, each invoked with
	 * a null first argument and a one-element argument array.
	 */
	private static MethodAccess interfaceAddressHandleToStruct = new MethodAccess("valvirel/handle/net/InterfaceAddressHandle.toStruct(Ljava/net/InterfaceAddress;)Lvalvirel/host/net/InterfaceAddressStruct;");
	private static MethodAccess interfaceAddressHandleFromStruct = new MethodAccess("valvirel/handle/net/InterfaceAddressHandle.fromStruct(Lvalvirel/host/net/InterfaceAddressStruct;)Ljava/net/InterfaceAddress;");
	
	private static void setVirtual(NetworkInterface intf, boolean isVirtual) {
		netIntfVirtualField.setBooleanOrReturn(intf, isVirtual);
	}
	
	private static boolean isVirtual(NetworkInterface intf) {
		return netIntfVirtualField.getBooleanOrFalse(intf);
	}
	
	/** Methods referencing this have required null checks! */
	private static void setBindings(NetworkInterface intf, Object[] bindings) {
		netIntfBindingsField.setObjectOrReturn(intf, bindings);
	}
	
	/** Methods referencing this have required null checks! */
	private static Object[] getBindings(NetworkInterface intf) {
		return (Object[]) netIntfBindingsField.getObjectOrNull(intf);
	}
	
	private static void setParent(NetworkInterface intf, NetworkInterface parent) {
		netIntfParentField.setObjectOrReturn(intf, parent);
	}
	
	/**
	 * fromStruct and toStruct take their no-parent branch when this returns null.
	 */
	private static NetworkInterface getParent(NetworkInterface intf) {
		return (NetworkInterface) netIntfParentField.getObjectOrNull(intf);
	}
	
	private static void setChilds(NetworkInterface intf, NetworkInterface[] childs) {
		netIntfChildsField.setObjectOrReturn(intf, childs);
	}
	
	private static NetworkInterface[] getChilds(NetworkInterface intf) {
		return (NetworkInterface[]) netIntfChildsField.getObjectOrNull(intf);
	}
	
	/* Direct Accessors */
	@Inaccessible
	final private static class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		
		/**
		 * Returns the addrs field itself rather than going through a public getter, so fillStruct
		 * converts exactly the elements stored in the object.
		 */
		private static InetAddress[] getAddrs(NetworkInterface intf) {
			return intf.addrs;
		}
		
		private static int getIndex(NetworkInterface intf) {
			return intf.getIndex();
		}
		
		/**
		 * Uses NetworkInterface's no-argument constructor, which java.net does not make public.
		 * fillInterface then writes the fields it copies.
		 */
		private static NetworkInterface newNetworkInterface() {
			return new NetworkInterface();
		}
		
		private static void setName(NetworkInterface intf, String name) {
			intf.name = name;
		}
		
		private static void setDisplayName(NetworkInterface intf, String dispname) {
			intf.displayName = dispname;
		}
		
		private static void setIndex(NetworkInterface intf, int index) {
			intf.index = index;
		}
		
		private static void setAddrs(NetworkInterface intf, InetAddress[] addrs) {
			intf.addrs = addrs;
		}
	}
}
