// Compile-only stand-in: the guest Java 8 JRE's sun.reflect.ConstructorAccessor, which JDK 17 lacks
// (jdk.internal.reflect.ConstructorAccessor); merged into the opened JDK by
// build/opened-jdk for compiling the host layer; never run, never shipped. Only the members the layer
// calls.
package sun.reflect;

import java.lang.reflect.InvocationTargetException;

public interface ConstructorAccessor {

    Object newInstance(Object[] args) throws InstantiationException, IllegalArgumentException, InvocationTargetException;
}
