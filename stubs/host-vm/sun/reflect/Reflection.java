// Compile-only stand-in: the guest Java 8 JRE's sun.reflect.Reflection, which JDK 17 lacks (jdk.internal.reflect.Reflection
// differs); merged into the opened JDK by
// build/opened-jdk for compiling the host layer; never run, never shipped. Only the members the layer
// calls.
package sun.reflect;

public class Reflection {

    public static Class<?> getCallerClass(int depth) {
        throw new UnsupportedOperationException();
    }

    public static boolean quickCheckMemberAccess(Class<?> memberClass, int modifiers) {
        throw new UnsupportedOperationException();
    }

    public static void ensureMemberAccess(Class<?> currentClass, Class<?> memberClass, Object target, int modifiers)
            throws IllegalAccessException {
        throw new UnsupportedOperationException();
    }
}
