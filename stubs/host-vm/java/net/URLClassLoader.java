// Compile-only stand-in: the container host VM's class library, where java.net.URLClassLoader.addURL
// is reachable from the layer (valvirel.host.lang.AgentGuestAccessor, ProxyCallbackClassLoader);
// merged into the opened JDK by build/opened-jdk for compiling the host layer; never run, never
// shipped. Only the members the layer calls.
package java.net;

public class URLClassLoader {

    private URLClassLoader() {
    }

    public void addURL(URL url) {
        throw new UnsupportedOperationException();
    }
}
