/*
 * Static array helpers: null-safe element-wise equality, a check for any non-null slot, resizing
 * and range copies for object and each primitive array type, bracketed string rendering, and a
 * bounds-checked fill of an object range. Every range copy goes through one shared helper, so all
 * overloads follow the same rules for out-of-range indices and padding.
 */
package valvirel.core.utils;

import java.lang.reflect.Array;

public final class ArraysUtils {

  /**
   * Equal when both are the same reference, or both are non-null with equal length and pairwise
   * equal elements. Elements are compared with equals, so nested arrays match only when they are
   * the same instance.
   */
  public static boolean equals(Object[] a, Object[] other) {
    if (a == other)
      return true;

    if (a == null || other == null)
      return false;

    int len = a.length;

    if (other.length != len)
      return false;

    for (int i = 0; i < len; i++) {
      Object a1 = a[i];
      Object a2 = other[i];

      // A null element matches only a null; otherwise the element's own equals decides.
      if (a1 == null ? a2 != null : !a1.equals(a2))
        return false;
    }

    return true;
  }
  
  /**
   * True as soon as one slot is non-null; a null or all-null array gives false.
   */
  public static boolean containsElements(Object[] a) {
    if (a == null) return false;
    
    for (int i=0;i < a.length;i++) {
      if (a[i] != null) return true;
    }
    
    return false;
  }
  

  @SuppressWarnings("unchecked")
  public static <T> T[] copyOf(T[] original, int newLength) {
    // Builds the copy from the runtime component type of original, so a String[] passed as T[]
    // yields a real String[], not an Object[].
    T[] copy = (T[]) Array.newInstance(original.getClass().getComponentType(), newLength);
    // Copies the shorter of the two lengths: growing pads with null, zero or false, and shrinking
    // truncates.
    System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
    return copy;
  }

  public static boolean[] copyOf(boolean[] original, int newLength) {
    boolean[] copy = new boolean[newLength];
    System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
    return copy;
  }

  public static byte[] copyOf(byte[] original, int newLength) {
    byte[] copy = new byte[newLength];
    System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
    return copy;
  }

  public static short[] copyOf(short[] original, int newLength) {
    short[] copy = new short[newLength];
    System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
    return copy;
  }

  public static char[] copyOf(char[] original, int newLength) {
    char[] copy = new char[newLength];
    System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
    return copy;
  }

  public static int[] copyOf(int[] original, int newLength) {
    int[] copy = new int[newLength];
    System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
    return copy;
  }

  public static float[] copyOf(float[] original, int newLength) {
    float[] copy = new float[newLength];
    System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
    return copy;
  }

  public static long[] copyOf(long[] original, int newLength) {
    long[] copy = new long[newLength];
    System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
    return copy;
  }

  public static double[] copyOf(double[] original, int newLength) {
    double[] copy = new double[newLength];
    System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
    return copy;
  }

  /**
   * Shared by every copyOfRange overload; result has already been allocated with length to - from.
   * For example, len 5, from 3, to 7 gives a result of length 4, copies len - from = 2 elements
   * and leaves 2 defaults. With from equal to len nothing is copied and the result stays all
   * defaults; from above len throws.
   */
  private static void copyOfRangeImpl(Object original, int from, int to, int len, Object result,
                                      int newLen) {
    if (from < len)
      System.arraycopy(original, from, result, 0, (to > len) ? (len - from) : newLen);
    else if (from > len)
      throw new ArrayIndexOutOfBoundsException();
  }

  @SuppressWarnings("unchecked")
  public static <T> T[] copyOfRange(T[] original, int from, int to) {
    // A to smaller than from makes the allocation fail with a negative size before any copy.
    T[] copy = (T[]) Array.newInstance(original.getClass().getComponentType(), to - from);
    copyOfRangeImpl(original, from, to, original.length, copy, to - from);
    return copy;
  }

  public static boolean[] copyOfRange(boolean[] original, int from, int to) {
    boolean[] c = new boolean[to - from];
    copyOfRangeImpl(original, from, to, original.length, c, c.length);
    return c;
  }

  public static byte[] copyOfRange(byte[] original, int from, int to) {
    byte[] c = new byte[to - from];
    copyOfRangeImpl(original, from, to, original.length, c, c.length);
    return c;
  }

  public static short[] copyOfRange(short[] original, int from, int to) {
    short[] c = new short[to - from];
    copyOfRangeImpl(original, from, to, original.length, c, c.length);
    return c;
  }

  public static char[] copyOfRange(char[] original, int from, int to) {
    char[] c = new char[to - from];
    copyOfRangeImpl(original, from, to, original.length, c, c.length);
    return c;
  }

  public static float[] copyOfRange(float[] original, int from, int to) {
    float[] c = new float[to - from];
    copyOfRangeImpl(original, from, to, original.length, c, c.length);
    return c;
  }

  public static int[] copyOfRange(int[] original, int from, int to) {
    int[] c = new int[to - from];
    copyOfRangeImpl(original, from, to, original.length, c, c.length);
    return c;
  }

  public static long[] copyOfRange(long[] original, int from, int to) {
    long[] c = new long[to - from];
    copyOfRangeImpl(original, from, to, original.length, c, c.length);
    return c;
  }

  public static double[] copyOfRange(double[] original, int from, int to) {
    double[] c = new double[to - from];
    copyOfRangeImpl(original, from, to, original.length, c, c.length);
    return c;
  }

  /**
   * Renders as "[a, b]" using String.valueOf, so null elements print as "null"; a null array gives
   * "null" and an empty one "[]".
   */
  public static String toString(Object a[]) {
    if (a == null)
      return "null";
    int iMax = a.length - 1;
    if (iMax == -1)
      return "[]";

    StringBuilder b = new StringBuilder();
    b.append('[');
    // The loop has no exit test of its own; it returns after appending the last element, so ", "
    // is written only between elements.
    for (int i = 0;; i++) {
      b.append(String.valueOf(a[i]));
      if (i == iMax)
        return b.append(']').toString();
      b.append(", ");
    }
  }

  /**
   * The order of checks decides the exception: fromIndex above toIndex is reported as
   * IllegalArgumentException before either bound is checked against 0 or the length.
   */
  private static void rangeCheck(int arrayLength, int fromIndex, int toIndex) {
    if (fromIndex > toIndex)
      throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
    if (fromIndex < 0)
      throw new ArrayIndexOutOfBoundsException(fromIndex);
    if (toIndex > arrayLength)
      throw new ArrayIndexOutOfBoundsException(toIndex);
  }

  public static void fill(Object[] a, int fromIndex, int toIndex, Object val) {
    rangeCheck(a.length, fromIndex, toIndex);
    for (int i = fromIndex; i < toIndex; i++)
      a[i] = val;
  }
}
