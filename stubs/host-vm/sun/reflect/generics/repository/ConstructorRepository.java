// Compile-only stand-in: the guest Java 8 JRE's sun.reflect.generics.repository.ConstructorRepository field
// paramTypes (parameterTypes in JDK 17); merged into the opened JDK by
// build/opened-jdk for compiling the host layer; never run, never shipped. Only the members the layer
// calls.
package sun.reflect.generics.repository;

import java.lang.reflect.Type;

public class ConstructorRepository {

    public Type[] paramTypes;
}
