package valvirel.core.utils;

import sylara.unsafe.Inaccessible;

/**
 * Caller lookup by stack depth on the host.
 */
@Inaccessible
public final class ReflectUtilsHostSpecific {

    private ReflectUtilsHostSpecific() {
    }

    /**
     * Index 0 is the class calling this method, 1 its caller, and so on; null past the end of the
     * stack.
     */
    public static Class<?> getCallerClass(int index) {
        return ReflectionUtils.getCallerClass(index + 1);
    }
}
