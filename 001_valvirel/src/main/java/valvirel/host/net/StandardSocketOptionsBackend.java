/*
 * Translates in both directions between StandardSocketOptionsEnum and the matching
 * java.net.StandardSocketOptions constants. It also turns option values into forms usable by this
 * layer: plain Integer and Boolean values pass through, and address and interface values become
 * structs.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketOption;
import java.net.StandardSocketOptions;

@Inaccessible
public final class StandardSocketOptionsBackend {

    /**************/
    /* Interface */
    /************/

    public static SocketOption fromEnum(StandardSocketOptionsEnum standardSocketOptionsEnum) {
        // Covers all eleven enum constants. A null argument makes the enum switch throw
        // NullPointerException.
        switch (standardSocketOptionsEnum) {
            case IP_MULTICAST_IF:
                return StandardSocketOptions.IP_MULTICAST_IF;
            case IP_MULTICAST_LOOP:
                return StandardSocketOptions.IP_MULTICAST_LOOP;
            case IP_MULTICAST_TTL:
                return StandardSocketOptions.IP_MULTICAST_TTL;
            case IP_TOS:
                return StandardSocketOptions.IP_TOS;
            case SO_BROADCAST:
                return StandardSocketOptions.SO_BROADCAST;
            case SO_KEEPALIVE:
                return StandardSocketOptions.SO_KEEPALIVE;
            case SO_LINGER:
                return StandardSocketOptions.SO_LINGER;
            case SO_RCVBUF:
                return StandardSocketOptions.SO_RCVBUF;
            case SO_REUSEADDR:
                return StandardSocketOptions.SO_REUSEADDR;
            case SO_SNDBUF:
                return StandardSocketOptions.SO_SNDBUF;
            case TCP_NODELAY:
                return StandardSocketOptions.TCP_NODELAY;
            default:
                throw new UnsupportedOperationException("unsupported option");
        }
    }

    /**
     * Compares against each listed constant in turn. Any other option, such as
     * StandardSocketOptions.SO_REUSEPORT, throws UnsupportedOperationException.
     */
    public static StandardSocketOptionsEnum toEnum(SocketOption<?> so) {
        if (so.equals(StandardSocketOptions.IP_MULTICAST_IF))
            return StandardSocketOptionsEnum.IP_MULTICAST_IF;
        if (so.equals(StandardSocketOptions.IP_MULTICAST_LOOP))
            return StandardSocketOptionsEnum.IP_MULTICAST_LOOP;
        if (so.equals(StandardSocketOptions.IP_MULTICAST_TTL))
            return StandardSocketOptionsEnum.IP_MULTICAST_TTL;
        if (so.equals(StandardSocketOptions.IP_TOS))
            return StandardSocketOptionsEnum.IP_TOS;
        if (so.equals(StandardSocketOptions.SO_BROADCAST))
            return StandardSocketOptionsEnum.SO_BROADCAST;
        if (so.equals(StandardSocketOptions.SO_KEEPALIVE))
            return StandardSocketOptionsEnum.SO_KEEPALIVE;
        if (so.equals(StandardSocketOptions.SO_LINGER))
            return StandardSocketOptionsEnum.SO_LINGER;
        if (so.equals(StandardSocketOptions.SO_RCVBUF))
            return StandardSocketOptionsEnum.SO_RCVBUF;
        if (so.equals(StandardSocketOptions.SO_REUSEADDR))
            return StandardSocketOptionsEnum.SO_REUSEADDR;
        if (so.equals(StandardSocketOptions.SO_SNDBUF))
            return StandardSocketOptionsEnum.SO_SNDBUF;
        if (so.equals(StandardSocketOptions.TCP_NODELAY))
            return StandardSocketOptionsEnum.TCP_NODELAY;
        throw new UnsupportedOperationException("unsupported option");
    }

    public static Object toValueStruct(SocketOption<?> se, Object value) {
        // Integer and Boolean option values, such as SO_RCVBUF or TCP_NODELAY, are returned as the
        // same object.
        if (se.type() == Integer.class || se.type() == Boolean.class) {
            return value;
        }

        if (se.type() == InetAddress.class) {
            return InetAddressBackend.toStruct((InetAddress) value);
        }

        // IP_MULTICAST_IF has type NetworkInterface, so its value takes this branch.
        if (se.type() == NetworkInterface.class) {
            return NetworkInterfaceBackend.toStruct((NetworkInterface) value);
        }

        throw new UnsupportedOperationException("unsupported value type");
    }
}
