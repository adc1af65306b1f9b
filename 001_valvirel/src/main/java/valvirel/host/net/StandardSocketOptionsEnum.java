/*
 * Lists the eleven standard socket options that StandardSocketOptionsBackend maps to and from
 * java.net.StandardSocketOptions.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;

@Inaccessible
public enum StandardSocketOptionsEnum {
    IP_MULTICAST_IF,
    IP_MULTICAST_LOOP,
    IP_MULTICAST_TTL,
    IP_TOS,
    SO_BROADCAST,
    SO_KEEPALIVE,
    SO_LINGER,
    SO_RCVBUF,
    SO_REUSEADDR,
    SO_SNDBUF,
    TCP_NODELAY
}
