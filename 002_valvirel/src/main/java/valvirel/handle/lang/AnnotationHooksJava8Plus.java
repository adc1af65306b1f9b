/*
 * Routes annotation queries on reflective elements either to elements that implement
 * DefaultAnnotatedElementMethodHooks, which answer for themselves, or to the element's own
 * reflection methods, whose results pass through the inherited guest-annotation filters. Three
 * static dispatchers are the shared entry point. The AnnotatedElement_ and Class_ replacement
 * methods forward straight to them. The default_ methods rebuild the AnnotatedElement
 * default-method logic on top of them and the inherited getDeclaredAnnotations and getAnnotation.
 * Loading the class installs a new instance as the inherited impl, whose overrides supply the
 * AnnotatedType and DefaultAnnotatedElementMethodHooks checks.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.handle.lunicore.DefaultAnnotatedElementMethodHooks;
import valvirel.unsafe.IntrinsicImpl;

import sun.reflect.annotation.AnnotationSupport;
import sun.reflect.annotation.AnnotationType;

@Inaccessible
public class AnnotationHooksJava8Plus extends AnnotationHooks {
	static {
		// Runs once at class initialization, so the inherited impl refers to this subclass only
		// after this class has been loaded.
		impl = new AnnotationHooksJava8Plus();
	}

	/**
	 * A hooked element skips guest filtering entirely. For any other element, the reflective
	 * result is filtered by getGuestAnnotations. Any RuntimeException is handed to
	 * checkAnnotationTypeMismatchException, and the exception it returns is thrown in its place.
	 * The next two dispatchers follow the same three steps.
	 */
	public static Annotation[] getAnnotationsByType(AnnotatedElement element, Class annotationClass) {
		if (element instanceof DefaultAnnotatedElementMethodHooks) {
			return ((DefaultAnnotatedElementMethodHooks) element).getAnnotationsByType(annotationClass);
		}
		try {
			return getGuestAnnotations(element, element.getAnnotationsByType(annotationClass));
		} catch (RuntimeException e) {
			throw checkAnnotationTypeMismatchException(e);
		}
	}

	public static Annotation getDeclaredAnnotation(AnnotatedElement element, Class annotationClass) {
		if (element instanceof DefaultAnnotatedElementMethodHooks) {
			return ((DefaultAnnotatedElementMethodHooks) element).getDeclaredAnnotation(annotationClass);
		}
		try {
			return getGuestAnnotation(element, element.getDeclaredAnnotation(annotationClass));
		} catch (RuntimeException e) {
			throw checkAnnotationTypeMismatchException(e);
		}
	}

	public static Annotation[] getDeclaredAnnotationsByType(AnnotatedElement element, Class annotationClass) {
		if (element instanceof DefaultAnnotatedElementMethodHooks) {
			return ((DefaultAnnotatedElementMethodHooks) element).getDeclaredAnnotationsByType(annotationClass);
		}
		try {
			return getGuestAnnotations(element, element.getDeclaredAnnotationsByType(annotationClass));
		} catch (RuntimeException e) {
			throw checkAnnotationTypeMismatchException(e);
		}
	}

	/**
	 * @see java.lang.reflect.AnnotatedElement#getAnnotationsByType(Class) - default implementation
	 */
	public static Annotation[] default_getAnnotationsByType(AnnotatedElement element, Class annotationClass) {
		// Goes through the dispatcher rather than the element directly, so hooked elements and
		// guest filtering also apply here.
		Annotation[] declaredAnnotationsByType = getDeclaredAnnotationsByType(element, annotationClass);
		// @Inherited annotation get are inherited to subclass
		if (declaredAnnotationsByType.length == 0 &&  // Neither directly nor indirectly present
				element instanceof Class &&           // Only classes inherit
				AnnotationType.getInstance(annotationClass).isInherited()) { // Annotation type is inherited
			// Reached only for a Class with no matching declared annotation whose annotation type
			// is marked inherited. getSuperclass is null for Object, interfaces, primitives and
			// void, and then the empty array is returned unchanged. Otherwise the superclass's
			// result from the getAnnotationsByType dispatcher replaces it.
			Class superClass = ((Class) element).getSuperclass();
			if (superClass != null) {
				declaredAnnotationsByType = getAnnotationsByType(superClass, annotationClass);
			}
		}
		return declaredAnnotationsByType;
	}

	/**
	 * @see java.lang.reflect.AnnotatedElement#getDeclaredAnnotation(Class) - default implementation
	 */
	public static Annotation default_getDeclaredAnnotation(AnnotatedElement element, Class annotationClass) {
		// Checked first, so a null class fails even when the element has no declared annotations
		// and the loop would never touch it.
		Objects.requireNonNull(annotationClass);
		// Loop over all directly-present annotations looking for a matching one
		Annotation[] declaredAnnotation = getDeclaredAnnotations(element);
		for (Annotation annotation : declaredAnnotation) {
			// Matching is by exact annotation type, and the first match in declaration order wins.
			if (annotationClass.equals(annotation.annotationType())) {
				return (Annotation) annotationClass.cast(annotation);
			}
		}
		return null;
	}

	/**
	 * @see java.lang.reflect.AnnotatedElement#getDeclaredAnnotationsByType(Class) - default implementation
	 */
	public static Annotation[] default_getDeclaredAnnotationsByType(AnnotatedElement element, Class annotationClass) {
		Objects.requireNonNull(annotationClass);
		// The declared annotations are keyed by type in a LinkedHashMap, which keeps declaration
		// order. The (v1,v2) -> v1 merge keeps the first entry when a type repeats, instead of
		// letting toMap throw IllegalStateException; for example, [@A, @B, @A'] becomes {A=@A,
		// B=@B}. AnnotationSupport then picks out the requested type's directly and indirectly
		// present annotations from that map.
		return AnnotationSupport.getDirectlyAndIndirectlyPresent(
				Arrays.stream(getDeclaredAnnotations(element))
						.collect(Collectors.toMap(Annotation::annotationType,
								Function.identity(),
								(v1,v2) -> v1,
								LinkedHashMap::new)),
				annotationClass);
	}

	/**
	 * @see java.lang.reflect.AnnotatedElement#isAnnotationPresent(Class) - default implementation
	 */
	public static boolean default_isAnnotationPresent(AnnotatedElement element, Class annotationClass) {
		return getAnnotation(element, annotationClass) != null;
	}

	/* Intrinsic replacements */

	/**
	 * {@link java.lang.reflect.AnnotatedElement SYLARA KeepClassMember reference attributes}
	 */
	@KeepClassMember
	public static Annotation[] AnnotatedElement_getAnnotationsByType(AnnotatedElement element, Class annotationClass) {
		// Each AnnotatedElement_ replacement takes the interface receiver as its first argument
		// and forwards to the matching dispatcher.
		return getAnnotationsByType(element, annotationClass);
	}

	/**
	 * {@link java.lang.reflect.AnnotatedElement SYLARA KeepClassMember reference attributes}
	 */
	@KeepClassMember
	public static Annotation AnnotatedElement_getDeclaredAnnotation(AnnotatedElement element, Class annotationClass) {
		return getDeclaredAnnotation(element, annotationClass);
	}

	/**
	 * {@link java.lang.reflect.AnnotatedElement SYLARA KeepClassMember reference attributes}
	 */
	@KeepClassMember
	public static Annotation[] AnnotatedElement_getDeclaredAnnotationsByType(AnnotatedElement element, Class annotationClass) {
		return getDeclaredAnnotationsByType(element, annotationClass);
	}

	/**
	 * {@link java.lang.Class SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Class.getAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;")
	public static Annotation[] Class_getAnnotationsByType(Class element, Class annotationClass) {
		// Each alias gives the java.lang.Class method and JVM descriptor this method stands for.
		// The receiver arrives as the first parameter and reaches the same dispatcher as the
		// interface form.
		return getAnnotationsByType(element, annotationClass);
	}

	/**
	 * {@link java.lang.Class SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Class.getDeclaredAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;")
	public static Annotation Class_getDeclaredAnnotation(Class element, Class annotationClass) {
		return getDeclaredAnnotation(element, annotationClass);
	}

	/**
	 * {@link java.lang.Class SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Class.getDeclaredAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;")
	public static Annotation[] Class_getDeclaredAnnotationsByType(Class element, Class annotationClass) {
		return getDeclaredAnnotationsByType(element, annotationClass);
	}

	@Override protected boolean instanceOfAnnotatedType(AnnotatedElement element) {
		return element instanceof AnnotatedType;
	}

	@Override protected Annotation getGuestAnnotatedTypeAnnotation(AnnotatedElement element, Annotation annotation) {
		// Rejects a non-AnnotatedType; whatever BuiltInSelfTest.REFLECTION.failIfEnabled returns
		// is what gets thrown.
		if (!instanceOfAnnotatedType(element)) {
			throw BuiltInSelfTest.REFLECTION.failIfEnabled("invalid type" + element);
		}
		Type type = ((AnnotatedType)element).getType();
		// A Type that is not a Class, such as a ParameterizedType, is replaced by the runtime
		// class of that Type object, so getClassAnnotation always receives a Class.
		if (!(type instanceof Class)) {
			type = type.getClass();
		}
		return getClassAnnotation((Class)type, annotation);
	}

	@Override protected boolean instanceOfDefaultAnnotatedElementMethodHooks(AnnotatedElement element) {
		return element instanceof DefaultAnnotatedElementMethodHooks;
	}

	@Override protected boolean DefaultAnnotatedElementMethodHooks_isAnnotationPresent(AnnotatedElement element, Class annotationClass) {
		if (!instanceOfDefaultAnnotatedElementMethodHooks(element)) {
			throw BuiltInSelfTest.REFLECTION.failIfEnabled("invalid type" + element);
		}
		return ((DefaultAnnotatedElementMethodHooks)element).isAnnotationPresent(annotationClass);
	}
}
