package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.InetAddress;
import java.net.NetworkInterface;

import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.NetworkInterfaceStruct;

/**
 * Converts socket option values between guest objects and the host structs. Integer and Boolean
 * values pass through unchanged; addresses and interfaces travel as structs.
 */
@Inaccessible
public final class StandardSocketOptionEnumMarshalling {

    private StandardSocketOptionEnumMarshalling() {
    }

    public static Object toValueStruct(Object value) {
        if (value instanceof InetAddress) {
            return InetAddressHandle.toStruct((InetAddress) value);
        }
        if (value instanceof NetworkInterface) {
            return NetworkInterfaceHandle.toStruct((NetworkInterface) value);
        }
        return value;
    }

    /**
     * type is the option's value type, as given by SocketOption.type().
     */
    public static Object fromValueStruct(Class<?> type, Object struct) {
        if (struct == null || type == Integer.class || type == Boolean.class) {
            return struct;
        }
        if (type == InetAddress.class) {
            return InetAddressHandle.fromStruct((InetAddressStruct) struct);
        }
        if (type == NetworkInterface.class) {
            return NetworkInterfaceHandle.fromStruct((NetworkInterfaceStruct) struct);
        }
        throw new UnsupportedOperationException("unsupported value type");
    }
}
