// Compile-only stand-in: the guest Java 8 JRE's sun.misc.Cleaner, which JDK 17 lacks
// (jdk.internal.ref.Cleaner); merged into the opened JDK by build/opened-jdk for compiling the host
// layer; never run, never shipped. Only the members the layer calls.
package sun.misc;

public class Cleaner {

    public static Cleaner create(Object ob, Runnable thunk) {
        throw new UnsupportedOperationException();
    }

    public void clean() {
        throw new UnsupportedOperationException();
    }
}
