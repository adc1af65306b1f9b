package valvirel.core.utils;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;

/**
 * The Instrumentation calls that differ between Java 5 and Java 6 and later.
 */
public final class InstrumentationUtils {

    private InstrumentationUtils() {
    }

    public static void addTransformerJava5(Instrumentation instrumentation, ClassFileTransformer transformer) {
        instrumentation.addTransformer(transformer);
    }

    public static void addTransformerJava6Plus(Instrumentation instrumentation, ClassFileTransformer transformer,
            boolean canRetransform) {
        instrumentation.addTransformer(transformer, canRetransform);
    }

    public static boolean isModifiableClass(Instrumentation instrumentation, Class<?> c) {
        return instrumentation.isModifiableClass(c);
    }

    public static void retransformClasses(Instrumentation instrumentation, Class<?>[] classes)
            throws UnmodifiableClassException {
        instrumentation.retransformClasses(classes);
    }
}
