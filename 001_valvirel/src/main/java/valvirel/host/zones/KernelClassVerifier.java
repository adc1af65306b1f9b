/*
 * Builds, once at class initialization, a registry of bootstrap-loaded kernel classes from the
 * host property list. The classes are split into an allowed map and an excluded map, each keyed by
 * both dotted and slash names, and the registry is then checked for a set of core JDK and
 * reflection accessor classes. Query methods answer whether a name or Class is a kernel, excluded,
 * reflection-inflation or magic JVM class. verifyKernelClass walks a class and its superclasses,
 * requiring each allowed field, constructor and method to use guest-matching types or else have a
 * guest trap or hook. The loadClass verifiers filter what host and guest loaders may see, and
 * failures are reported through BuiltInSelfTest.
 */
package valvirel.host.zones;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.InvokeHookInfo;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.utils.ReflectionUtils;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.HostProperties;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.reflect.ReflectBackend;
import valvirel.host.zones.recompiler.LunicoreHookConsumer;

/**
 * JVC host related kernel class verifier.
 */
@Inaccessible
public final class KernelClassVerifier {

    /**
     * Names as HostProperties supplies them, sorted in place during static initialization;
     * getKernelClassList hands out clones so callers cannot reorder this array.
     */
    private static final String[] KERNEL_CLASS_LIST;
    /**
     * Allowed kernel classes, each stored twice: under its dotted name and under its slash name.
     * For example, java.lang.String is stored as "java.lang.String" and as "java/lang/String", so
     * lookups by either form succeed.
     */
    private static final HashMap<String, Class> KERNEL_CLASSES;
    /**
     * Listed classes that BootInfo rejects for the running Java version, keyed the same two ways.
     * They count as acceptable superclasses in checkThisClassAndSuperClasses, but isKernelClass
     * rejects them.
     */
    private static final HashMap<String, Class> EXCLUDED_KERNEL_CLASSES;
    /**
     * The trailing dot makes startsWith match only names inside the encoded package, not names
     * that merely share its text as a prefix.
     */
    private static final String NSLR_PACKAGE;
    private static final Class MAGIC_ACCESSOR_IMPL;

    /**
     * Read once at class initialization; it turns the host-side rejection of non-kernel java.*
     * names into a plain ClassNotFoundException with no self-test report.
     */
    private static final boolean SUPPORT_DYNATRACE = Flag.getBoolean("com.obnonex.SupportDynatrace");

    static {
        NSLR_PACKAGE = NSLRManager.getEncodedPrefix() + ".";

        KERNEL_CLASS_LIST = HostProperties.getKernelClassList();
        Arrays.sort(KERNEL_CLASS_LIST);

        KERNEL_CLASSES = new HashMap<String, Class>(KERNEL_CLASS_LIST.length);
        EXCLUDED_KERNEL_CLASSES = new HashMap<String, Class>(KERNEL_CLASS_LIST.length);
        for (String className : KERNEL_CLASS_LIST)
        {
            try
            {
                String dottedName = className.replace('/', '.');
                // A null loader selects the bootstrap loader, and initialize=true runs each listed
                // class's static initializer right here.
                Class kernelClass = Class.forName(dottedName, true, null);
                // Every listed class is loaded, and BootInfo only decides which of the two maps
                // receives it.
                if (BootInfo.getBootInfo().isLunicoreClassAllowedForCurrentJavaVersion(dottedName)) {
                    KERNEL_CLASSES.put(kernelClass.getName(), kernelClass);
                    KERNEL_CLASSES.put(kernelClass.getName().replace('.', '/'), kernelClass);
                } else {
                    EXCLUDED_KERNEL_CLASSES.put(kernelClass.getName(), kernelClass);
                    EXCLUDED_KERNEL_CLASSES.put(kernelClass.getName().replace('.', '/'), kernelClass);
                }
            }
            catch (ClassNotFoundException cnfe)
            {
                // The returned value is not thrown here, so if the report returns, the loop goes
                // on and this name ends up in neither map.
                BuiltInSelfTest.CLASSLOADING.fail(cnfe);
            }
        }

        try
        {
            // Each of these core classes must already be in the allowed map. isKernelClass(Class)
            // also requires a null class loader, so a copy of one of them from any other loader
            // fails this check.
            for (Class clazz : new Class[] {
                    Object.class,
                    Class.class,
                    String.class,
                    Boolean.class,
                    Byte.class,
                    Short.class,
                    Character.class,
                    Float.class,
                    Integer.class,
                    Double.class,
                    Long.class,
                    Throwable.class,
                    ClassCastException.class,
                    NullPointerException.class,
                    IllegalArgumentException.class,
                    InvocationTargetException.class,
                    JREInfo.getHostInfo().isJava8Minus() ? Class.forName("sun.reflect.ConstructorAccessorImpl") : Class.forName("jdk.internal.reflect.ConstructorAccessorImpl"),
                    JREInfo.getHostInfo().isJava8Minus() ? Class.forName("sun.reflect.MethodAccessorImpl") : Class.forName("jdk.internal.reflect.MethodAccessorImpl"),
            })
            {
                if (!isKernelClass(clazz))
                {
                    BuiltInSelfTest.CLASSLOADING.fail("Illegal class '" + clazz + "'");
                }
            }

            // Loaded from the bootstrap loader without initialization. A ClassNotFoundException
            // from this lookup or from the accessor lookups above is thrown, which aborts class
            // initialization.
            MAGIC_ACCESSOR_IMPL = JREInfo.getHostInfo().isJava8Minus() ? Class.forName("sun.reflect.MagicAccessorImpl", false, null) 
                                                                       : Class.forName("jdk.internal.reflect.MagicAccessorImpl", false, null);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw BuiltInSelfTest.CLASSLOADING.fail(cnfe);
        }
    }

    public static String[] getKernelClassList()
    {
        return KERNEL_CLASS_LIST.clone();
    }

    /**
     * Because of the two keys, the array holds each class twice; with only java.lang.Object
     * allowed, its length is 2.
     */
    public static Class[] getKernelClasses()
    {
        return KERNEL_CLASSES.values().toArray(new Class[KERNEL_CLASSES.size()]);
    }

    /**
     * This counts map keys, which is twice the number of distinct classes for any class that lives
     * in a package.
     */
    public static int getKernelClassCount()
    {
        return KERNEL_CLASSES.size();
    }

    /**
     * Iterates the live map values, so each class is visited once per key.
     */
    public static Iterator<Class> getKernelClassIterator()
    {
        return KERNEL_CLASSES.values().iterator();
    }

    public static Enumeration<Class> getKernelClassEnumeration()
    {
        return Collections.enumeration(KERNEL_CLASSES.values());
    }

    /**
     * Unlike the String overload, this one checks the loader and unwraps arrays; an array's loader
     * is that of its element type, so guest arrays are already rejected here.
     */
    public static boolean isKernelClass(Class clazz)
    {
        //
        // A non null ClassLoader indicates a guest traversal of the Class or
        // a malicious attempt to masquerade as a kernel class.

        if (clazz.getClassLoader() != null)
        {
            return false;
        }

        //
        // Arrays are judged by their component type.

        while (clazz.isArray())
        {
            // For example, String[][] unwraps to String[] and then to String, while int[] unwraps
            // to int and is accepted as primitive.
            clazz = clazz.getComponentType();
        }

        return (clazz.isPrimitive() || KERNEL_CLASSES.containsKey(clazz.getName()));
    }

    /**
     * A pure name lookup with no loader check; dotted and slash names both match, and array or
     * primitive names match only if they are listed.
     */
    public static boolean isKernelClass(String name)
    {
        return KERNEL_CLASSES.containsKey(name);
    }

    public static boolean isExcludedKernelClass(String name)
    {
        return EXCLUDED_KERNEL_CLASSES.containsKey(name);
    }

    /**
     * Matches by name alone, whatever loader defined the class.
     */
    public static boolean isExcludedKernelClass(Class clazz)
    {
        return isExcludedKernelClass(clazz.getName());
    }

    public static Class getKernelClass(String name)
    {
        return KERNEL_CLASSES.get(name);
    }

    /**
     * The name must be an allowed kernel class and also appear in the version's accessor list:
     * three sun.reflect names on Java 8 and earlier, and five jdk.internal.reflect names on later
     * versions.
     */
    public static boolean isReflectionInflationClass(String name)
    {
        // Only kernel classes of the reflection accessor machinery qualify.

        if (isKernelClass(name))
        {
            if (JREInfo.getHostInfo().isJava8Minus()) {
                return name.equals("sun.reflect.MethodAccessor")     ||
                       name.equals("sun.reflect.MethodAccessorImpl") ||
                       name.equals("sun.reflect.MagicAccessorImpl");       
            }

            else {
                  return name.equals("jdk.internal.reflect.MethodAccessor")                    ||
                         name.equals("jdk.internal.reflect.ConstructorAccessorImpl")           || 
                         name.equals("jdk.internal.reflect.SerializationConstructorAccessorImpl") ||
                         name.equals("jdk.internal.reflect.MethodAccessorImpl")                || 
                         name.equals("jdk.internal.reflect.MagicAccessorImpl");
            }
        }

        return false;
    }

    /**
     * Kernel classes always yield false, even those inside java.lang.invoke. Other classes qualify
     * through the package prefix or by being assignable to MagicAccessorImpl.
     */
    public static boolean isMagicJVMClass(Class clazz)
    {
        if (!isKernelClass(clazz))
        {
            return (clazz.getName().startsWith("java.lang.invoke.") || isMagicAccessorImplClass(clazz));
        }

        return false;
    }

    public static boolean isMagicJVMClass(String name)
    {
        if (!isKernelClass(name))
        {
            //
            // Check for java.lang.invoke
            if (name.startsWith("java.lang.invoke."))
            {
                return true;
            }

            //
            // Check for subclasses of MagicAccessorImpl
            if (isMagicAccessorImplClass(name))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * isAssignableFrom is true for MagicAccessorImpl itself as well as for its subclasses.
     */
    public static boolean isMagicAccessorImplClass(Class clazz)
    {
        return MAGIC_ACCESSOR_IMPL.isAssignableFrom(clazz);
    }

    public static boolean isMagicAccessorImplClass(String name)
    {
        // The prefix filter keeps unrelated names from being resolved. Only names in the version's
        // reflection package are looked up, without initialization, and an unknown name yields
        // false.
        if (!name.startsWith(JREInfo.getHostInfo().isJava8Minus() ? "sun.reflect." : "jdk.internal.reflect.")) {
            return false;
        }

        try {
            return isMagicAccessorImplClass(Class.forName(name, false, null));
        } catch (ClassNotFoundException cnfe) {
            return false;
        }
    }

    /**
     * Non-magic names give null. A java.lang.invoke name that the bootstrap loader cannot find
     * still throws ClassNotFoundException.
     */
    public static Class getMagicJVMClass(String name) throws ClassNotFoundException
    {
        if (isMagicJVMClass(name))
        {
            return Class.forName(name, false, null);
        }

        return null;
    }

    /**
     * There are three outcomes: classes from a ClassLoaderBackend are skipped, bootstrap kernel
     * classes get a full hierarchy walk, and anything else throws whatever failIfEnabled returns.
     */
    public static void verifyKernelClass(Class clazz)
    {
        ClassLoader loader = clazz.getClassLoader();

        if (loader instanceof ClassLoaderBackend)
        {
            // Classes of a class loader backend are not verified.
        }
        else if (loader == null && isKernelClass(clazz))
        {
            checkThisClassAndSuperClasses(clazz);
        }
        else
        {
            throw BuiltInSelfTest.CLASSLOADING.failIfEnabled("Invalid kernel class '" + clazz.getName() + "' loaded by '" + loader + "'");
        }
    }

    /**
     * Names outside java.* and java.* kernel names pass through unchanged, even when clazz is
     * null.
     */
    public static Class verifyLoadClassForHost(String name, Class clazz) throws ClassNotFoundException
    {
        if (name.startsWith("java.") && !isKernelClass(name))
        {
            // We prevent any attempt by the host to load java.* classes
            // that are not kernel classes.
            if (SUPPORT_DYNATRACE)
            {
                throw new ClassNotFoundException(name);
            }

            throw illegalLoadClass(name, clazz, true);
        }

        return clazz;
    }

    /**
     * Accepts only a non-null class whose name is not a non-kernel name inside the encoded
     * package; every other case throws ClassNotFoundException.
     */
    public static Class verifyLoadClassForGuest(String name, Class clazz) throws ClassNotFoundException
    {
        if (verifyFindLoadedClassForGuest(name, clazz) != null) {
            return clazz;
        }

        throw illegalLoadClass(name, clazz, false);
    }

    /**
     * A null result means not loaded, both when clazz is null and when the name is an
     * encoded-package name outside the kernel set, so guests cannot see such classes.
     */
    public static Class verifyFindLoadedClassForGuest(String name, Class clazz)
    {
        if (clazz != null)
        {
            if (name.startsWith(NSLR_PACKAGE) && !isKernelClass(name))
            {
                return null;
            }

            return clazz;
        }

        return null;
    }

    /**
     * The report goes out only when the CLASSLOADING self-test is enabled. The exception is then
     * returned, not thrown, and the caller throws it.
     */
    private static ClassNotFoundException illegalLoadClass(String name, Class clazz, boolean host)
    {
        if (BuiltInSelfTest.CLASSLOADING.isEnabled())
        {
            BuiltInSelfTest.RECOMPILER.fail(null,
                                            "Illegal NSLR encoding for ",
                                            (host ? "host" : "guest"),
                                            " loadClass() call of name '",
                                            name,
                                            "' for class '",
                                            String.valueOf(clazz),
                                            "' loaded by ",
                                            String.valueOf(clazz == null ? null : clazz.getClassLoader()));
        }

        return new ClassNotFoundException(name);
    }

    private static void checkThisClassAndSuperClasses(Class clazz)
    {
        // Walks from clazz up to Object. At each level it checks the modifiers and set membership
        // first, then the members declared at that level.
        for (Class current = clazz; current != null; current = current.getSuperclass())
        {
            int modifiers = current.getModifiers();

            // Top-level classes cannot be protected, so this catches nested classes declared
            // protected.
            if (!Modifier.isPublic(modifiers) && Modifier.isProtected(modifiers))
            {
                throw BuiltInSelfTest.CLASSLOADING.failIfEnabled("Invalid modifiers '" + modifiers + "' for class '" + current.getName() + "'");
            }
            
            // isKernelClass(current) also requires the bootstrap loader, so a superclass from any
            // other loader fails unless its name is in the excluded set.
            if (!isKernelClass(current) && !isExcludedKernelClass(current) ) {
                throw BuiltInSelfTest.CLASSLOADING.failIfEnabled("Illegal super class '" + current + "' of '" + clazz + "'");
            }

            checkFields(current);
            checkConstructors(current);
            checkMethods(current);
        }
    }

    private static void checkFields(Class clazz)
    {
        for (Field field : clazz.getDeclaredFields())
        {
            // Fields the reflect backend disallows are skipped. Every remaining field needs a
            // guest-matching type or a guest trap.
            if (!ReflectBackend.getReflectBackend().isAllowedField(field))
            {
                continue;
            }

            //
            // A field whose type does not match the guest needs a guest trap.

            Class<?> fieldType = field.getType();

            if (isGuestMatch(fieldType) || ReflectBackend.getReflectBackend().lookupGuestTrap(field) != null)
            {
                continue;
            }

            throw BuiltInSelfTest.CLASSLOADING.failIfEnabled(field);
        }
    }

    private static void checkConstructors(Class clazz)
    {
        for (Constructor c : clazz.getDeclaredConstructors())
        {
            // Only constructors the reflect backend allows are checked for hooks.
            if (!ReflectBackend.getReflectBackend().isAllowedConstructor(c))
            {
                continue;
            }

            verifyConstructorHook(c);
        }
    }

    private static void checkMethods(Class clazz)
    {
        for (Method m : clazz.getDeclaredMethods())
        {
            // Only methods the reflect backend allows are checked for hooks.
            if (!ReflectBackend.getReflectBackend().isAllowedMethod(m))
            {
                continue;
            }

            verifyMethodHook(m);
        }
    }

    private static boolean isGuestMatch(Class clazz)
    {
        // Arrays are judged by their element type, and primitives always match.
        while (clazz.isArray())
        {
            clazz = clazz.getComponentType();
        }

        if (clazz.isPrimitive())
        {
            return true;
        }

        // The name is decoded and looked up among guest classes the bootstrap loader has already
        // loaded. For example, if a guest String is loaded, only that exact Class object matches.
        String name = NSLRManager.decodeName(clazz.getName());
        Class bootClass = BootstrapClassLoader.getBootstrapClassLoader().findLoadedGuestClass(name);

        if (bootClass != null)
        {
            return (bootClass == clazz);
        }

        // If no guest class of that name is loaded, the type matches only when it is a kernel
        // class.
        return isKernelClass(clazz);
    }

    private static void verifyConstructorHook(Constructor c)
    {
        Class[] parameterTypes = c.getParameterTypes();

        for (Class clazz : parameterTypes)
        {
            if (!isGuestMatch(clazz))
            {
                // Without a Lunicore hook for the declaring class, a guest trap is required. With
                // a hook, that hook must contain this constructor.
                MemberInfo hook = LunicoreHookConsumer.getHook(c.getDeclaringClass().getName());
                if ((hook == null) && ReflectBackend.getReflectBackend().lookupGuestTrap(c) == null)
                {
                    throw BuiltInSelfTest.CLASSLOADING.failIfEnabled(c);
                }

                if ((hook != null) && (hook.getMember(new MemberInfo(c)) == null))
                {
                    throw BuiltInSelfTest.CLASSLOADING.failIfEnabled(c);
                }
            }
        }
    }

    private static void verifyMethodHook(Method method)
    {
        //
        // A non-mappable parameter type requires an invoke hook.

        Class[] parameterTypes = method.getParameterTypes();

        // The first mismatching parameter triggers the invoke-hook check and ends the method. The
        // return type is examined only if every parameter matches, and void is never checked.
        for (Class clazz : parameterTypes)
        {
            if (!isGuestMatch(clazz))
            {
                verifyInvokeHook(method);

                return;
            }
        }

        //
        // A non-mappable return type requires an invoke hook.

        Class returnType = method.getReturnType();

        if (returnType != void.class && !isGuestMatch(returnType))
        {
            verifyInvokeHook(method);

            return;
        }
    }

    private static void verifyInvokeHook(Method method)
    {
        // Default methods of CharSequence and every printStackTrace overload on Throwable
        // subclasses are exempt from the hook requirement.
        if (method.getDeclaringClass() == CharSequence.class &&
            ReflectionUtils.isDefaultMethod(method))
        {
            return;
        }

        if (Throwable.class.isAssignableFrom(method.getDeclaringClass()) && method.getName().equals("printStackTrace"))
        {
            return;
        }

        int modifiers = method.getModifiers();

        // A public or protected method needs a recompiler invoke hook for its declaring class
        // whose onInvoke gives a non-null result. Package-private and private methods instead need
        // a guest trap.
        if (Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers))
        {
            InvokeHookInfo hookInfo = BootstrapClassLoader.getBootstrapClassLoader().getRecompiler().getInvokeHook(method.getDeclaringClass());

            if (hookInfo == null || hookInfo.onInvoke(new MemberInfo(method), null) == null)
            {
                throw BuiltInSelfTest.CLASSLOADING.failIfEnabled(method);
            }
        }
        else if (ReflectBackend.getReflectBackend().lookupGuestTrap(method) == null)
        {
            throw BuiltInSelfTest.CLASSLOADING.failIfEnabled(method);
        }
    }

}
