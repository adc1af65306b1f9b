package valvirel.core.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares an option key of DebugOptions or UserOptions: its value type, its default (the literal
 * "null" means none) and the feature it belongs to. Read at run time by Flag.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@interface FlagInfo {

    FlagValueType type();

    String value() default Flag.NULL_VALUE;

    FlagFeature feature() default FlagFeature.JVM;
}
