package valvirel.host.util;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Unsafe operations the host needs beyond those of UnsafeUtils.
 */
@Inaccessible
public final class HostUnsafeUtils {

    private static final Unsafe UNSAFE;

    static {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
        } catch (Exception e) {
            throw BuiltInSelfTest.REFLECTION.fail(e);
        }
    }

    private HostUnsafeUtils() {
    }

    public static void copyMemory(long fromAddr, long toAddr, long bytes) {
        UNSAFE.copyMemory(fromAddr, toAddr, bytes);
    }

    public static void copyMemory(Object from, long fromOffset, Object to, long toOffset, long bytes) {
        UNSAFE.copyMemory(from, fromOffset, to, toOffset, bytes);
    }
}
