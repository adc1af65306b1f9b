/*
 * Converts between the JRE InterfaceAddress and the host-side InterfaceAddressStruct. The address
 * and broadcast parts are converted through InetAddressHandle, and the prefix length is copied as
 * is. Going back, newInterfaceAddress allocates an instance and fills its address, broadcast and
 * maskLength fields through lazily created FieldAccess objects.
 */
package valvirel.handle.net;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.net.InterfaceAddressStruct;

@Inaccessible
@KeepClass
public final class InterfaceAddressHandle
{
    public InterfaceAddressHandle()
    { }

    /**
     * A null broadcast, as for an interface that has none, becomes a null struct because
     * InetAddressHandle.toStruct returns null for null.
     */
    @KeepClassMember
    public static final InterfaceAddressStruct toStruct(InterfaceAddress addr)
    {
        InterfaceAddressStruct ret = new InterfaceAddressStruct();

        ret.setAddress(InetAddressHandle.toStruct(addr.getAddress()));
        ret.setBroadcast(InetAddressHandle.toStruct(addr.getBroadcast()));
        ret.setMaskLength(addr.getNetworkPrefixLength());

        return ret;
    }

    @KeepClassMember
    public static final InterfaceAddress fromStruct(InterfaceAddressStruct struct)
    {
        // The broadcast is cast to Inet4Address, so it must convert to an IPv4 address or be null.
        return
            newInterfaceAddress
                (InetAddressHandle.fromStruct(struct.getAddress()),
                 (Inet4Address)InetAddressHandle.fromStruct
                     (struct.getBroadcast()),
                 struct.getMaskLength());
    }

    /**
     * Class.forName loads and initializes InterfaceAddress first; if it cannot be found, an
     * assertion fails and null is returned.
     */
    static InterfaceAddress newInterfaceAddress
        (InetAddress addr, Inet4Address broadcast, short masklen)
    {
        // Make sure the class is available before touching its fields.
        try { Class.forName("java.net.InterfaceAddress"); }
        catch (ClassNotFoundException e)
        {
            VMLog.__assert(false, e);
            return null;
        }

        if (interfaceAddressAccess == null)
        { interfaceAddressAccess = new ObjectAccess<InterfaceAddress>(BuiltInSelfTest.IO, InterfaceAddress.class); }

        InterfaceAddress ret = interfaceAddressAccess.allocateInstance();

        if (addressField == null)
        {
            addressField =
                new FieldAccess
                    (BuiltInSelfTest.IO, "java/net/InterfaceAddress.address");
        }

        addressField.setObject(ret, addr);

        if (broadcastField == null)
        {
            broadcastField =
                new FieldAccess
                    (BuiltInSelfTest.IO, "java/net/InterfaceAddress.broadcast");
        }

        broadcastField.setObject(ret, broadcast);

        if (maskLengthField == null)
        {
            maskLengthField =
                new FieldAccess
                    (BuiltInSelfTest.IO, "java/net/InterfaceAddress.maskLength");
        }

        // The mask length is written as a short, matching the struct's value.
        maskLengthField.setShort(ret, masklen);

        return ret;
    }

    private static ObjectAccess<InterfaceAddress> interfaceAddressAccess;
    private static FieldAccess addressField;
    private static FieldAccess broadcastField;
    private static FieldAccess maskLengthField;
}
