/*
 * Translates between JRE InetAddress objects and the host-side InetAddressStruct, and supplies
 * replacement bodies for JRE InetAddress, Inet4Address, Inet6Address and InetAddressImplFactory
 * methods registered through MethodHookFor. Lookups go out to InetAddressBackend, and the structs
 * that come back are turned into guest addresses by fromStruct. fromStruct builds them by
 * allocating instances and writing private fields through lazily created FieldAccess objects.
 * Those accessors target the InetAddressHolder object when the running JRE has one, and the
 * InetAddress fields otherwise. DNS_LOOKUP_BACKEND decides whether a name or address may be
 * resolved before any backend lookup is made.
 */
package valvirel.handle.net;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet4AddressImpl;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.jaf.dns.DNSLookupBackend;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;

/**
 * Handler for {@link InetAddress} and property classes.
 *
 */
@Inaccessible
public final class InetAddressHandle
{
    public InetAddressHandle()
    {
        // No op.
    }

    /**
     * Reflective handle on Inet6Address.getScopeId(); toStruct copies the scope id only when
     * isSupported() reports it can be used.
     */
    private static final MethodAccess GET_SCOPE_ID_METHOD_ACCESS =
        new MethodAccess(BuiltInSelfTest.REFLECTION, "java/net/Inet6Address.getScopeId()I");

    /**
     * Created on first need by newInet6Address, for the constructor that also takes a scope id.
     */
    private static ConstructorAccess<Inet6Address>
        INET6ADDRESS_WITH_SCOPE_ID_CONSTRUCTOR_ACCESS = null;

    /**
     * Created on first need by newInet6Address, for the constructor that takes only host name and
     * address.
     */
    private static ConstructorAccess<Inet6Address>
        INET6ADDRESS_CONSTRUCTOR_ACCESS = null;

    /**
     * Obtained once at class initialization and shared by every lookup check below.
     */
    private static final DNSLookupBackend DNS_LOOKUP_BACKEND =
        DNSLookupBackend.getBackend();

    /**
     * Refuses a lookup by throwing an UnknownHostException whose message is the host name followed
     * by ": Name or service not known".
     */
    private static void verifyDNSLookupIsAllowed(String hostname)
        throws UnknownHostException
    {
        if (!DNS_LOOKUP_BACKEND.isLookupAllowed(hostname))
        {
            throw new UnknownHostException
                (hostname + ": Name or service not known");
        }
    }

    /**
     * Creates the holder accessors on first use, then reports whether InetAddress has a holder
     * field in this JRE; all the host name, family and address setters branch on this.
     */
    private static boolean isInetAddressHolderSupported()
    {
        initInetAddressHolderSupport();
        return inetAddressHolderField.isSupported();
    }

    /**
     * Each accessor is created only while its field is still null, so repeated calls cost only the
     * null checks.
     */
    private static void initInetAddressHolderSupport()
    {
        if (inetAddressHolder == null)
        {
            inetAddressHolder =
                new ObjectAccess(BuiltInSelfTest.IO, "java.net.InetAddress$InetAddressHolder");
        }

        if (inetAddressHolderField == null)
        {
            inetAddressHolderField =
                new FieldAccess(BuiltInSelfTest.IO, "java/net/InetAddress.holder");
        }
    }

    /**
     * Prepares both places scope_id_set can live: directly on Inet6Address, or on the object held
     * in its holder6 field.
     */
    private static void initInet6AddressScopeIdSupport()
    {
        if (directScopeIdSetFieldAccess == null)
        {
            directScopeIdSetFieldAccess =
                new FieldAccess(BuiltInSelfTest.REFLECTION, "java/net/Inet6Address.scope_id_set");
        }

        if (inet6AddressHolder6FieldAccess == null)
        {
            inet6AddressHolder6FieldAccess =
                new FieldAccess(BuiltInSelfTest.REFLECTION, "java/net/Inet6Address.holder6");
        }

        if (holder6ScopeIdSetFieldAccess == null)
        {
            holder6ScopeIdSetFieldAccess =
                new FieldAccess
                    (BuiltInSelfTest.REFLECTION,"java/net/Inet6Address$Inet6AddressHolder.scope_id_set");
        }
    }

    /**
     * Cache for anyLocalAddress, filled on its first call.
     */
    static InetAddress localAddr = null;

    /**
     * Starts false; it picks which loopback family replaces a "localhost" entry and is passed to
     * the backend by anyLocalAddress.
     */
    static Boolean preferIPv6 = false;

    /**
     * Forces java.net.InetSocketAddress to be initialized once this class has been set up.
     */
    @KeepClassMember
    static void __post_init_class()
    {
        new ObjectAccess(BuiltInSelfTest.IO, "java.net.InetSocketAddress")
            .ensureClassInitialized();
    }

    /**
     * A 16-bit char whose top 3 bits select the next cache slot; adding 8192 moves one slot along,
     * and after slot 7 (57344) the next add wraps past 65535 back to 0, so slot 0 is reused.
     */
    static char nextMRUIndex = 0;
    /**
     * Holds the last eight structs that fromStruct tied to a guest address, so those structs stay
     * reachable; every slot starts as one shared empty struct, so no slot is ever null.
     */
    static InetAddressStruct[] fromHostCache = new InetAddressStruct[8];
    static
    {
        InetAddressStruct dummy = new InetAddressStruct();
        for (int i = 0; i < fromHostCache.length; i ++)
            fromHostCache[i] = dummy;
    }

    /**
     * Returns null for a null address. Type is 1 for Inet4Address, 2 for Inet6Address, and 0
     * (after a failed assertion) for anything else; scope fields are filled only for type 2.
     */
    public static InetAddressStruct toStruct(InetAddress addr)
    {
        if (addr == null)
            return null;

        InetAddressStruct toRet = new InetAddressStruct();

        // Reads the stored host name field directly rather than calling getHostName(), so no
        // reverse lookup is started.
        toRet.setHostname(getHostName(addr));
        toRet.setLongAddress(addr.getAddress());

        if (addr instanceof Inet4Address)
            toRet.setType(1);
        else if (addr instanceof Inet6Address)
        {
            toRet.setType(2);

            if (GET_SCOPE_ID_METHOD_ACCESS.isSupported())
            {
                toRet.setScopeId(
                    GET_SCOPE_ID_METHOD_ACCESS.invokeInt
                        ((Inet6Address)addr));
            }

            initInet6AddressScopeIdSupport();

            // The scope_id_set flag lives either directly in
            // Inet6Address or in its holder6 object, depending on the JRE.
            if (directScopeIdSetFieldAccess.isSupported())
            {
                toRet.setScopeIdSet(
                    directScopeIdSetFieldAccess.getBoolean(addr));
            }
            else if (holder6ScopeIdSetFieldAccess.isSupported())
              toRet.setScopeIdSet(
                  holder6ScopeIdSetFieldAccess.getBoolean(
                      inet6AddressHolder6FieldAccess.getObject(addr)));
            else toRet.setScopeIdSet(false);
        }
        else
        {
            VMLog.__assert(false, "not sure what type this is");
            toRet.setType(0);
        }

        return toRet;
    }

    /**
     * A struct that already carries a guest address returns that same object, so converting one
     * struct twice yields the identical InetAddress.
     */
    public static InetAddress fromStruct(InetAddressStruct struct)
    {
        if (null == struct) return  null;

        Object guest;
        if ((guest = struct.getGuest()) != null)
            return (InetAddress)guest;

        InetAddress toRet;
        // Type 1 builds an IPv4 address, type 2 an IPv6 address; any other type fails an assertion
        // and yields null.
        if (struct.getType() == 1)
            toRet = newInet4Address(struct.getHostname(), struct.getLongAddress(), -1);

        else if (struct.getType() == 2)
            toRet = newInet6Address(struct);

        else
        {
            VMLog.__assert(false, "not sure what type this is");
            return null;
        }

        // Only structs with a non-null getHost() are linked to their guest address and put in
        // fromHostCache.
        if (struct.getHost() != null)
        {
            struct.setGuest(toRet);
            // Round-robin over the 8 cache slots using the top 3 bits.
            fromHostCache[nextMRUIndex >> 13] = struct;
            nextMRUIndex += 8 * 1024;
        }

        return toRet;
    }

    /**
     * Builds an Inet4Address by allocating the instance and writing its fields, always with family
     * 1.
     */
    static Inet4Address newInet4Address(String hostName, byte[] address, int family)
    {
        if (inet4AddressAccess == null)
        {
            inet4AddressAccess =
                new ObjectAccess
                    (BuiltInSelfTest.IO, "java.net.Inet4Address");
        }

        Inet4Address addr = inet4AddressAccess.allocateInstance();

        // Newer JREs keep the address fields in a separate holder object.
        Object holder;
        {
            // The holder must be attached before the setters below run, because on holder JREs
            // they write into inetAddressHolderField's object.
            if (isInetAddressHolderSupported())
            {
                holder = inetAddressHolder.allocateInstance();
                inetAddressHolderField.setObject(addr, holder);
            }
        }

        setHostName(addr, hostName);
        setFamily(addr, 1);
        setAddress
            (addr,

             ((address[3] & 0xFF)) |
             ((address[2] << 8) & 0xFF00) |
             ((address[1] << 16) & 0xFF0000) |
             ((address[0] << 24) & 0xFF000000));

        return addr;
    }

    /**
     * The accessor is built for the holder field or for InetAddress.family, whichever path runs
     * first, and that choice is reused on later calls.
     */
    private static void setFamily(Inet4Address addr, int family)
    {
        if (isInetAddressHolderSupported())
        {
            if (familyFieldAccess == null)
            {
                familyFieldAccess =
                    new FieldAccess
                        (BuiltInSelfTest.IO, "java/net/InetAddress$InetAddressHolder.family");
            }

            familyFieldAccess
                .setInt(inetAddressHolderField.getObject(addr), family);
        }

        else
        {
            if (familyFieldAccess == null)
            {
                familyFieldAccess =
                    new FieldAccess
                        (BuiltInSelfTest.IO, "java/net/InetAddress.family");
            }

            familyFieldAccess.setInt(addr, family);
        }
    }

    private static FieldAccess familyFieldAccess;

    /**
     * Returns the stored host name, which may be null when none was set; it shares
     * hostNameFieldAccess with setHostName.
     */
    private static String getHostName(InetAddress addr)
    {
        if (isInetAddressHolderSupported())
        {
            if (hostNameFieldAccess == null)
            {
                hostNameFieldAccess =
                    new FieldAccess
                        (BuiltInSelfTest.IO, "java/net/InetAddress$InetAddressHolder.hostName");
            }

            return hostNameFieldAccess
                .getString(inetAddressHolderField.getObject(addr));
        }

        if (hostNameFieldAccess == null)
        {
            hostNameFieldAccess =
                new FieldAccess
                    (BuiltInSelfTest.IO, "java/net/InetAddress.hostName");
        }

        return hostNameFieldAccess.getString(addr);
    }

    /**
     * Whichever of getHostName and setHostName runs first creates hostNameFieldAccess for the
     * holder or the direct field, and both then use it.
     */
    private static void setHostName(InetAddress addr, String val)
    {
        if (isInetAddressHolderSupported())
        {
            if (hostNameFieldAccess == null)
            {
                hostNameFieldAccess =
                    new FieldAccess
                        (BuiltInSelfTest.IO, "java/net/InetAddress$InetAddressHolder.hostName");
            }

            hostNameFieldAccess
                .setObject(inetAddressHolderField.getObject(addr), val);
        }

        else
        {
            if (hostNameFieldAccess == null)
            {
                hostNameFieldAccess =
                    new FieldAccess
                        (BuiltInSelfTest.IO, "java/net/InetAddress.hostName");
            }

            hostNameFieldAccess.setString(addr, val);
        }
    }

    /**
     * Takes the address already packed into an int by newInet4Address.
     */
    private static void setAddress(InetAddress addr, int address)
    {
        if (isInetAddressHolderSupported())
        {
            if (addressFieldAccess == null)
            {
                addressFieldAccess =
                    new FieldAccess
                        (BuiltInSelfTest.IO, "java/net/InetAddress$InetAddressHolder.address");
            }

            addressFieldAccess
                .setInt(inetAddressHolderField.getObject(addr), address);
        }

        else
        {
            if (addressFieldAccess == null)
            {
                addressFieldAccess =
                    new FieldAccess
                        (BuiltInSelfTest.IO, "java/net/InetAddress.address");
            }

            addressFieldAccess.setInt(addr, address);
        }
    }

    private static FieldAccess hostNameFieldAccess;
    private static FieldAccess addressFieldAccess;

    private static FieldAccess holder6ScopeIdSetFieldAccess;
    private static FieldAccess inet6AddressHolder6FieldAccess;
    private static FieldAccess directScopeIdSetFieldAccess;

    private static ObjectAccess inetAddressHolder;

    private static ObjectAccess<Inet4Address> inet4AddressAccess;

    private static FieldAccess inetAddressHolderField;

    /**
     * Checks that the host may be resolved, resolves it through InetAddressBackend and converts
     * each struct; a refused host ends in UnknownHostException before any backend call.
     */
    @MethodHookFor(override = false,
                   method = "java/net/InetAddress.getAllByName(Ljava/lang/String;)[Ljava/net/InetAddress;",
                   jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static InetAddress[] getAllByName(Tag tag, Class<?> callee, String host)
        throws UnknownHostException
    {
        verifyDNSLookupIsAllowed(host);
        InetAddressStruct[] structs = InetAddressBackend.getAllByName(host);
        InetAddress[] toRet = new InetAddress[structs.length];

        // Only a null, empty or "localhost" query gets its loopback entries switched to the
        // preferred family.
        boolean fixIt = host == null || host.length() == 0 || host.equals("localhost");

        for (int i = 0; i < toRet.length; i ++)
        {
            if (fixIt)
            {
                // For example, with preferIPv6 false a type 2 struct named "localhost" is replaced
                // by the IPv4 loopback; entries of the preferred family, or with other names, go
                // through fromStruct unchanged.
                if (preferIPv6)
                {
                    if (structs[i].getType() == 1 &&
                        "localhost".equals(structs[i].getHostname()))
                    {
                        toRet[i] = makeIPv6LocalHost();
                    }
                    else toRet[i] = fromStruct(structs[i]);
                }

                else
                {
                    if (structs[i].getType() == 2 &&
                        "localhost".equals(structs[i].getHostname()))
                    {
                        toRet[i] = makeIPv4LocalHost();
                    }
                    else toRet[i] = fromStruct(structs[i]);
                }
            } else toRet[i] = fromStruct(structs[i]);
        }

        return toRet;
    }

    /**
     * Builds ::1 (fifteen zero bytes then 1) named "localhost".
     */
    private static InetAddress makeIPv6LocalHost()
    {
        return PrivilegedAccessor.newInet6Address
            ("localhost", new byte[]
             { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 });
    }

    private static InetAddress makeIPv4LocalHost()
    {
        return PrivilegedAccessor.getInet4LoopbackAddress();
    }

    // If the caller may not connect to the local host, the loopback
    // address is returned instead.
    @MethodHookFor(override = false,
                   method = "java/net/InetAddress.getLocalHost()Ljava/net/InetAddress;",
                   jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static InetAddress getLocalHost(Tag tag, Class<?> callee)
        throws UnknownHostException
    {

        // A null struct from the backend becomes an UnknownHostException with no message.
        InetAddressStruct struct = InetAddressBackend.getLocalHost();

        if (struct == null) throw new UnknownHostException();

        InetAddress toRet = fromStruct(struct);

        // Same family substitution as getAllByName applies, but only when the returned name is
        // "localhost".
        if (preferIPv6)
        {
            if (struct.getType() == 1 &&
                "localhost".equals(struct.getHostname()))
            {
                toRet = makeIPv6LocalHost();
            }
        }

        else
        {
            if (struct.getType() == 2 &&
                "localhost".equals(struct.getHostname()))
            {
                toRet = makeIPv4LocalHost();
            }
        }

        // Checks connect permission on the chosen host's name with port -1, which asks only
        // whether the host may be resolved.
        SecurityManager sm = System.getSecurityManager();

        if (sm != null)
        {
            try { sm.checkConnect(toRet.getHostName(), -1); }
            catch (SecurityException e)
            {
                // This fallback goes through getAllByName, so it is also subject to the DNS lookup
                // check.
                toRet = getAllByName(tag, callee, "127.0.0.1")[0];
            }
        }

        return toRet;
    }

    /**
     * Variant without a requesting address; passes null, which toStruct hands on to the backend as
     * null.
     */
    @MethodHookFor(override = false,
                   method = "java/net/InetAddress.getAllByName0(Ljava/lang/String;Z)[Ljava/net/InetAddress;",
                   jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static InetAddress[] getAllByName0(Tag tag, Class<?> callee, String host, boolean check)
        throws UnknownHostException
    {
        return getAllByName0(tag, callee, host, null, check);
    }

    @MethodHookFor(override = false,
                   method = "java/net/InetAddress.getAllByName0(Ljava/lang/String;Ljava/net/InetAddress;Z)[Ljava/net/InetAddress;",
                   jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static InetAddress[] getAllByName0
        (Tag tag, Class<?> callee, String host, InetAddress reqAddr, boolean check)
        throws UnknownHostException
    {
        // With check set, a SecurityException from checkConnect propagates to the caller before
        // any lookup.
        if (check)
        {
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) sm.checkConnect(host, -1);
        }

        InetAddressStruct[] structs =
            InetAddressBackend.getAllByName0(host, toStruct(reqAddr), check);
        InetAddress[] toRet = new InetAddress[structs.length];

        for (int i = 0; i < toRet.length; i ++)
        {
            toRet[i] = fromStruct(structs[i]);
        }

        return toRet;
    }

    /**
     * Answers IPv6 support from the host backend.
     */
    @MethodHookFor(override = false,
                   method = "java/net/InetAddressImplFactory.isIPv6Supported()Z",
                   jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isIPv6Supported(Tag tag, Class<?> callee)
    { return InetAddressBackend.isIPv6Supported(); }

    /**
     * Empty body: no JRE-side init runs for InetAddress.
     */
    @MethodHookFor(override = false,
                   method = "java/net/InetAddress.init()V",
                   jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void init(Tag tag, Class<?> callee)
    { }

    /**
     * Converts both the address and the interface to structs; the ttl and timeout pass through
     * unchanged.
     */
    @MethodHookFor(override = false,
                   method = "java/net/InetAddress.isReachable(Ljava/net/NetworkInterface;II)Z",
                   jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isReachable(Tag tag, InetAddress me, NetworkInterface nif, int ttl, int timeout)
        throws IOException
    {
        return InetAddressBackend
            .isReachable(toStruct(me), NetworkInterfaceHandle.toStruct(nif), ttl, timeout);
    }

    /**
     * The check uses the literal address text, and a refusal throws UnknownHostException.
     */
    @MethodHookFor(override = false,
                   method = "java/net/InetAddress.getCanonicalHostName()Ljava/lang/String;",
                   jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getCanonicalHostName(Tag tag, InetAddress me)
        throws UnknownHostException
    {
        verifyDNSLookupIsAllowed(me.getHostAddress());
        return InetAddressBackend.getCanonicalHostName(toStruct(me));
    }

    /**
     * Unlike getCanonicalHostName, a refused lookup is not an error: the textual address is
     * returned as the host name.
     */
    @MethodHookFor(override = false,
                   method = "java/net/InetAddress.getHostFromNameService(Ljava/net/InetAddress;Z)Ljava/lang/String;",
                   jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getHostFromNameService(Tag tag, Class<?> callee, InetAddress me, boolean check)
    {

        String address = me.getHostAddress();
        if (!DNS_LOOKUP_BACKEND.isLookupAllowed(address)) return address;

        String toRet = InetAddressBackend.getHostName(toStruct(me), check);
        // Stores the resolved name in the address, so later host name reads return it.
        setHostName(me, toRet);
        return toRet;
    }

    /**
     * Empty body for Inet4Address init.
     */
    @MethodHookFor(override = false,
                   method = "java/net/Inet4Address.init()V",
                   jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void setup4(Tag tag, Class<?> callee)
    { }

    /**
     * Empty body for Inet6Address init.
     */
    @MethodHookFor(override = false,
                   method = "java/net/Inet6Address.init()V",
                   jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void setup6(Tag tag, Class<?> callee)
    { }

    /**
     * Computed once from preferIPv6 as it stands at the first call, then the same object is
     * returned.
     */
    @MethodHookFor(override = false,
                   method = "java/net/InetAddress.anyLocalAddress()Ljava/net/InetAddress;",
                   jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static InetAddress anyLocalAddress(Tag tag, Class<?> callee)
    {
        if (localAddr == null)
        {
            localAddr = fromStruct
                (InetAddressBackend.anyLocalAddress(preferIPv6));
        }
        return localAddr;
    }

    /**
     * Cache for getLoopbackAddress, filled on its first call.
     */
    private static InetAddress loopbackAddress;

    @MethodHookFor(override = false,
                   method = "java/net/InetAddress.getLoopbackAddress()Ljava/net/InetAddress;",
                   jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static InetAddress getLoopbackAddress(Tag tag, Class<?> callee)
    {
        if (loopbackAddress == null)
        {
            loopbackAddress = fromStruct
                (InetAddressBackend.getLoopbackAddress());
        }
        return loopbackAddress;
    }

    /**
     * With a scope id set and the three-argument constructor available, the scope id is passed on;
     * otherwise it is dropped.
     */
    private static InetAddress newInet6Address(InetAddressStruct struct)
    {
        if (struct.isScopeIdSet())
        {
            if (INET6ADDRESS_WITH_SCOPE_ID_CONSTRUCTOR_ACCESS == null)
            {
                INET6ADDRESS_WITH_SCOPE_ID_CONSTRUCTOR_ACCESS =
                    new ConstructorAccess<Inet6Address>
                        (BuiltInSelfTest.REFLECTION, "java/net/Inet6Address.<init>(Ljava/lang/String;[BI)V");
            }

            if (INET6ADDRESS_WITH_SCOPE_ID_CONSTRUCTOR_ACCESS.isSupported())
            {
                return INET6ADDRESS_WITH_SCOPE_ID_CONSTRUCTOR_ACCESS
                    .newInstance
                        ((Object)struct.getHostname(),
                         (Object)struct.getLongAddress(),
                         (Object)struct.getScopeId());
            }
        }

        // Without a scope id (or without the scoped constructor) fall
        // back to the plain host name and address constructor.
        if (INET6ADDRESS_CONSTRUCTOR_ACCESS == null)
        {
            INET6ADDRESS_CONSTRUCTOR_ACCESS =
                new ConstructorAccess<Inet6Address>
                    (BuiltInSelfTest.REFLECTION, "java/net/Inet6Address.<init>(Ljava/lang/String;[B)V");
        }

        return INET6ADDRESS_CONSTRUCTOR_ACCESS.newInstance
            ((Object)struct.getHostname(), (Object)struct.getLongAddress());
    }

    /**
     * Direct calls to the Inet6Address(String, byte[]) constructor and
     * Inet4AddressImpl.loopbackAddress(), both package-private in java.net, made through the
     * sylara PrivilegedAccessor base.
     */
    @Inaccessible
    private static final class PrivilegedAccessor
        extends  sylara.unsafe.PrivilegedAccessor
    {
        private static InetAddress newInet6Address
            (String host, byte[] address)
        { return new Inet6Address(host, address); }

        private static InetAddress getInet4LoopbackAddress()
        { return new Inet4AddressImpl().loopbackAddress(); }
    }
}
