package valvirel.core.recompiler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a hook method that the named method calls with the listed local variables.
 * The method is named as "owner/Name.name(descriptor)". Kept at run time: the recompiler reads it
 * from the class file, the host layer by reflection. An empty jre or os list means every one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LocalVariableHookFor {

    String method();

    /** Slots of the local variables passed to the hook. */
    char[] variables() default {};

    JREInfo[] jre() default {};

    OSInfo[] os() default {};
}
