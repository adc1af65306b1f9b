package sylara.unsafe;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks host classes and members that guest code must not see or reach. Kept at run time, so the
 * reflection filters and the recompiler can find it on classes, methods, constructors and fields.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Inaccessible {
}
