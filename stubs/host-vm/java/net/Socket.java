// Compile-only stand-in: the guest Java 8 JRE's java.net.Socket field that JDK 17 dropped; merged
// into the opened JDK by build/opened-jdk for compiling the host layer; never run, never shipped.
// Only the members the layer calls.
package java.net;

public class Socket {

    public boolean oldImpl;
}
