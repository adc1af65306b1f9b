// Compile-only stand-in: the container host VM's (JDK 8) sun.management.Agent, which JDK 17 lacks
// (jdk.internal.agent.Agent); merged into the opened JDK by build/opened-jdk for compiling the host
// layer; never run, never shipped. Only the members the layer calls.
package sun.management;

public class Agent {

    public static void startAgent() throws Exception {
        throw new UnsupportedOperationException();
    }
}
