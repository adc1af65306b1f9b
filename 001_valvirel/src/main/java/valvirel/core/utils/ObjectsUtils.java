package valvirel.core.utils;

import java.util.Arrays;

/**
 * The few java.util.Objects helpers the agent needs, for runtimes that lack that class.
 */
public final class ObjectsUtils {

  private ObjectsUtils() {
  }

  public static <T> T requireNonNull(T obj) {
    if (obj == null)
      throw new NullPointerException();
    return obj;
  }

  /**
   * Two nulls are equal; otherwise a.equals(b).
   */
  public static boolean equals(Object a, Object b) {
    return a == b || (a != null && a.equals(b));
  }

  /**
   * Same value as Arrays.hashCode over the given values.
   */
  public static int hash(Object... values) {
    return Arrays.hashCode(values);
  }
}
