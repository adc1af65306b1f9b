/*
 * Interface whose default methods implement the Java 8 AnnotatedElement queries for by-type
 * lookup, declared-annotation lookup and presence. Each one passes the implementing element and
 * the requested class to the matching default_ helper in AnnotationHooksJava8Plus. An implementer
 * therefore needs only the base AnnotatedElement methods, and these four are derived from them.
 */
package valvirel.handle.lunicore;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;

import valvirel.core.env.KeepClassMember;
import valvirel.handle.lang.AnnotationHooksJava8Plus;

/**
 * Alternatives to the default method implementations from Java 8+.
 */
@Inaccessible
public interface DefaultAnnotatedElementMethodHooks extends AnnotatedElement {

  /**
   * The raw Class parameter lets any class reach the helper without a generic check. The
   * Annotation[] result is typed by the helper, not by annotationClass.
   */
  @Override
  @KeepClassMember
  default Annotation[] getAnnotationsByType(Class annotationClass) {
    return AnnotationHooksJava8Plus.default_getAnnotationsByType(this, annotationClass);
  }

  @Override
  @KeepClassMember
  default Annotation getDeclaredAnnotation(Class annotationClass) {
    return AnnotationHooksJava8Plus.default_getDeclaredAnnotation(this, annotationClass);
  }

  @Override
  @KeepClassMember
  default Annotation[] getDeclaredAnnotationsByType(Class annotationClass) {
    return AnnotationHooksJava8Plus.default_getDeclaredAnnotationsByType(this, annotationClass);
  }

  @Override
  @KeepClassMember
  default boolean isAnnotationPresent(Class annotationClass) {
    return AnnotationHooksJava8Plus.default_isAnnotationPresent(this, annotationClass);
  }
}
