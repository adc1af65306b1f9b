package valvirel.core.recompiler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a hook method that the named method calls on entry.
 * The method is named as "owner/Name.name(descriptor)". Kept at run time: the recompiler reads it
 * from the class file, the host layer by reflection. An empty jre or os list means every one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EnterHookFor {

    String method();

    /** Whether the hook also applies to overriding methods of subclasses. */
    boolean override() default false;

    JREInfo[] jre() default {};

    OSInfo[] os() default {};
}
