/*
 * Method-only annotation, retained at run time so reflection can read it, carrying a required
 * alias string.
 */
package valvirel.unsafe;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for intrinsic implementation methods.
 */
@Inaccessible
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface IntrinsicImpl {
    String alias();
}
