package obnonex.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Utility methods for dealing with the Java Reflect classes.
 */
public final class ReflectUtils {

    /**
     * Shared empty array for looking up members that take no parameters, such as a no-argument
     * constructor.
     */
    public static final Class[] NO_ARGUMENT_TYPES = new Class[0];

    private ReflectUtils() {
    }

    /**
     * Creates an instance of an object.
     * @param className Name of the class.
     * @param parameterTypes Constructor parameter types.
     * @param args Constructor arguments.
     * @return Instance of the class.
     * @throws Exception
     */
    public static Object newInstance(String className, Class[] parameterTypes, Object... args) throws Exception {
        // Class.forName loads and initializes the class, so its static initializers run on first
        // use.
        Class clazz = Class.forName(className);
        // This finds only constructors declared by this class, including non-public ones.
        Constructor constructor = clazz.getDeclaredConstructor(parameterTypes);
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }

    /**
     * Invokes a method on an object instance.
     * @param clazz Class of which the method belongs.
     * @param instance Java object on which the method will be invoked.
     * @param methodName Name of method to invoke.
     * @param parameterTypes Method parameters types.
     * @param args Method arguments.
     * @return Result of the method invocation.
     * @throws Exception
     */
    public static Object invokeMethod(Class clazz, Object instance, String methodName, Class[] parameterTypes, Object... args) throws Exception {
        // getDeclaredMethod does not search superclasses, so clazz must be the class that declares
        // the method.
        Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        // Exceptions thrown by the target method arrive wrapped in InvocationTargetException.
        return method.invoke(instance, args);
    }

    /**
     * Invokes a static method on a class.
     * @param libClassName Name of Java class.
     * @param methodName Name of method to invoke.
     * @param parameterTypes Method parameter types.
     * @param args Method arguments.
     * @return Result of the method invocation.
     * @throws Exception
     */
    public static Object invokeStaticMethod(String libClassName, String methodName, Class[] parameterTypes, Object... args) throws Exception {
        Class libClass = Class.forName(libClassName);
        Method method = libClass.getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        // The null receiver works only for static methods; an instance method throws
        // NullPointerException here.
        return method.invoke(null, args);
    }

    /**
     * Returns an object stored in a static field of a Java class.
     * @param libClassName Name of the Java class.
     * @param fieldName Name of field in the Java class.
     * @return Value of field.
     * @throws Exception
     */
    public static Object getStaticObjectField(String libClassName, String fieldName) throws Exception {
        Class javaClass = Class.forName(libClassName);
        Field javaField = javaClass.getDeclaredField(fieldName);
        javaField.setAccessible(true);
        // A null receiver reads static fields only; an instance field throws NullPointerException.
        return javaField.get(null);
    }

}
