// Compile-only stand-in: the container host VM's (JDK 8) sun.misc.Launcher, which JDK 17 lacks;
// merged into the opened JDK by build/opened-jdk for compiling the host layer; never run, never
// shipped. Only the members the layer calls.
package sun.misc;

public class Launcher {

    public static Launcher getLauncher() {
        throw new UnsupportedOperationException();
    }

    public ClassLoader getClassLoader() {
        throw new UnsupportedOperationException();
    }
}
