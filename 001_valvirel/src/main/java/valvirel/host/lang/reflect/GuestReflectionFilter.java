/*
 * Decides which classes, methods, fields and constructors guest code may see through reflection,
 * and wraps the usual Class lookups so that hidden members look absent. Single-element filters
 * return their argument to keep it or null to hide it. The array filters run each element through
 * them, compact the kept ones to the front of the given array and return that array or a shorter
 * copy. Lookups by name call plain reflection and then the filter, so a hidden result throws the
 * same exception type as an absent one. Public method and field lookups are delegated to separate
 * getter classes.
 */
package valvirel.host.lang.reflect;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import valvirel.core.config.DebugOptions;
import valvirel.core.env.ProGuardNames;
import valvirel.core.utils.StringUtils;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;
import valvirel.host.zones.recompiler.GuestRecompiler;

/**
 * Filters the classes and members that reflection exposes to guest code.
 *
 * Members of classes marked with @Inaccessible, members marked with
 * @Inaccessible and injected members are filtered out.
 */
@Inaccessible
public final class GuestReflectionFilter {

    /**
     * Used by noMethodError when no parameter types are given, yielding empty parentheses.
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Read once at class initialisation; it gates only the log calls, never whether something is
     * kept or hidden.
     */
    private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();
    private static final LogCategory LOG_CATEGORY = LogCategory.GUEST_REFLECT_FILTER;
    private static final Class INACCESSIBLE_CLASS = Inaccessible.class;
    private static final Class ANNOTATION_CLASS = Annotation.class;
    private static final ThirdPartyFilter THIRD_PARTY_FILTER = new ThirdPartyFilter();
    /**
     * Answers whether a method or field was injected.
     */
    private static final GuestRecompiler GUEST_RECOMPILER = GuestRecompiler.getRecompiler();

    /**
     * Instances are needed only for getClasses and getDeclaredClasses, the two instance methods
     * here.
     */
    GuestReflectionFilter() {}

    /**
     * Compacts in place: for [a, b, c] with b hidden, c is written to index 1 and a new array [a,
     * c] is returned, leaving the caller's array as [a, c, c]. If nothing is hidden, the same
     * array object comes back.
     */
    public static Method[] filterMethods(Method[] ms) {
        if (ms == null) {
            return null;
        }
        int newLen = 0;
        for (int i = 0; i < ms.length; ++i) {
            Method m2 = filterMethod(ms[i]);
            if (m2 != null) {
                // No store is needed while nothing has been dropped, since newLen still equals i.
                if (newLen < i) {
                    ms[newLen] = m2;
                }
                ++newLen;
            }
        }
        if (newLen == ms.length) {
            return ms;
        }
        Method[] newMs = new Method[newLen];
        System.arraycopy(ms, 0, newMs, 0, newLen);
        return newMs;
    }

    private static boolean isInaccessibleAnnotationPresent(AnnotatedElement element) {
        try {
            return element.isAnnotationPresent(INACCESSIBLE_CLASS);
        } catch (Exception e) {
            // Annotations that cannot be read count as absent
            return false;
        }
    }

    public static Method filterMethod(Method m) {
        if (m == null) {
            return null;
        }
        Class declaringClass = m.getDeclaringClass();
        if (ANNOTATION_CLASS.isAssignableFrom(declaringClass)) {
            return m;
        }
        if (DebugOptions.isHostUnitTestsRunAndExitMode()) {
            return m;
        }
        if (!isInaccessibleAnnotationPresent(declaringClass) && !isInaccessibleAnnotationPresent(m) &&
                           !isInjectedMethod(m)) {
            String declaringClassName = declaringClass.getName();
            if (declaringClassName.startsWith(ProGuardNames.VALVIREL_PACKAGE)) {
                if (DEBUG_BUILD) {
                      VMLog.warn(LOG_CATEGORY,
                          "Missing @Inaccessible annotation for method " + m.getName() + " for valvirel " + declaringClass);
                }
                if (THIRD_PARTY_FILTER.isObnonexMethodTypeDefined(m) &&
                    THIRD_PARTY_FILTER.isSafeObnonexMember(declaringClass, m)) {
                    return m;
                }
            } else {
                return m;
            }
        }
        if (DEBUG_BUILD) {
            VMLog.info(LOG_CATEGORY, "Filtering out method " + m.getName() + " for valvirel " + declaringClass);
        }
        return null;
    }

    private static boolean isInjectedMethod(Method m) {
        return GUEST_RECOMPILER.isInjectedMethod(m);
    }

    /**
     * Same in-place compaction as filterMethods, including the changes to the argument array.
     */
    public static Field[] filterFields(Field[] fs) {
        if (fs == null) {
            return null;
        }
        int newLen = 0;
        for (int i = 0; i < fs.length; ++i) {
            Field f2 = filterField(fs[i]);
            if (f2 != null) {
                if (newLen < i) {
                    fs[newLen] = f2;
                }
                ++newLen;
            }
        }
        if (newLen == fs.length) {
            return fs;
        }
        Field[] newFields = new Field[newLen];
        System.arraycopy(fs, 0, newFields, 0, newLen);
        return newFields;
    }

    /**
     * Same decision order as filterMethod, with the injected check asking the recompiler about
     * fields.
     */
    public static Field filterField(Field f) {
        if (f == null) {
            return null;
        }
        Class declaringClass = f.getDeclaringClass();
        if (ANNOTATION_CLASS.isAssignableFrom(declaringClass)) {
            return f;
        }
        if (DebugOptions.isHostUnitTestsRunAndExitMode()) {
            return f;
        }
        if (!isInaccessibleAnnotationPresent(declaringClass) && !isInaccessibleAnnotationPresent(f) &&
                           !isInjectedField(f)) {
            String declaringClassName = declaringClass.getName();
            if (declaringClassName.startsWith(ProGuardNames.VALVIREL_PACKAGE)) {
                if (DEBUG_BUILD) {
                      VMLog.warn(LOG_CATEGORY,
                          "Missing @Inaccessible annotation for field " + f.getName() + " for valvirel " + declaringClass);
                }
                if (THIRD_PARTY_FILTER.isObnonexFieldTypeDefined(f) &&
                    THIRD_PARTY_FILTER.isSafeObnonexMember(declaringClass, f)) {
                    return f;
                }
            } else {
                return f;
            }
        }
        if (DEBUG_BUILD) {
            VMLog.info(LOG_CATEGORY, "Filtering out field " + f.getName() + " for valvirel " + declaringClass);
        }
        return null;
    }

    private static boolean isInjectedField(Field f) {
        return GUEST_RECOMPILER.isInjectedField(f);
    }

    public static Constructor[] filterConstructors(Constructor[] cs) {
        if (cs == null) {
            return null;
        }
        int newLen = 0;
        for (int i = 0; i < cs.length; ++i) {
            Constructor c2 = filterConstructor(cs[i]);
            if (c2 != null) {
                if (newLen < i) {
                    cs[newLen] = c2;
                }
                ++newLen;
            }
        }
        if (newLen == cs.length) {
            return cs;
        }
        Constructor[] newCs = new Constructor[newLen];
        System.arraycopy(cs, 0, newCs, 0, newLen);
        return newCs;
    }

    public static Constructor filterConstructor(Constructor c) {
        if (c == null) {
            return null;
        }
        Class declaringClass = c.getDeclaringClass();
        if (ANNOTATION_CLASS.isAssignableFrom(declaringClass)) {
            return c;
        }
        if (DebugOptions.isHostUnitTestsRunAndExitMode()) {
            return c;
        }
        if (!isInaccessibleAnnotationPresent(declaringClass) && !isInaccessibleAnnotationPresent(c)) {
            String declaringClassName = declaringClass.getName();
            if (declaringClassName.startsWith(ProGuardNames.VALVIREL_PACKAGE)) {
                if (DEBUG_BUILD) {
                      VMLog.warn(LOG_CATEGORY,
                          "Missing @Inaccessible annotation for constructor " + c.getName() + " for valvirel " + declaringClass);
                }
                if (THIRD_PARTY_FILTER.isObnonexConstructorTypeDefined(c) &&
                    THIRD_PARTY_FILTER.isSafeObnonexMember(declaringClass, c)) {
                    return c;
                }
            } else {
                return c;
            }
        }
        if (DEBUG_BUILD) {
            VMLog.info(LOG_CATEGORY, "Filtering out constructor " + c.getName() + " for valvirel " + declaringClass);
        }
        return null;
    }

    /**
     * Builds the exception without throwing it. If NSLRManager.getName gives Foo for the class and
     * int for a parameter, method bar with types int and null gives Foo.bar(int, null), and a null
     * array gives Foo.bar().
     */
    public static NoSuchMethodException noMethodError(Class cls, String methodName, Class[] paramTypes) {
        String[] paramNames;
        if (paramTypes != null) {
            paramNames = new String[paramTypes.length];
            for (int i = 0; i < paramTypes.length; ++i) {
                paramNames[i] = nameOrNull(paramTypes[i]);
            }
        } else {
            paramNames = EMPTY_STRING_ARRAY;
        }
        String msg = String.format("%s.%s(%s)",
                                   NSLRManager.getName(cls),
                                   methodName,
                                   StringUtils.join(paramNames, ", "));
        return new NoSuchMethodException(msg);
    }

    private static String nameOrNull(Class cls) {
        return cls == null ? "null" : NSLRManager.getName(cls);
    }

    /**
     * Unlike the member filters, an empty array returns at once; otherwise the compaction is the
     * same.
     */
    public static Class[] filterClasses(Class[] cs) {
        if (cs == null || cs.length == 0) {
            return cs;
        }
        int newLen = 0;
        for (int i = 0; i < cs.length; ++i) {
            Class c2 = filterClass(cs[i]);
            if (c2 != null) {
                if (newLen < i) {
                    cs[newLen] = c2;
                }
                ++newLen;
            }
        }
        if (newLen == cs.length) {
            return cs;
        }
        Class[] newCs = new Class[newLen];
        System.arraycopy(cs, 0, newCs, 0, newLen);
        return newCs;
    }

    public static Class filterClass(Class c) {
        if (c == null) {
            return null;
        }
        if (DebugOptions.isHostUnitTestsRunAndExitMode()) {
            return c;
        }
        if (isInaccessibleAnnotationPresent(c)) {
            // Kernel class
        } else {
            String className = c.getName();
            if (className.startsWith(ProGuardNames.VALVIREL_PACKAGE)) {
                // Kernel class;
            } else {
                ClassLoader cl = c.getClassLoader();
                if (cl instanceof ClassLoaderBackend) {
                    // Application class
                    return c;
                }
                if (cl == null) {
                    // Boot class loader
                    if (KernelClassVerifier.isKernelClass(c)) {
                        return c;
                    }
                }
            }
        }
        if (DEBUG_BUILD) {
            VMLog.info(LOG_CATEGORY, "Filtering out class member=" + c);
        }
        return null;
    }

    public Class[] getClasses(Class cls) {
        return filterClasses(cls.getClasses());
    }

    public Class[] getDeclaredClasses(Class cls) {
        return filterClasses(cls.getDeclaredClasses());
    }

    /**
     * Delegates entirely; none of this class's filters is applied on this path.
     */
    public static Method[] getMethods(Class cls) {
        return PublicMethodGettersForGuest.getMethodsForGuest(cls);
    }

    /**
     * A null from the delegate, whether the method is missing or hidden, becomes the same
     * NoSuchMethodException.
     */
    public static Method getMethod(Class cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method res = PublicMethodGettersForGuest.getMethodForGuest(cls, name, parameterTypes);
        if (res != null) {
            return res;
        }
        throw noMethodError(cls, name, parameterTypes);
    }

    public static Field[] getFields(Class cls) {
        return PublicFieldGettersForGuest.getFieldsForGuest(cls);
    }

    /**
     * A null from the delegate is reported as NoSuchFieldException carrying just the field name.
     */
    public static Field getField(Class cls, String name) throws NoSuchFieldException {
        Field res = PublicFieldGettersForGuest.getFieldForGuest(cls, name);
        if (res != null) {
            return res;
        }
        throw new NoSuchFieldException(name);
    }

    public static Method[] getDeclaredMethods(Class cls) {
        return filterMethods(cls.getDeclaredMethods());
    }

    /**
     * A missing method throws from Class.getDeclaredMethod itself, and a hidden one throws
     * noMethodError, so the guest sees both as absent.
     */
    public static Method getDeclaredMethod(Class cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method res = filterMethod(cls.getDeclaredMethod(name, parameterTypes));
        if (res != null) {
            return res;
        }
        throw noMethodError(cls, name, parameterTypes);
    }

    public static Field[] getDeclaredFields(Class cls) {
        return filterFields(cls.getDeclaredFields());
    }

    public static Field getDeclaredField(Class cls, String name) throws NoSuchFieldException {
        Field res = filterField(cls.getDeclaredField(name));
        if (res != null) {
            return res;
        }
        throw new NoSuchFieldException(name);
    }

    public static Constructor<?>[] getDeclaredConstructors(Class cls) {
        return filterConstructors(cls.getDeclaredConstructors());
    }

    /**
     * <init> stands for the constructor name in the error message.
     */
    public static Constructor getDeclaredConstructor(Class cls, Class<?>... parameterTypes) throws NoSuchMethodException {
        Constructor res = filterConstructor(cls.getDeclaredConstructor(parameterTypes));
        if (res != null) {
            return res;
        }
        throw noMethodError(cls, "<init>", parameterTypes);
    }

    public static Constructor<?>[] getConstructors(Class cls) {
        return filterConstructors(cls.getConstructors());
    }

    public static Constructor getConstructor(Class cls, Class<?>... parameterTypes) throws NoSuchMethodException {
        Constructor res = filterConstructor(cls.getConstructor(parameterTypes));
        if (res != null) {
            return res;
        }
        throw noMethodError(cls, "<init>", parameterTypes);
    }

    /**
     * A hidden enclosing method is reported as null, as if the class had none.
     */
    public static Method getEnclosingMethod(Class cls) {
        Method em = cls.getEnclosingMethod();
        if (em == null) {
            return null;
        } else {
            return filterMethod(em);
        }
    }

    public static Constructor getEnclosingConstructor(Class cls) {
        Constructor ec = cls.getEnclosingConstructor();
        if (ec == null) {
            return null;
        } else {
            return filterConstructor(ec);
        }
    }

    /**
     * Checks only the no-argument declared constructor. If it exists and is hidden, the call fails
     * with InstantiationException naming the class. If it does not exist, Class.newInstance runs
     * anyway and reports that failure itself.
     */
    public static Object newInstance(Class cls) throws InstantiationException, IllegalAccessException {
        Constructor c;
        try {
            c = cls.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            c = null;
        }
        if (c != null && filterConstructor(c) == null) {
            throw new InstantiationException(NSLRManager.getName(cls));
        }
        return cls.newInstance();
    }
}
