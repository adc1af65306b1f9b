// Compile-only stand-in: the guest Java 8 JRE's sun.misc.SharedSecrets, which JDK 17 lacks
// (jdk.internal.access.SharedSecrets); merged into the opened JDK by
// build/opened-jdk for compiling the host layer; never run, never shipped. Only the members the layer
// calls.
package sun.misc;

public class SharedSecrets {

    public static JavaLangAccess getJavaLangAccess() {
        throw new UnsupportedOperationException();
    }

    public static void setJavaLangAccess(JavaLangAccess jla) {
        throw new UnsupportedOperationException();
    }
}
