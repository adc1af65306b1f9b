/*
 * Static pass-through to java.lang.reflect.Array: each method forwards its arguments unchanged, so
 * Array's rules and exceptions reach the caller as they are, for example IllegalArgumentException
 * for a non-array or mismatched type and ArrayIndexOutOfBoundsException for a bad index.
 */
package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Array;

@Inaccessible
public final class ArrayBackend {

    /**
     * Throwing here makes even reflective instantiation fail, so the class serves only as a holder
     * of static methods.
     */
    private ArrayBackend() {
        throw new AssertionError("Shouldn't be called");
    }

    public static Object get(Object array, int index) {
        return Array.get(array, index);
    }

    /**
     * Typed getters follow Array's widening rules: getInt on a byte[] widens the element, while
     * getByte on an int[] throws IllegalArgumentException.
     */
    public static boolean getBoolean(Object array, int index) {
        return Array.getBoolean(array, index);
    }

    public static byte getByte(Object array, int index) {
        return Array.getByte(array, index);
    }

    public static char getChar(Object array, int index) {
        return Array.getChar(array, index);
    }

    public static double getDouble(Object array, int index) {
        return Array.getDouble(array, index);
    }

    public static float getFloat(Object array, int index) {
        return Array.getFloat(array, index);
    }

    public static int getInt(Object array, int index) {
        return Array.getInt(array, index);
    }

    public static int getLength(Object array) {
        return Array.getLength(array);
    }

    public static long getLong(Object array, int index) {
        return Array.getLong(array, index);
    }

    public static short getShort(Object array, int index) {
        return Array.getShort(array, index);
    }

    /**
     * Each entry of dimensions is one level, so {2, 3} with int.class yields an int[2][3].
     */
    public static Object newInstance(Class<?> componentType, int[] dimensions) {
        return Array.newInstance(componentType, dimensions);
    }

    public static Object newInstance(Class<?> componentType, int size) {
        return Array.newInstance(componentType, size);
    }

    /**
     * Array unwraps a boxed value for primitive arrays, so a null for an int[] throws
     * IllegalArgumentException.
     */
    public static void set(Object array, int index, Object value) {
        Array.set(array, index, value);
    }

    public static void setBoolean(Object array, int index, boolean value) {
        Array.setBoolean(array, index, value);
    }

    public static void setByte(Object array, int index, byte value) {
        Array.setByte(array, index, value);
    }

    public static void setChar(Object array, int index, char value) {
        Array.setChar(array, index, value);
    }

    public static void setDouble(Object array, int index, double value) {
        Array.setDouble(array, index, value);
    }

    public static void setFloat(Object array, int index, float value) {
        Array.setFloat(array, index, value);
    }

    public static void setInt(Object array, int index, int value) {
        Array.setInt(array, index, value);
    }

    public static void setLong(Object array, int index, long value) {
        Array.setLong(array, index, value);
    }

    public static void setShort(Object array, int index, short value) {
        Array.setShort(array, index, value);
    }

}
