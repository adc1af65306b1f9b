package valvirel.core.recompiler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a hook method that replaces each call of the named method in recompiled code.
 * The method is named as "owner/Name.name(descriptor)". Kept at run time: the recompiler reads it
 * from the class file, the host layer by reflection. An empty jre or os list means every one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InvokeHookFor {

    String method();

    /** Further internal class names whose calls of the same method are replaced too. */
    String[] types() default {};

    JREInfo[] jre() default {};

    OSInfo[] os() default {};
}
