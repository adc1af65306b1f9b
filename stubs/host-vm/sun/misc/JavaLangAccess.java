// Compile-only stand-in: the guest Java 8 JRE's sun.misc.JavaLangAccess, which JDK 17 lacks
// (jdk.internal.access.JavaLangAccess); merged into the opened JDK by
// build/opened-jdk for compiling the host layer; never run, never shipped. Only the members the layer
// calls.
package sun.misc;

public interface JavaLangAccess {

    sun.reflect.ConstantPool getConstantPool(Class<?> klass);
}
