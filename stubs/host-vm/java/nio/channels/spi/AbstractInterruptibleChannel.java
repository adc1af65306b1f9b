// Compile-only stand-in: the guest Java 8 JRE's AbstractInterruptibleChannel field that JDK 17
// replaced (closed); merged into the opened JDK by build/opened-jdk for compiling the host layer;
// never run, never shipped. Only the members the layer calls.
package java.nio.channels.spi;

public abstract class AbstractInterruptibleChannel {

    public volatile boolean open;
}
