package valvirel.core.utils;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class CollectionsUtils {

  private static final Enumeration<Object> EMPTY_ENUMERATION = new Enumeration<Object>() {
    public boolean hasMoreElements() {
      return false;
    }

    public Object nextElement() {
      throw new NoSuchElementException();
    }
  };

  private CollectionsUtils() {
  }

  /**
   * An enumeration without elements (Collections.emptyEnumeration() appeared only in Java 7).
   */
  @SuppressWarnings("unchecked")
  public static <T> Enumeration<T> emptyEnumeration() {
    return (Enumeration<T>) EMPTY_ENUMERATION;
  }
}
