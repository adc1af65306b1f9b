// Compile-only stand-in: the container host VM's (JDK 8) sun.misc.Contended, which JDK 17 lacks;
// merged into the opened JDK by build/opened-jdk for compiling the host layer; never run, never
// shipped. Only the members the layer uses; runtime retention as in JDK 8, so that the annotation
// is kept in the class files that use it.
package sun.misc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Contended {

    String value() default "";
}
