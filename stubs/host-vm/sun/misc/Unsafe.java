// Compile-only stand-in: the container host VM's (JDK 8) sun.misc.Unsafe member that JDK 17
// removed; merged into the JDK's sun.misc.Unsafe by build/opened-jdk for compiling the host layer;
// never run, never shipped. Only the members the layer calls.
package sun.misc;

public final class Unsafe {

    public Class<?> defineAnonymousClass(Class<?> hostClass, byte[] data, Object[] cpPatches) {
        throw new UnsupportedOperationException();
    }
}
