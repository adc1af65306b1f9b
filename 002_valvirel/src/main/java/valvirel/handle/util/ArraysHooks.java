/*
 * Gives an intrinsic Arrays.asList that builds the JDK's private nested Arrays.ArrayList through a
 * nested PrivilegedAccessor subclass.
 */
package valvirel.handle.util;

import sylara.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.List;

import valvirel.unsafe.IntrinsicImpl;

/**
 * Intrinsic replacement for
 * Ljava/util/Arrays;.asList(Ljava/lang/Object;)Ljava/util/List;.
 */
@Inaccessible
public final class ArraysHooks {

    /**
     * @see {@link java.util.Arrays#asList(java.lang.Object[])}
     */
    @IntrinsicImpl(alias = "java/util/Arrays.asList([Ljava/lang/Object;)Ljava/util/List;")
    public static List asList(Object[] list) {
        // The array is handed over unchanged, with no copy made here.
        return PrivilegedAccessor.new_ArrayList(list);
    }

    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static List new_ArrayList(Object[] list) {
            // Arrays.ArrayList wraps the given array, so writes through the list show up in it.
            return new Arrays.ArrayList(list);
        }
    }
}
