// Compile-only stand-in: the guest Java 8 JRE's java.net.DatagramSocket fields that JDK 17 moved
// out of DatagramSocket; merged into the opened JDK by build/opened-jdk for compiling the host layer;
// never run, never shipped. Only the members the layer calls.
package java.net;

public class DatagramSocket {

    public boolean created;

    public boolean bound;

    public int connectState;

    public InetAddress connectedAddress;

    public int connectedPort;
}
