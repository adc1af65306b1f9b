// Compile-only stand-in: the guest Java 8 JRE's sun.reflect.MethodAccessor, which JDK 17 lacks
// (jdk.internal.reflect.MethodAccessor); merged into the opened JDK by
// build/opened-jdk for compiling the host layer; never run, never shipped. Only the members the layer
// calls.
package sun.reflect;

public interface MethodAccessor {
}
