/*
 * Provides static counterparts for methods of MethodHandle, MethodHandles, MethodHandles.Lookup
 * and MethodType. Each public method is annotated with the JVM descriptor of the JDK method it
 * corresponds to. Most of them turn List arguments into arrays, or reflective objects into their
 * attached backends, and then delegate to InvokeDynamicBackend; a few call the Lookup directly.
 * findStatic and findVirtual first ask lookupTrapMethod, which can fail the lookup or answer it
 * from the class's own declared methods, and they fall back to the backend when it returns null.
 * fromMethodDescriptorString checks the parsed types afterwards with checkTypeNotPresentException,
 * which applies the same isObnonexClass test.
 */
package valvirel.handle.lang.invoke;

import sylara.unsafe.Inaccessible;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import valvirel.core.recompiler.InvokeHookFor;
import valvirel.handle.lang.ClassHandle;
import valvirel.handle.lang.reflect.ConstructorHooks;
import valvirel.handle.lang.reflect.FieldHooks;
import valvirel.handle.lang.reflect.MethodHooks;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.lang.invoke.InvokeDynamicBackend;
import valvirel.host.lang.reflect.ConstructorBackend;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.lang.reflect.MethodBackend;
import valvirel.host.lunicore.LunicoreHelperBackend;
import valvirel.unsafe.IntrinsicImpl;

/**
 * Holds no state: every member is static, so the hooks can be called in any order and from any
 * thread, as far as this class is concerned.
 */
@Inaccessible
public final class InvokeDynamicHooks {

    /**
     * Returns a handle that overrides the normal lookup, or null to let the caller use the
     * backend. The order matters: classes matching isObnonexClass always fail with
     * NoSuchMethodException, even if they also have no class loader. Classes with a non-null
     * loader, and loaderless classes that are not LunicoreHelperBackend classes, give null.
     */
    private static MethodHandle lookupTrapMethod(
            final MethodHandles.Lookup lookup, final Class<?> targetClass, final String name, final MethodType type, final boolean isSpecial)
            throws NoSuchMethodException, IllegalAccessException {
        // A null result here covers two cases that callers treat the same way: no trap applies, or
        // lookupLunicoreMethod found no matching method. In both cases findStatic and findVirtual
        // ask the backend instead. The isSpecial argument is not read.
        return BootstrapClassLoader.isObnonexClass(targetClass.getName())
                ? throwNoSuchMethod(targetClass, name, type)
                : ClassHandle.getClassLoaderSafe(targetClass) != null
                ? null
                : !LunicoreHelperBackend.isLunicoreClass(targetClass)
                ? null
                : lookupLunicoreMethod(lookup, targetClass, name, type.parameterArray(), type.returnType());
    }

    /**
     * Finds the method by exact signature and turns it into a handle through the backend. It
     * returns null when nothing matches, which lets lookupTrapMethod fall through to the normal
     * backend lookup.
     */
    private static MethodHandle lookupLunicoreMethod(
            final MethodHandles.Lookup lookup, final Class<?> targetClass, final String name, final Class<?>[] parameterTypes, final Class<?> returnType)
            throws IllegalAccessException {
        // Walks from targetClass up the superclass chain, so a match in a subclass wins over one
        // in a superclass. Interfaces are not searched, because only getSuperclass is followed.
        // The return type is compared by identity, so an override whose return type differs does
        // not match the requested type.
        for (Class<?> currentClass = targetClass; currentClass != null; currentClass = currentClass.getSuperclass())
            for (final Method method : currentClass.getDeclaredMethods())
                if (name.equals(method.getName())
                && Arrays.equals(parameterTypes, method.getParameterTypes())
                && method.getReturnType() == returnType) {
                    // The handle is built from the method's attached backend and its current
                    // accessible flag, the same way the public unreflect hook builds one.
                    MethodHandle result = InvokeDynamicBackend.unreflect(lookup, InvokeDynamicHooks.getBackend(method), method.isAccessible());
                    // When the match is an instance method inherited from a superclass, the
                    // handle's first parameter is that superclass rather than targetClass. For
                    // example, a lookup on B that finds a method declared in A gives (A)void, and
                    // explicitCastArguments retypes it to (B)void, so the handle's type names the
                    // class that was asked for. Static methods have no receiver and are returned
                    // as they are.
                    return Modifier.isStatic(method.getModifiers()) || result.type().parameterType(0) == targetClass
                            ? result
                            : MethodHandles.explicitCastArguments(result, result.type().changeParameterType(0, targetClass));
                }

        // Reached when no class in the chain declares a method with this name, parameter list and
        // return type.
        return null;
    }

    /**
     * Declared to return MethodHandle only so it can sit inside lookupTrapMethod's conditional
     * expression; it always throws. The message joins the class name, method name and the
     * MethodType's string form, for example "p.Foo.bar(int)void".
     */
    private static MethodHandle throwNoSuchMethod(final Class<?> targetClass, final String name, final MethodType type)
            throws NoSuchMethodException {
        throw new NoSuchMethodException(targetClass.getName() + "." + name + type);
    }

    /**
     * Strips every array dimension before testing, so Foo[][] is checked as Foo. Primitive types
     * and their arrays end on the primitive's name.
     */
    private static void checkTypeNotPresentException(final Class<?> type) {
        Class<?> t = type;

        while (t.isArray())
            t = t.getComponentType();

        // A matching element type is reported as TypeNotPresentException, with a
        // ClassNotFoundException for the same name as its cause.
        if (BootstrapClassLoader.isObnonexClass(t.getName()))
            throw new TypeNotPresentException(t.getName(), new ClassNotFoundException(t.getName()));
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodHandle.invokeWithArguments(Ljava/util/List;)Ljava/lang/Object;")
    public static Object invokeWithArguments(final MethodHandle mh, final List<?> arguments) throws Throwable {
        // The backend takes an array, so the list is copied with toArray; a null list is passed on
        // as a null array rather than failing here.
        return InvokeDynamicBackend.invokeWithArguments(mh, arguments != null ? arguments.toArray() : null);
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodHandles.dropArguments(Ljava/lang/invoke/MethodHandle;ILjava/util/List;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle dropArguments(
            final MethodHandle mh, final int pos, final List<Class<?>> valueTypes) {
        // Same List-to-array conversion as invokeWithArguments, using a Class<?>[] of the list's
        // size so the backend gets an exact-length typed array. The appendParameterTypes,
        // insertParameterTypes and methodType hooks below repeat this pattern.
        return InvokeDynamicBackend.dropArguments(
                mh, pos, valueTypes != null ? valueTypes.toArray(new Class<?>[valueTypes.size()]) : null);
    }

    @InvokeHookFor(
            method = "java/lang/invoke/MethodHandles.arrayElementGetter(Ljava/lang/Class;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle arrayElementGetter(final Class<?> arrayClass) {
        try {
            // Delegates to the JDK. On rejection it replaces the exception with one whose message
            // names the argument; the original exception is not kept as the cause.
            // arrayElementSetter does the same.
            return MethodHandles.arrayElementGetter(arrayClass);
        }
        catch (final IllegalArgumentException e) {
            throw new IllegalArgumentException("not an array: " + arrayClass);
        }
    }

    @InvokeHookFor(
            method = "java/lang/invoke/MethodHandles.arrayElementSetter(Ljava/lang/Class;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle arrayElementSetter(final Class<?> arrayClass) {
        try {
            return MethodHandles.arrayElementSetter(arrayClass);
        }
        catch (final IllegalArgumentException e) {
            throw new IllegalArgumentException("not an array: " + arrayClass);
        }
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodHandles$Lookup.bind(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle bind(
            final MethodHandles.Lookup lookup, final Object receiver, final String name, final MethodType type)
            throws NoSuchMethodException, IllegalAccessException {
        // bind and the find* hooks for constructors and fields go straight to the Lookup. They
        // skip lookupTrapMethod and the backend; only findStatic and findVirtual consult the trap.
        return lookup.bind(receiver, name, type);
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodHandles$Lookup.findConstructor(Ljava/lang/Class;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle findConstructor(
            final MethodHandles.Lookup lookup, final Class<?> returnType, final MethodType type)
            throws NoSuchMethodException, IllegalAccessException {
        return lookup.findConstructor(returnType, type);
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodHandles$Lookup.findGetter(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle findGetter(
            final MethodHandles.Lookup lookup, final Class<?> refc, final String name, final Class<?> type)
            throws NoSuchFieldException, IllegalAccessException {
        return lookup.findGetter(refc, name, type);
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodHandles$Lookup.findSetter(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle findSetter(
            final MethodHandles.Lookup lookup, final Class<?> refc, final String name, final Class<?> type)
            throws NoSuchFieldException, IllegalAccessException {
        return lookup.findSetter(refc, name, type);
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodHandles$Lookup.findSpecial(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/Class;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle findSpecial(
            final MethodHandles.Lookup lookup, final Class<?> refc, final String name,
            final MethodType type, final Class<?> callerClass) throws NoSuchMethodException, IllegalAccessException {
        return lookup.findSpecial(refc, name, type, callerClass);
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodHandles$Lookup.findStatic(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle findStatic(
            final MethodHandles.Lookup lookup, final Class<?> refc, final String name, final MethodType type)
            throws NoSuchMethodException, IllegalAccessException {
        // The trap must be checked before the backend, because it is the only path that makes
        // isObnonexClass classes fail with NoSuchMethodException.
        final MethodHandle trap = lookupTrapMethod(lookup, refc, name, type, false);
        return trap != null ? trap : InvokeDynamicBackend.findStatic(lookup, refc, name, type);
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodHandles$Lookup.findStaticGetter(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle findStaticGetter(
            final MethodHandles.Lookup lookup, final Class<?> refc, final String name, final Class<?> type)
            throws NoSuchFieldException, IllegalAccessException {
        return lookup.findStaticGetter(refc, name, type);
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodHandles$Lookup.findStaticSetter(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle findStaticSetter(
            final MethodHandles.Lookup lookup, final Class<?> refc, final String name, final Class<?> type)
            throws NoSuchFieldException, IllegalAccessException {
        return lookup.findStaticSetter(refc, name, type);
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodHandles$Lookup.findVirtual(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle findVirtual(
            final MethodHandles.Lookup lookup, final Class<?> refc, final String name, final MethodType type)
            throws NoSuchMethodException, IllegalAccessException {
        final MethodHandle trap = lookupTrapMethod(lookup, refc, name, type, false);
        return trap != null ? trap : InvokeDynamicBackend.findVirtual(lookup, refc, name, type);
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodHandles$Lookup.unreflect(Ljava/lang/reflect/Method;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle unreflect(final MethodHandles.Lookup lookup, final Method method)
            throws IllegalAccessException {
        // The getBackend overload is chosen by the argument's static type: Method, Field or
        // Constructor. The object's own isAccessible flag is passed along with its backend so the
        // backend can honour setAccessible. The unreflect hooks below follow the same pattern.
        return InvokeDynamicBackend.unreflect(lookup, getBackend(method), method.isAccessible());
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodHandles$Lookup.unreflectConstructor(Ljava/lang/reflect/Constructor;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle unreflectConstructor(final MethodHandles.Lookup lookup, final Constructor<?> c)
            throws IllegalAccessException {
        return InvokeDynamicBackend.unreflectConstructor(lookup, getBackend(c), c.isAccessible());
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodHandles$Lookup.unreflectGetter(Ljava/lang/reflect/Field;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle unreflectGetter(final MethodHandles.Lookup lookup, final Field field)
            throws IllegalAccessException {
        return InvokeDynamicBackend.unreflectGetter(lookup, getBackend(field), field.isAccessible());
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodHandles$Lookup.unreflectSetter(Ljava/lang/reflect/Field;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle unreflectSetter(final MethodHandles.Lookup lookup, final Field field)
            throws IllegalAccessException {
        return InvokeDynamicBackend.unreflectSetter(lookup, getBackend(field), field.isAccessible());
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodHandles$Lookup.unreflectSpecial(Ljava/lang/reflect/Method;Ljava/lang/Class;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle unreflectSpecial(
            final MethodHandles.Lookup lookup, final Method method, final Class<?> specialCaller)
            throws IllegalAccessException {
        return InvokeDynamicBackend.unreflectSpecial(
                lookup, getBackend(method), specialCaller, method.isAccessible());
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodHandles$Lookup.lookupModes()I")
    public static int lookupModes(final MethodHandles.Lookup lookup) {
        // Keeps only the four lowest mode bits, which are PUBLIC, PRIVATE, PROTECTED and PACKAGE
        // in java.lang.invoke. For example, 0x1f becomes 0xf, dropping the 0x10 MODULE bit.
        return lookup.lookupModes() & 0xf;
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodType.appendParameterTypes(Ljava/util/List;)Ljava/lang/invoke/MethodType;")
    public static MethodType appendParameterTypes(
            final MethodType type, final List<Class<?>> parameterTypes) {
        return InvokeDynamicBackend.appendParameterTypes(
                type, parameterTypes != null ? parameterTypes.toArray(new Class<?>[parameterTypes.size()]) : null);
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodType.fromMethodDescriptorString(Ljava/lang/String;Ljava/lang/ClassLoader;)Ljava/lang/invoke/MethodType;")
    public static MethodType fromMethodDescriptorString(
            final String descriptor, ClassLoader loader) throws IllegalArgumentException, TypeNotPresentException {
        // A null loader is replaced by the bootstrap loader before its attached backend is looked
        // up, so the backend always receives a backend object taken from a real loader.
        if (loader == null) loader = PrivilegedAccessor.getBootstrapClassLoader();
        final MethodType result = InvokeDynamicBackend.fromMethodDescriptorString(descriptor, PrivilegedAccessor.getBackend(loader));
        // The check runs only after the backend has parsed the whole descriptor. It goes through
        // the parameters in order and then the return type, so the first offending type found is
        // the one reported.
        for (int i = 0; i < result.parameterCount(); ++i) checkTypeNotPresentException(result.parameterType(i));
        checkTypeNotPresentException(result.returnType());
        return result;
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodType.toMethodDescriptorString()Ljava/lang/String;")
    public static String toMethodDescriptorString(final MethodType type) {
        return InvokeDynamicBackend.toMethodDescriptorString(type);
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodType.insertParameterTypes(ILjava/util/List;)Ljava/lang/invoke/MethodType;")
    public static MethodType insertParameterTypes(
            final MethodType type, final int num, final List<Class<?>> parameterTypes) {
        return InvokeDynamicBackend.insertParameterTypes(
                type, num, parameterTypes != null ? parameterTypes.toArray(new Class<?>[parameterTypes.size()]) : null);
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodType.methodType(Ljava/lang/Class;Ljava/util/List;)Ljava/lang/invoke/MethodType;")
    public static MethodType methodType(
            final Class<?> returnType, final List<Class<?>> parameterTypes) {
        return InvokeDynamicBackend.methodType(
                returnType, parameterTypes != null ? parameterTypes.toArray(new Class<?>[parameterTypes.size()]) : null);
    }

    @IntrinsicImpl(
            alias = "java/lang/invoke/MethodType.parameterList()Ljava/util/List;")
    public static List parameterList(final MethodType type) {
        // Arrays.asList wraps the array without copying it. The list has a fixed size, so add and
        // remove throw, while set writes through to the array. A null array stays null.
        final Class<?>[] parameterTypes = InvokeDynamicBackend.parameterList(type);
        return parameterTypes != null
                ? Arrays.asList(parameterTypes)
                : null;
    }

    /**
     * These three overloads route each reflective type to the hooks class that keeps its attached
     * backend.
     */
    private static MethodBackend getBackend(final Method method) {
        return MethodHooks.getAttachedBackend(method);
    }

    private static FieldBackend getBackend(final Field field) {
        return FieldHooks.getAttachedBackend(field);
    }

    private static ConstructorBackend getBackend(final Constructor<?> constructor) {
        return ConstructorHooks.getAttachedBackend(constructor);
    }

    /**
     * Gives access to the ClassLoader members used by fromMethodDescriptorString: the bootstrap
     * loader, used as the fallback for a null loader, and the backend attached to a loader.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        static ClassLoader getBootstrapClassLoader() {
            return ClassLoader.bootstrapClassLoader;
        }

        static ClassLoaderBackend getBackend(final ClassLoader classLoader) {
            return classLoader.attachedBackend;
        }
    }
}
