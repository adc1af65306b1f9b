package valvirel.host.lang.reflect;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.lang.AnnotationCache;

/**
 * Skeleton-implementation of a reflective element that is annotated.
 * It delegates to a wrapped host element or, for a fake member, reports
 * no annotations.
 */
@Inaccessible
public abstract class AnnotatedElementBackend implements AnnotatedElement {

    /**
     * Null for a fake member, since each constructor sets only one of this and fakeMember.
     */
    final AnnotatedElement annotatedElement;

    /**
     * Guest annotations attached to this element, created lazily.
     */
    private volatile AnnotationCache annotations;

    protected final FakeMemberInfo fakeMember;

    private static MethodAccess<Annotation[]> getAnnotationsByType;
    private static MethodAccess<Annotation> getDeclaredAnnotation;
    private static MethodAccess<Annotation[]> getDeclaredAnnotationsByType;

    AnnotatedElementBackend(AnnotatedElement annotatedElement) {
        this(annotatedElement, null);
    }

    AnnotatedElementBackend(FakeMemberInfo fakeMember) {
        this(null, fakeMember);
    }

    private AnnotatedElementBackend(AnnotatedElement annotatedElement,
                                    FakeMemberInfo fakeMember) {
        this.annotatedElement = annotatedElement;
        this.fakeMember = fakeMember;
    }

    /**
     * Looks up a guest annotation.
     *
     * @param guestType guest annotation type
     * @return guest annotation instance or {@code null} if is not present
     */
    public Annotation getGuestAnnotation(Annotation guestType) {
        // Read once into a local so the null check and the lookup see the same cache without
        // taking the lock. The volatile field publishes a fully built cache.
        final AnnotationCache guestAnnotations = this.annotations;
        if (guestAnnotations == null) {
            return null;
        }
        return guestAnnotations.get(guestType);
    }

    /**
     * Stores a guest annotation.
     *
     * @param guestType  guest annotation type to add
     * @param annotation Java annotation of {@code guestType}
     * @return the old annotation instance or {@code null} if not present
     */
    public synchronized Annotation setGuestAnnotation(
            Annotation guestType, Annotation annotation) {
        // Creation and insertion happen under the instance lock, so two first writers cannot each
        // install a separate cache.
        if (annotations == null) {
            annotations = new AnnotationCache();
        }
        return annotations.put(guestType, annotation);
    }

    /**
     * Thin wrapper over {@link AnnotatedElement#getAnnotation(java.lang.Class)} in which it
     * checks for nulls and fall-backs the behavior to the default one.
     *
     * @param annotationClass the host annotation type
     * @return the annotation for the given host annotation type
     */
    public final Annotation getAnnotation(Class annotationClass) {
        // For a fake member the wrapped element is null, so this null check also covers fake
        // members.
        if (annotatedElement != null) {
            return annotatedElement.getAnnotation(annotationClass);
        }
        return null;
    }

    /**
     * Thin wrapper over {@link AnnotatedElement#getAnnotations()} in which it checks for
     * nulls and fall-backs the behavior to the default one.
     *
     * @return all annotations of the element
     */
    public final Annotation[] getAnnotations() {
        if (annotatedElement != null) {
            return annotatedElement.getAnnotations();
        }
        return new Annotation[0];
    }

    /**
     * Thin wrapper over {@link AnnotatedElement#getAnnotationsByType(java.lang.Class)} in
     * which it checks for fake members and fall-backs the behavior to the default one.
     *
     * @param annotationClass the host annotation type
     * @return all annotations of the given type of the element
     */
    public final Annotation[] getAnnotationsByType(Class annotationClass) {
        // Fake members report no annotations.
        if (fakeMember != null) return new Annotation[0];
        // Created on first use without locking. Concurrent first calls may each build an accessor,
        // and either one may be kept.
        if (getAnnotationsByType == null) {
            getAnnotationsByType = new MethodAccess<Annotation[]>(BuiltInSelfTest.REFLECTION,
                    "java/lang/reflect/AnnotatedElement.getAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;");
        }
        // These methods were added to AnnotatedElement in Java 8. Going through MethodAccess
        // avoids a direct link to them.
        return getAnnotationsByType.invoke(annotatedElement, annotationClass);
    }

    /**
     * Thin wrapper over {@link AnnotatedElement#getDeclaredAnnotation(java.lang.Class)}
     * in which it checks for fake members and fall-backs the behavior to the default one.
     *
     * @param annotationClass the host annotation type
     * @return the annotation of the given type that is declared for the
     * element or {@code null} if none
     */
    public final Annotation getDeclaredAnnotation(Class annotationClass) {
        if (fakeMember != null) return null;
        if (getDeclaredAnnotation == null) {
            getDeclaredAnnotation = new MethodAccess<Annotation>(BuiltInSelfTest.REFLECTION,
                    "java/lang/reflect/AnnotatedElement.getDeclaredAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;");
        }
        return getDeclaredAnnotation.invoke(annotatedElement, annotationClass);
    }

    /**
     * Thin wrapper over {@link AnnotatedElement#getDeclaredAnnotations()} in which it checks
     * for nulls and fall-backs the behavior to the default one.
     *
     * @return all annotations declared for the element
     */
    public final Annotation[] getDeclaredAnnotations() {
        if (annotatedElement != null) {
            return annotatedElement.getDeclaredAnnotations();
        }
        return new Annotation[0];
    }

    /**
     * Thin wrapper over {@link AnnotatedElement#getDeclaredAnnotationsByType(java.lang.Class)}
     * in which it checks for fake members and fall-backs the behavior to the default one.
     *
     * @param annotationClass the host annotation type
     * @return all annotations declared for the given type on the element
     */
    public final Annotation[] getDeclaredAnnotationsByType(Class annotationClass) {
        if (fakeMember != null) return new Annotation[0];
        if (getDeclaredAnnotationsByType == null) {
            getDeclaredAnnotationsByType = new MethodAccess<Annotation[]>(BuiltInSelfTest.REFLECTION,
                    "java/lang/reflect/AnnotatedElement.getDeclaredAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;");
        }
        return getDeclaredAnnotationsByType.invoke(annotatedElement, annotationClass);
    }

    /**
     * Thin wrapper over {@link AnnotatedElement#isAnnotationPresent(java.lang.Class)} in
     * which it checks for null annotated element and fall-backs the behaviour
     * to the default one.
     * @param annotationClass annotation type to check
     * @return {@code true} if an annotation of the given type is present in
     * elements' annotations, {@code false} otherwise
     */
    public final boolean isAnnotationPresent(Class annotationClass) {
        if (annotatedElement != null) {
            return annotatedElement.isAnnotationPresent(annotationClass);
        }
        return false;
    }

    /**
     * Executable also first appears in Java 8. When it is unsupported, the Method and Constructor
     * branches below handle the call.
     */
    private static ObjectAccess executableAccess =
            new ObjectAccess(BuiltInSelfTest.REFLECTION,
                    "java/lang/reflect/Executable");

    private static MethodAccess<Annotation[][]> getParameterAnnotations =
            new MethodAccess<Annotation[][]>(BuiltInSelfTest.REFLECTION,
                    "java/lang/reflect/Executable.getParameterAnnotations()[[Ljava/lang/annotation/Annotation;");

    /**
     * Throws {@link InternalError} if the element is neither a method nor a constructor.
     * @return the annotations on the parameters
     */
    public final Annotation[][] getParameterAnnotations() {
        if (fakeMember != null) {
            // One empty array per parameter, the shape Executable returns. For example, two
            // parameters give {{}, {}}.
            return new Annotation[fakeMember.parameterTypes.length][0];
        }
        if (executableAccess.isSupported() && executableAccess.isInstanceOf(annotatedElement)) {
            return getParameterAnnotations.invoke(annotatedElement);
        }
        if (annotatedElement instanceof Method) {
            return ((Method) annotatedElement).getParameterAnnotations();
        }
        if (annotatedElement instanceof Constructor) {
            return ((Constructor) annotatedElement).getParameterAnnotations();
        }
        // Reached for fields, classes and other non-executable elements. The assertion is logged,
        // then InternalError is thrown.
        VMLog.__assert(false, "illegal call for type=" + annotatedElement);
        throw new InternalError("Annotation error");
    }

}
