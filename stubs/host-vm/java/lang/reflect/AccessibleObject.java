// Compile-only stand-in: the guest Java 8 JRE's java.lang.reflect.AccessibleObject.checkAccess
// (Class, Class, Object, int) (JDK 17's takes a Class as third parameter); merged into the opened JDK
// by build/opened-jdk for compiling the host layer; never run, never shipped. Only the members the
// layer calls.
package java.lang.reflect;

public class AccessibleObject {

    public void checkAccess(Class<?> caller, Class<?> clazz, Object obj, int modifiers) throws IllegalAccessException {
        throw new UnsupportedOperationException();
    }
}
