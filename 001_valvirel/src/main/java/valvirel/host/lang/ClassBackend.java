/*
 * Host-side handlers for java.lang.Class operations, all static, that sort classes by their
 * defining loader and filter class lists to match. Class lists from the instrumentation API are
 * cut down to kernel classes or application classes. An application class is one whose element
 * type was defined by a ClassLoaderBackend and that passes the name and annotation-loader checks
 * in isApplicationClass. Class initialization goes through Unsafe or, when the
 * UseClassForNameInitialize flag is set, through Class.forName with the class's own loader.
 * Signature, type-annotation and reflective-instance work is handed to AttributeUtils and
 * GuestReflectionFilter.
 */
package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.ReentrantQueue;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.AnnotationClassLoader;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.HostInit;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.reflect.GuestReflectionFilter;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.utils.AttributeUtils;

/**
 * Redirector for java.lang.Class
 */
@Inaccessible
public final class ClassBackend {

    /** Initializes classes through Class.forName, when activated. */
    private static final boolean USE_CLASS_FOR_NAME_INITIALIZE
            = Flag.getBoolean("com.obnonex.UseClassForNameInitialize");

    public static Class[] getInitiatedGuestClasses(ClassLoaderBackend cl) {
        Class<?>[] classes =
                HostInit.getInstrumentationAPI().getInitiatedClasses((ClassLoader) cl);
        // The initial capacity only sizes the list; copySafeGuestClasses adds a subset of the
        // input, so the returned array is never longer than the instrumentation result.
        ArrayList<Class<?>> ret = new ArrayList<Class<?>>(
                classes.length + KernelClassVerifier.getKernelClassCount());
        copySafeGuestClasses(classes, ret);

        return ret.toArray(new Class[ret.size()]);
    }

    public static Class[] getAllLoadedGuestClasses() {
        Class<?>[] classes =
                HostInit.getInstrumentationAPI().getAllLoadedClasses();
        ArrayList<Class<?>> ret = new ArrayList<Class<?>>(
                classes.length + KernelClassVerifier.getKernelClassCount());
        copySafeGuestClasses(classes, ret);

        return ret.toArray(new Class[ret.size()]);
    }

    /**
     * Appends each class accepted by isSafeGuestClass in input order; a null input array adds
     * nothing, and null entries are rejected by isSafeGuestClass.
     */
    private static void copySafeGuestClasses(Class<?>[] classes,
                                             ArrayList<Class<?>> ret) {
        if (classes != null) {
            for (Class<?> c : classes) {
                if (isSafeGuestClass(c)) {
                    ret.add(c);
                }
            }
        }
    }

    /**
     * Kernel classes as reported by KernelClassVerifier pass first, otherwise the class must
     * satisfy isApplicationClass; null is rejected before either check.
     */
    public static boolean isSafeGuestClass(Class c) {
        return null != c &&
                (KernelClassVerifier.isKernelClass(c) || isApplicationClass(c));
    }

    public static boolean isNotArrayAndNotSythetic(Class clazz) {
        return clazz.isArray() == clazz.isSynthetic();
    }

    /**
     * Check if the given class can be accessed by guest
     */
    public static boolean isApplicationClass(Class clazz) {

        if (clazz == null) {
            return false;
        }

        // All arrays are considered in the same way.
        // Just workout who is the element of any array.
        for (; clazz.isArray(); clazz = clazz.getComponentType()) ;

        // After the loop clazz is the innermost element type, so String[][] is judged as String
        // and a primitive array as its primitive, whose loader is null.
        ClassLoader classLoader = clazz.getClassLoader();

        if (!(classLoader instanceof valvirel.host.ClassLoaderBackend)) {
            // This includes primitives, which have null as ClassLoader
            return false;
        }

        // Classes whose names BootstrapClassLoader.isObnonexClass accepts are excluded even when a
        // backend loader loaded them.
        if (BootstrapClassLoader.isObnonexClass(clazz.getName())) {
            return false;
        }

        // Do not select annotation classloader
        if (!(classLoader instanceof AnnotationClassLoader)) {
            return true;
        }

        // Do not select annotation types from annotation classloader
        return clazz.isAnnotation();
    }

    /**
     * Hidden constructor to avoid instances.
     */
    private ClassBackend() {
        // Throwing here means even reflective instantiation cannot produce an instance.
        throw new AssertionError("ClassBackend cannot be instantiated");
    }

    public static String getGenericSignature(Class cls) {
        return AttributeUtils.getGenericSignature(cls);
    }

    public static byte[] getTypeAnnotationBytes(Class cls) {
        return AttributeUtils.getTypeAnnotationBytes(cls);
    }

    public static Class forNameForPrimitiveArrayClass(String name, boolean initialize)
            throws
            ClassNotFoundException {
        // Only names made of one or more '[' followed by exactly one character pass these checks.
        // For example, "[[I" gives i=2 and len=3 and passes, while "[Ljava.lang.String;" fails
        // because len is not i+1.
        if (name == null || !name.startsWith("[")) {
            throw new ClassNotFoundException(name);
        }
        int i = 0, len = name.length();
        while (i < len && name.charAt(i) == '[') {
            i++;
        }
        if (i <= 0 || len != i + 1) {
            throw new ClassNotFoundException(name);
        }
        // A null loader makes Class.forName resolve through the bootstrap loader, where primitive
        // array classes are defined.
        return Class.forName(name, initialize, null);
    }


    public static void initializeClassForGuest(Class clazz) {
        UnsafeUtils.ensureClassInitialized(clazz);
    }

    /**
     * Chooses between the Unsafe path and Class.forName using the flag read once when ClassBackend
     * was loaded.
     */
    public static void forNameForInitialize(Class clazz) {
        if (USE_CLASS_FOR_NAME_INITIALIZE) {
            forNameForInitializeSlow(clazz);
        } else {
            initializeClassForGuest(clazz);
        }
    }

    private static void forNameForInitializeSlow(Class clazz) {
        try {
            // Initializing through the class's own loader must return the identical Class object;
            // a different result or a ClassNotFoundException is only reported through the
            // CLASSLOADING self test and is not rethrown here.
            if (Class.forName(clazz.getName(), true, clazz.getClassLoader()) != clazz) {
                BuiltInSelfTest.CLASSLOADING.failIfEnabled("Not the same");
            }
        } catch (ClassNotFoundException cnfe) {
            BuiltInSelfTest.CLASSLOADING.failIfEnabled(cnfe);
        }
    }

    public static Object newInstanceForGuest(
            Class clazz)
            throws
            InstantiationException, IllegalAccessException {
        return GuestReflectionFilter.newInstance(clazz);
    }

    /**
     * Returns the guest-side loader object exposed by the backend, or null for bootstrap classes
     * and for classes of any other loader.
     */
    public static Object getGuestLoaderFromGuestClass(Class clazz) {
        ClassLoader classLoader = clazz.getClassLoader();
        if (classLoader instanceof ClassLoaderBackend) {
            return ((ClassLoaderBackend) classLoader).getGuestClassLoader();
        }
        return null;
    }

    public static boolean isGuestClass(Class clazz) {
        return clazz != null && clazz.getClassLoader() instanceof ClassLoaderBackend;
    }

    public static boolean isHostBootstrapClassNoNull(Class clazz) {
        return clazz.getClassLoader() == null;
    }

    public static boolean isCurrentThreadDefiningThisClass(Class clazz) {
        return ReentrantQueue.isCurrentThreadDefiningThisClass(clazz);
    }

    /**
     * Containers are compared by identity, so an equal but distinct reference counts as a
     * different container; classes without a backend loader never match.
     */
    public static boolean isFromGivenJVC(Class clazz, ContainerReference container) {
        ClassLoader classLoader = clazz.getClassLoader();
        if (classLoader instanceof ClassLoaderBackend) {
            // If it's from the given class loader, it is from the same container
            return ((ClassLoaderBackend) classLoader).getContainerReference() == container;
        }
        return false;
    }

    public static Object newInstanceOf(
            Class clazz)
            throws
            InstantiationException, IllegalAccessException {
        // Calls the nullary constructor through Class.newInstance directly, without the
        // GuestReflectionFilter path used by newInstanceForGuest.
        Object r = clazz.newInstance();


        return r;
    }

    /**
     * Checks if a class has been loaded by the bootstrap class loader.
     *
     * @param clazz Class<?> to check
     * @return true if a core - otherwise false
     */
    public static boolean isPossibleLunicoreClass(Class clazz) {
        ClassLoader classLoader = clazz.getClassLoader();
        if (classLoader == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null if clazz.classLoader is not a ClassLoaderBackend.
     */
    @Deprecated
    public static ContainerReference getContainerReferenceFromClass(Class clazz) {
        ClassLoaderBackend bridge = getClassLoaderBackendFromClass(clazz);
        if (bridge == null) return null;
        return bridge.getContainerReference();
    }

    public static ClassLoaderBackend getClassLoaderBackendFromClass(Class clazz) {
        ClassLoader classLoader = clazz.getClassLoader();
        if (classLoader == null)
            // Bootstrap classes
            return null;
        else if (classLoader instanceof ClassLoaderBackend)
            return (ClassLoaderBackend) classLoader;
        else {
            return null;
        }
    }

    private static MethodAccess hasStaticInitializerMethodAccess = null;

    /**
     * The MethodAccess is built on the first call and reused afterwards. When the named method is
     * not supported on the running JRE the result is false rather than an error, and null is
     * passed as the receiver.
     */
    public static boolean hasStaticInitializer(Class<?> javaClass) {
        if(hasStaticInitializerMethodAccess == null) {
            hasStaticInitializerMethodAccess = new MethodAccess<Boolean>(BuiltInSelfTest.CLASSLOADING, "com/sun/corba/se/impl/io/ObjectStreamClass.hasStaticInitializer(Ljava/lang/Class;)Z");
        }
        if(hasStaticInitializerMethodAccess.isSupported()) {
            return hasStaticInitializerMethodAccess.invokeBoolean(null, javaClass);
        }
        return false;
    }
}
