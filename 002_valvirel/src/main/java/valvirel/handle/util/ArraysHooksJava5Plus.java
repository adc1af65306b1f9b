/*
 * Gives a Java implementation of the private Arrays.deepEquals0 helper, which compares one pair of
 * elements during a deep array comparison.
 */
package valvirel.handle.util;

import sylara.unsafe.Inaccessible;

import java.util.Arrays;

import valvirel.unsafe.IntrinsicImpl;

@Inaccessible
public final class ArraysHooksJava5Plus {

    /**
     * @see {@link java.util.Arrays#deepEquals0(java.lang.Object,
     *      java.lang.Object)}
     */
    @IntrinsicImpl(
        alias = "java/util/Arrays.deepEquals0(Ljava/lang/Object;Ljava/lang/Object;)Z"
    )
    public static boolean deepEquals0(Object e1, Object e2) {
        boolean ret;
        // The matching Arrays method is used only when both elements have the same array type.
        // Object arrays recurse through Arrays.deepEquals, and primitive arrays use Arrays.equals.
        // Example: an int[] and a long[] fall through to e1.equals, which for arrays compares
        // identity, so the result is false. e1 must be non-null, or that last branch throws
        // NullPointerException.
        if ((e1 instanceof Object[]) && (e2 instanceof Object[]))
            ret = Arrays.deepEquals((Object[]) e1, (Object[]) e2);
        else if ((e1 instanceof byte[]) && (e2 instanceof byte[]))
            ret = Arrays.equals((byte[]) e1, (byte[]) e2);
        else if ((e1 instanceof short[]) && (e2 instanceof short[]))
            ret = Arrays.equals((short[]) e1, (short[]) e2);
        else if ((e1 instanceof int[]) && (e2 instanceof int[]))
            ret = Arrays.equals((int[]) e1, (int[]) e2);
        else if ((e1 instanceof long[]) && (e2 instanceof long[]))
            ret = Arrays.equals((long[]) e1, (long[]) e2);
        else if ((e1 instanceof char[]) && (e2 instanceof char[]))
            ret = Arrays.equals((char[]) e1, (char[]) e2);
        else if ((e1 instanceof float[]) && (e2 instanceof float[]))
            ret = Arrays.equals((float[]) e1, (float[]) e2);
        else if ((e1 instanceof double[]) && (e2 instanceof double[]))
            ret = Arrays.equals((double[]) e1, (double[]) e2);
        else if ((e1 instanceof boolean[]) && (e2 instanceof boolean[]))
            ret = Arrays.equals((boolean[]) e1, (boolean[]) e2);
        else
            ret = e1.equals(e2);

        // The result comes from exactly one branch.
        return ret;
    }
}
