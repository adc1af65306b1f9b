/*
 * Intercepts annotation queries that guest code makes on classes, reflection backends and
 * ElementType, and hands back guest proxies in place of host annotation instances. Each annotation
 * is first checked by the backend; types it calls unsafe for the guest are dropped or reported as
 * absent. The guest copy is then looked up in a cache on the ClassData or AnnotatedElementBackend.
 * On a miss, a Proxy is built under that object's lock and stored, with Class and Annotation
 * member values converted first. RuntimeExceptions from host lookups pass through
 * checkAnnotationTypeMismatchException so that backend type-mismatch errors reach the guest as
 * AnnotationTypeMismatchException. ElementType constants are filtered to the names known to the
 * guest JRE.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.annotation.AnnotationTypeMismatchException;
import java.lang.annotation.ElementType;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ArraysUtils;
import valvirel.handle.VC;
import valvirel.host.AnnotationClassLoader;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.AnnotationBackend;
import valvirel.host.lang.ClassData;
import valvirel.host.lang.reflect.AnnotatedElementBackend;
import valvirel.host.lang.reflect.ConstructorBackend;
import valvirel.host.lang.reflect.MethodBackend;
import valvirel.host.zones.recompiler.BuiltInSelfTestInjector;
import valvirel.unsafe.IntrinsicImpl;

import sun.reflect.annotation.AnnotationInvocationHandler;

/**
 * {@link AnnotationHooks } provides access to the guest <code>java.lang.annotation.ElementType</code> and
 * <code>java.lang.annotation.Annotation</code> members.
 */
@Inaccessible
public class AnnotationHooks {

    /**
     * Decides in getGuestAnnotation whether an existing guest proxy is returned unchanged (before
     * Java 8) or checked again.
     */
    private static final boolean IS_JAVA8PLUS = BootInfo.getJRE().isJava8Plus();

    /**
     * Backend bound to the container reference; it supplies the safety checks, the host member
     * values and the decoding of type-mismatch exceptions.
     */
    static final AnnotationBackend attachedBackend = AnnotationBackend.newBackend(VC.getContainerReference());

    /**
     * Supplies the overridable checks for annotated types and default-method hooks; the static
     * block assigns this base class only for Java 7 and earlier guests.
     */
    static AnnotationHooks impl;

    static {
        if (BootInfo.getJRE().isJava7Minus()) {
            impl = new AnnotationHooks();
        }
    }

    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        /**
         * Creates the JDK handler that backs each proxy and answers the proxy's member calls from
         * memberValues.
         */
        static InvocationHandler newInvocationHandler(final Class<? extends Annotation> annotationType,
                final Map<String, Object> memberValues) {
            return new AnnotationInvocationHandler(annotationType, memberValues);
        }
    }

    // annotated types are not supported here

    protected boolean instanceOfAnnotatedType(final AnnotatedElement element) {
        // The base class treats no element as an annotated type, so getGuestAnnotation never takes
        // that branch through this implementation.
        return false;
    }

    protected Annotation getGuestAnnotatedTypeAnnotation(final AnnotatedElement element, final Annotation annotation) {
        throw BuiltInSelfTest.REFLECTION.failIfEnabled("Only supported for Java8");
    }

    // not supported in Java 7

    protected boolean instanceOfDefaultAnnotatedElementMethodHooks(final AnnotatedElement annotatedElement) {
        // Returning false here sends every element through the wrapping path of the intercepts
        // rather than straight to the host element.
        return false;
    }

    protected boolean DefaultAnnotatedElementMethodHooks_isAnnotationPresent(final AnnotatedElement element, final Class annotationType) {
        return false;
    }

    /**
     * Compacts the array in place and trims it: with three annotations where the middle one is
     * dropped, j ends at 2 and a copy of the first two is returned. Null and empty arrays are
     * returned unchanged.
     */
    static Annotation[] getGuestAnnotations(final AnnotatedElement element, final Annotation[] annotations) {
        if (annotations == null || annotations.length == 0) {
            return annotations;
        }

        int j = 0;
        for (int i = 0; i < annotations.length; i++) {
            final Annotation a = getGuestAnnotation(element, annotations[i]);
            if (a != null) {
                annotations[j++] = a;
            }
        }
        if (j < annotations.length) {
            return ArraysUtils.copyOf(annotations, j);
        }
        return annotations;
    }

    static Annotation getGuestAnnotation(final AnnotatedElement element, final Annotation annotation) {
        if (annotation == null) {
            return null;
        }

        // On Java 8 and later, a guest proxy is not returned as is; it goes through the safety
        // check and the lookup again.
        if (!IS_JAVA8PLUS) {
            /*
             * guest annotations are not wrapped again
             */
            if (AnnotationClassLoader.isGuestAnnotationProxy(annotation)) {
                return annotation;
            }
        }

        // Returning null drops the annotation; getGuestAnnotations then compacts it out of the
        // array.
        if (!attachedBackend.isAnnotationClassSafeForGuest(element, annotation.annotationType())) {
            return null;
        }

        final Annotation guestAnnotation;
        // The cache is chosen by element kind: a Class uses its ClassData, a reflection backend
        // uses its own cache, and any other element falls back to the ClassData of its runtime
        // class.
        if (element instanceof Class) {
            guestAnnotation = getClassAnnotation((Class) element, annotation);
        } else if (element instanceof AnnotatedElementBackend) {
            guestAnnotation = getReflectBackendAnnotation((AnnotatedElementBackend) element, annotation);
        } else if (impl.instanceOfAnnotatedType(element)) {
            guestAnnotation = impl.getGuestAnnotatedTypeAnnotation(element, annotation);
        } else {
            guestAnnotation = getClassAnnotation(element.getClass(), annotation);
        }

        // Self-test only: every non-null result must be a guest annotation proxy.
        if (BuiltInSelfTest.CLASSLOADING.isEnabled() && guestAnnotation != null && !AnnotationClassLoader.isGuestAnnotationProxy(guestAnnotation)) {
            BuiltInSelfTest.CLASSLOADING.fail("Invalid guest annotation '" + guestAnnotation + "' of type '" + guestAnnotation.getClass() + "'");
        }

        return guestAnnotation;
    }

    static Annotation getClassAnnotation(final Class clazz, final Annotation annotation) {
        // Without ClassData the annotation is treated as hidden and is dropped by the callers.
        final ClassData classData = ReflectHandle.getClassData(clazz);
        if (classData == null) {
            return null;
        }
        // The unsynchronized lookup is the fast path; on a miss the slow path checks again under
        // the ClassData lock, so concurrent callers build at most one proxy per host annotation.
        Annotation guestAnnotation = classData.getAnnotation(annotation);
        if (guestAnnotation == null) {
            guestAnnotation = getClassAnnotationSlow(classData, annotation);
        }
        return guestAnnotation;
    }

    private static Annotation getClassAnnotationSlow(final ClassData classData, final Annotation annotation) {
        synchronized (classData) {
            // recheck
            Annotation guestAnnotation = classData.getAnnotation(annotation);
            if (guestAnnotation != null) {
                return guestAnnotation;
            }
            guestAnnotation = newGuestAnnotation(annotation);
            // Returns whatever setAnnotation returns, as the value to hand to the guest.
            return classData.setAnnotation(annotation, guestAnnotation);
        }
    }

    static Annotation getReflectBackendAnnotation(final AnnotatedElementBackend backend, final Annotation annotation) {
        // Same double-checked pattern as getClassAnnotation, except that the cache and the lock
        // are the reflection backend itself.
        Annotation guestAnnotation = backend.getGuestAnnotation(annotation);
        if (guestAnnotation == null) {
            guestAnnotation = getReflectBackendAnnotationSlow(backend, annotation);
        }
        return guestAnnotation;
    }

    private static Annotation getReflectBackendAnnotationSlow(final AnnotatedElementBackend backend, final Annotation annotation) {
        synchronized (backend) {
            // recheck
            Annotation guestAnnotation = backend.getGuestAnnotation(annotation);
            if (guestAnnotation != null) {
                return guestAnnotation;
            }
            guestAnnotation = newGuestAnnotation(annotation);
            return backend.setGuestAnnotation(annotation, guestAnnotation);
        }
    }

    /**
     * Copies the host member values, in the backend's iteration order, into a LinkedHashMap and
     * wraps them in a Proxy defined in the annotation type's own class loader. Nested Class and
     * Annotation values are converted by checkHostValue first, which can call back into this
     * method for nested annotations.
     */
    private static Annotation newGuestAnnotation(final Annotation annotation) {
        if (AnnotationClassLoader.isGuestAnnotationProxy(annotation)) {
            BuiltInSelfTest.CLASSLOADING.failIfEnabled("Invalid host annotation '" + annotation + "' of type '" + annotation.getClass() + "'");
        }
        final AnnotationBackend.HostMemberValues hostValues = attachedBackend.getHostMemberValues(annotation);
        final Map<String, Object> values = new LinkedHashMap<>(hostValues.size());
        while (hostValues.hasNext()) {
            final String memberName = hostValues.nextKey();
            // Converts each value before it is stored, so the proxy never exposes host annotation
            // instances or host annotation implementation classes.
            final Object value = checkHostValue(hostValues.nextValue());
            if (BuiltInSelfTest.CLASSLOADING.isEnabled()) {
                BuiltInSelfTestInjector.testHostObject(value);
            }
            values.put(memberName, value);
        }
        final Class annotationType = annotation.annotationType();
        // JDK version-independent guest annotation proxy class construction
        return (Annotation) Proxy.newProxyInstance(annotationType.getClassLoader(), new Class[]{annotationType}, PrivilegedAccessor
                .newInvocationHandler(annotationType, values));
    }

    /**
     * Arrays are rewritten in place: a Class[] of length 3 gets each of its 3 entries replaced by
     * checkClassValue and is then stored as the same array. Values of any other type pass through
     * unchanged.
     */
    private static Object checkHostValue(final Object rawValue) {
        Object value = rawValue;
        if (value instanceof Class) {
            value = checkClassValue((Class) value);
        } else if (value instanceof Class[]) {
            final Class[] classes = (Class[]) value;
            for (int i = 0; i < classes.length; i++) {
                classes[i] = checkClassValue(classes[i]);
            }
            value = classes;
        } else if (value instanceof Annotation) {
            value = checkAnnotationValue((Annotation) value);
        } else if (value instanceof Annotation[]) {
            final Annotation[] annotations = (Annotation[]) value;
            for (int i = 0; i < annotations.length; i++) {
                annotations[i] = checkAnnotationValue(annotations[i]);
            }
            value = annotations;
        }
        return value;
    }

    private static Annotation checkAnnotationValue(final Annotation rawValue) {
        Annotation value = rawValue;
        // Nested annotations that are already guest proxies are kept; any others are rebuilt
        // recursively through newGuestAnnotation.
        if (!AnnotationClassLoader.isGuestAnnotationProxy(value)) {
            value = newGuestAnnotation(value);
        }
        return value;
    }

    private static Class checkClassValue(final Class rawValue) {
        Class value = rawValue;
        // A host annotation implementation class is swapped for the bootstrap class with the same
        // name; if that class cannot be loaded, an InternalError is thrown.
        if (AnnotationClassLoader.isHostAnnotationImplClass(value)) {
            value = ClassHandle.loadBootstrapClass(value.getName());
            if (value == null) {
                throw new InternalError("Annotation error");
            }
        }
        return value;
    }

    /**
     * The Java 8 list adds TYPE_PARAMETER and TYPE_USE to the eight names in the Java 7 list.
     */
    private static final String[] JAVA8_ELEMENT_TYPES    = new String[]{"TYPE", "FIELD", "METHOD", "PARAMETER", "CONSTRUCTOR", "LOCAL_VARIABLE",
            "ANNOTATION_TYPE", "PACKAGE", "TYPE_PARAMETER", "TYPE_USE"};
    private static final String[] JAVA7_MINUS_ELEMENT_TYPES = new String[]{"TYPE", "FIELD", "METHOD", "PARAMETER", "CONSTRUCTOR", "LOCAL_VARIABLE",
            "ANNOTATION_TYPE", "PACKAGE"};

    /**
     * Filled on the first ElementType_values call; callers get copies, so the cached array is
     * never handed out.
     */
    private static ElementType[] valuesForGuestJRE = null;

    /**
     * Exceptions that are not backend type-mismatch errors are returned unchanged for the caller
     * to rethrow. A mismatch is rebuilt with a guest Method made from the backend's element and
     * with the found type.
     */
    static RuntimeException checkAnnotationTypeMismatchException(final RuntimeException rte) {
        if (!attachedBackend.isAnnotationTypeMismatchException(rte)) {
            return rte;
        }
        final MethodBackend method = attachedBackend.AnnotationTypeMismatchException_element(rte, ReflectHandle.getAttachedBackend());
        final String foundType = attachedBackend.AnnotationTypeMismatchException_foundType(rte);
        return new AnnotationTypeMismatchException(ReflectHandle.newMethod(method), foundType);
    }

    //
    // INTERCEPTS - java.lang.reflect.AnnotatedElement

    public static Annotation getAnnotation(final AnnotatedElement element, final Class annotationType) {
        // For elements the impl claims as default-method hooks, the call is made on the element
        // directly and skips the guest wrapping.
        if (impl.instanceOfDefaultAnnotatedElementMethodHooks(element)) {
            return element.getAnnotation(annotationType);
        }
        try {
            // When the host returns null, getGuestAnnotation also returns null, so absence is
            // passed through unchanged.
            return getGuestAnnotation(element, element.getAnnotation(annotationType));
        } catch (RuntimeException rte) {
            throw checkAnnotationTypeMismatchException(rte);
        }
    }

    public static Annotation[] getAnnotations(final AnnotatedElement element) {
        if (impl.instanceOfDefaultAnnotatedElementMethodHooks(element)) {
            return element.getAnnotations();
        }
        try {
            return getGuestAnnotations(element, element.getAnnotations());
        } catch (RuntimeException rte) {
            throw checkAnnotationTypeMismatchException(rte);
        }
    }

    public static Annotation[] getDeclaredAnnotations(final AnnotatedElement element) {
        if (impl.instanceOfDefaultAnnotatedElementMethodHooks(element)) {
            return element.getDeclaredAnnotations();
        }
        try {
            return getGuestAnnotations(element, element.getDeclaredAnnotations());
        } catch (RuntimeException rte) {
            throw checkAnnotationTypeMismatchException(rte);
        }
    }

    public static boolean isAnnotationPresent(final AnnotatedElement element, final Class annotationType) {
        if (impl.instanceOfDefaultAnnotatedElementMethodHooks(element)) {
            return impl.DefaultAnnotatedElementMethodHooks_isAnnotationPresent(element, annotationType);
        }
        try {
            if (!attachedBackend.isAnnotationClassSafeForGuest(element, annotationType)) {
                /* annotation types that are not safe for the guest are reported as absent */
                return false;
            }
            // The presence check asks the host element directly, so no guest proxy is built for
            // it.
            return element.isAnnotationPresent(annotationType);
        } catch (RuntimeException rte) {
            throw checkAnnotationTypeMismatchException(rte);
        }
    }

    //
    // INTERCEPTS - java.lang.annotation.ElementType

    @IntrinsicImpl(alias = "java/lang/annotation/ElementType.values()[Ljava/lang/annotation/ElementType;")
    public static ElementType[] ElementType_values() {
        if (valuesForGuestJRE == null) {
            valuesForGuestJRE = getValuesForGuestJRE();
        }
        // A fresh copy on each call keeps guest changes out of the cache.
        return ArraysUtils.copyOf(valuesForGuestJRE, valuesForGuestJRE.length);
    }

    private static ElementType[] getValuesForGuestJRE() {
        /* element types are filtered by guest JRE version */
        final ElementType[] values = ElementType.values();
        final JREInfo jre = BootInfo.getJRE();
        final String[] acceptedNames;
        // Guests other than Java 8 or Java 7 and earlier get every host constant, after the
        // self-test check.
        if (jre.isJava8()) {
            acceptedNames = JAVA8_ELEMENT_TYPES;
        } else if (jre.isJava7Minus()) {
            acceptedNames = JAVA7_MINUS_ELEMENT_TYPES;
        } else {
            BuiltInSelfTest.ENVIRONMENT.failIfEnabled("unsupported guest JRE");
            // fall back to all values
            return values;
        }
        int j = 0;
        // The outer loop runs over the host constants, so declaration order is kept. On a Java 7
        // guest with ten host constants, eight match, j ends at 8 and an array of length 8 is
        // returned.
        for (int i = 0; i < values.length; i++) {
            final ElementType value = values[i];
            for (final String name : acceptedNames) {
                if (name.equals(value.toString())) {
                    // Writing in place is possible because ElementType.values() returns a new
                    // array on each call.
                    values[j++] = value;
                }
            }
        }
        if (j < values.length) {
            return ArraysUtils.copyOf(values, j);
        }
        return values;
    }

    @IntrinsicImpl(alias = "java/lang/annotation/ElementType.valueOf(Ljava/lang/String;)Ljava/lang/annotation/ElementType;")
    public static ElementType ElementType_valueOf(final String name) {
        // Lookup covers only the filtered constants: on a Java 7 guest, "TYPE_USE" throws
        // IllegalArgumentException without a message. A null name throws NullPointerException from
        // name.equals.
        ElementType[] values = valuesForGuestJRE;
        if (values == null) {
            // This call also fills valuesForGuestJRE for later lookups.
            values = ElementType_values();
        }
        for (final ElementType value : values) {
            if (name.equals(value.toString())) {
                return value;
            }
        }
        throw new IllegalArgumentException();
    }

    @KeepClassMember
    public static boolean AnnotatedElement_isAnnotationPresent(final AnnotatedElement element, final Class annotationType) {
        // Entry point for AnnotatedElement.isAnnotationPresent; it has no intrinsic alias of its
        // own and only delegates.
        return isAnnotationPresent(element, annotationType);
    }

    @IntrinsicImpl(alias = "java/lang/reflect/AnnotatedElement.getAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;")
    @KeepClassMember
    public static Annotation AnnotatedElement_getAnnotation(final AnnotatedElement element, final Class annotationType) {
        return getAnnotation(element, annotationType);
    }

    @IntrinsicImpl(alias = "java/lang/reflect/AnnotatedElement.getAnnotations()[Ljava/lang/annotation/Annotation;")
    @KeepClassMember
    public static Annotation[] AnnotatedElement_getAnnotations(final AnnotatedElement element) {
        return getAnnotations(element);
    }

    @IntrinsicImpl(alias = "java/lang/reflect/AnnotatedElement.getDeclaredAnnotations()[Ljava/lang/annotation/Annotation;")
    @KeepClassMember
    public static Annotation[] AnnotatedElement_getDeclaredAnnotations(final AnnotatedElement element) {
        return getDeclaredAnnotations(element);
    }

    //
    // INTERCEPTS - java.lang.Class

    @IntrinsicImpl(alias = "java/lang/Class.getAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;")
    public static Annotation Class_getAnnotation(final Class clazz, final Class annotationType) {
        return getAnnotation(clazz, annotationType);
    }

    @IntrinsicImpl(alias = "java/lang/Class.getAnnotations()[Ljava/lang/annotation/Annotation;")
    public static Annotation[] Class_getAnnotations(final Class clazz) {
        return getAnnotations(clazz);
    }

    @IntrinsicImpl(alias = "java/lang/Class.getDeclaredAnnotations()[Ljava/lang/annotation/Annotation;")
    public static Annotation[] Class_getDeclaredAnnotations(final Class clazz) {
        return getDeclaredAnnotations(clazz);
    }

    @IntrinsicImpl(alias = "java/lang/Class.isAnnotationPresent(Ljava/lang/Class;)Z")
    public static boolean Class_isAnnotationPresentForClass(final Class clazz, final Class annotationType) {
        return isAnnotationPresent(clazz, annotationType);
    }

    //
    // INTERCEPTS - java.lang.reflect.Method, java.lang.reflect.Constructor

    public static Annotation[][] getParameterAnnotations(final MethodBackend methodBackend) {
        try {
            // Each parameter's row is filtered on its own, so rows can shrink while the outer
            // length stays the parameter count. Rows are replaced in the array the backend
            // returned.
            final Annotation[][] annotations = methodBackend.getParameterAnnotations();
            if (annotations != null) {
                for (int i = 0; i < annotations.length; i++) {
                    annotations[i] = getGuestAnnotations(methodBackend, annotations[i]);
                }
            }
            return annotations;
        } catch (RuntimeException rte) {
            throw checkAnnotationTypeMismatchException(rte);
        }
    }

    public static Annotation[][] getParameterAnnotations(final ConstructorBackend ctorBackend) {
        try {
            // Same row-by-row filtering as for methods, with the constructor backend passed in as
            // the annotated element.
            final Annotation[][] annotations = ctorBackend.getParameterAnnotations();
            if (annotations != null) {
                for (int i = 0; i < annotations.length; i++) {
                    annotations[i] = getGuestAnnotations(ctorBackend, annotations[i]);
                }
            }
            return annotations;
        } catch (RuntimeException rte) {
            throw checkAnnotationTypeMismatchException(rte);
        }
    }
}
