/*
 * Marker annotation for types, recorded in class files but not visible through runtime reflection.
 */
package valvirel.core.env;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inaccessible
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface KeepClass {}
