package valvirel.core.utils;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * String helpers, and the layout of String, StringBuilder and StringBuffer on the running JVM:
 * char-coded (value is char[]) or byte-coded (value is byte[] plus a coder, 0 latin1 / 1 utf16).
 * Offsets of fields the JVM does not have are Long.MIN_VALUE.
 */
public final class StringUtils {
  public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

  private static final Class ABSTRACT_STRING_BUILDER = StringBuilder.class.getSuperclass();

  public static final long STRING_VALUE_OFFSET = offset(String.class, "value");
  public static final long STRING_CODER_OFFSET = offset(String.class, "coder");
  public static final long STRING_HASH_OFFSET = offset(String.class, "hash");
  public static final long STRING_OFFSET_OFFSET = offset(String.class, "offset");
  public static final long STRING_COUNT_OFFSET = offset(String.class, "count");

  public static final long STRING_BUILDER_VALUE_OFFSET = offset(StringBuilder.class, "value");
  public static final long STRING_BUILDER_CODER_OFFSET = offset(StringBuilder.class, "coder");
  public static final long STRING_BUILDER_COUNT_OFFSET = offset(StringBuilder.class, "count");
  public static final long STRING_BUILDER_CAPACITY_OFFSET = offset(StringBuilder.class, "capacity");
  public static final long STRING_BUFFER_VALUE_OFFSET = offset(StringBuffer.class, "value");
  public static final long STRING_BUFFER_CODER_OFFSET = offset(StringBuffer.class, "coder");
  public static final long STRING_BUFFER_COUNT_OFFSET = offset(StringBuffer.class, "count");
  public static final long STRING_BUFFER_CAPACITY_OFFSET = offset(StringBuffer.class, "capacity");

  public static final boolean CHAR_CODED_STRING = isCharCoded(String.class);
  public static final boolean CHAR_CODED_STRING_BUILDER = isCharCoded(ABSTRACT_STRING_BUILDER);
  public static final boolean CHAR_CODED_STRING_BUFFER = isCharCoded(ABSTRACT_STRING_BUILDER);

  /**
   * Shifts of the high and low byte of a utf16 char in a byte-coded value, by native byte order.
   */
  public static final int HI_BYTE_SHIFT = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? 8 : 0;
  public static final int LO_BYTE_SHIFT = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? 0 : 8;

  private StringUtils() {
  }

  /**
   * Offset of the instance field declared by the class or a superclass.
   */
  private static long offset(Class type, String fieldName) {
    for (; type != null; type = type.getSuperclass()) {
      long offset = UnsafeUtils.getFieldOffset(type, fieldName);
      if (offset != Long.MIN_VALUE)
        return offset;
    }
    return Long.MIN_VALUE;
  }

  private static boolean isCharCoded(Class type) {
    try {
      return type.getDeclaredField("value").getType() == char[].class;
    } catch (NoSuchFieldException ex) {
      return false;
    }
  }

  private static long valueOffset(Object s) {
    return (s instanceof String) ? STRING_VALUE_OFFSET
        : (s instanceof StringBuilder) ? STRING_BUILDER_VALUE_OFFSET : STRING_BUFFER_VALUE_OFFSET;
  }

  private static long coderOffset(Object s) {
    return (s instanceof String) ? STRING_CODER_OFFSET
        : (s instanceof StringBuilder) ? STRING_BUILDER_CODER_OFFSET : STRING_BUFFER_CODER_OFFSET;
  }

  private static long countOffset(Object s) {
    return (s instanceof StringBuilder) ? STRING_BUILDER_COUNT_OFFSET : STRING_BUFFER_COUNT_OFFSET;
  }

  /**
   * The coder of a String, StringBuilder or StringBuffer: 0 latin1, 1 utf16; char-coded values
   * count as utf16.
   */
  public static byte getCoder(Object s) {
    long offset = coderOffset(s);
    return offset == Long.MIN_VALUE ? 1 : UnsafeUtils.getByte(s, offset);
  }

  public static void setCoder(Object sb, byte coder) {
    UnsafeUtils.putByte(sb, coderOffset(sb), coder);
  }

  public static boolean isLatin1Coded(Object s) {
    return coderOffset(s) != Long.MIN_VALUE && getCoder(s) == 0;
  }

  public static boolean isUtf16Coded(Object s) {
    return coderOffset(s) != Long.MIN_VALUE && getCoder(s) == 1;
  }

  public static byte[] getByteValue(Object s) {
    return (byte[]) UnsafeUtils.getObject(s, valueOffset(s));
  }

  public static char[] getCharValue(Object s) {
    return (char[]) UnsafeUtils.getObject(s, valueOffset(s));
  }

  public static void setByteValue(Object sb, byte[] value) {
    UnsafeUtils.putObject(sb, valueOffset(sb), value);
  }

  public static void setCharValue(Object sb, char[] value) {
    UnsafeUtils.putObject(sb, valueOffset(sb), value);
  }

  /**
   * The whole value array of a builder as chars, whatever its layout.
   */
  public static char[] toCharValue(Object sb) {
    Object value = UnsafeUtils.getObject(sb, valueOffset(sb));
    if (value instanceof char[])
      return (char[]) value;
    byte[] bytes = (byte[]) value;
    if (isLatin1Coded(sb)) {
      char[] chars = new char[bytes.length];
      for (int i = 0; i < bytes.length; i++)
        chars[i] = (char) (bytes[i] & 0xff);
      return chars;
    }
    char[] chars = new char[bytes.length >> 1];
    for (int i = 0; i < chars.length; i++)
      chars[i] = getUtf16Char(bytes, i);
    return chars;
  }

  /**
   * The char at the char index of a utf16 byte-coded value.
   */
  public static char getUtf16Char(byte[] value, int index) {
    index <<= 1;
    return (char) (((value[index++] & 0xff) << HI_BYTE_SHIFT) | ((value[index] & 0xff) << LO_BYTE_SHIFT));
  }

  public static byte[] charsToUtf16Bytes(char[] chars) {
    byte[] bytes = new byte[chars.length << 1];
    for (int i = 0, j = 0; i < chars.length; i++) {
      bytes[j++] = (byte) (chars[i] >> HI_BYTE_SHIFT);
      bytes[j++] = (byte) (chars[i] >> LO_BYTE_SHIFT);
    }
    return bytes;
  }

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static String join(String separator, String... parts) {
    return join((Object[]) parts, separator);
  }

  public static String join(Object[] parts, String separator) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < parts.length; i++) {
      if (i > 0)
        sb.append(separator);
      sb.append(parts[i]);
    }
    return sb.toString();
  }

  public static String join(Iterable<?> parts, String separator) {
    List<Object> list = new ArrayList<Object>();
    for (Object part : parts)
      list.add(part);
    return join(list.toArray(), separator);
  }

  /**
   * Joins the values that are neither null nor empty.
   */
  public static String joinNoEmptyValues(String[] values, String separator) {
    List<String> list = new ArrayList<String>();
    for (String value : values) {
      if (!isNullOrEmpty(value))
        list.add(value);
    }
    return join(list.toArray(), separator);
  }

  /**
   * Removes every leading and trailing occurrence of the character.
   */
  public static String trimCharacter(String s, char c) {
    int start = 0;
    int end = s.length();
    while (start < end && s.charAt(start) == c)
      start++;
    while (end > start && s.charAt(end - 1) == c)
      end--;
    return s.substring(start, end);
  }

  public static String surround(String s, char c) {
    return c + s + c;
  }

  /**
   * The trimmed, non-empty items of a comma separated list.
   */
  public static List<String> csvToList(String csv) {
    List<String> list = new ArrayList<String>();
    for (String item : csv.split(",")) {
      item = item.trim();
      if (item.length() > 0)
        list.add(item);
    }
    return list;
  }

  /**
   * "true" or "false", any case; anything else is an IllegalArgumentException.
   */
  public static boolean toBoolean(String s) {
    if ("true".equalsIgnoreCase(s))
      return true;
    if ("false".equalsIgnoreCase(s))
      return false;
    throw new IllegalArgumentException("Not a boolean value: '" + s + "'");
  }

  public static boolean isAsciiDigit(char c) {
    return c >= '0' && c <= '9';
  }

  public static boolean isAsciiLetter(char c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
  }

  /**
   * One or more ASCII digits, nothing else.
   */
  public static boolean isAsciiUnsignedInteger(String s) {
    if (s.length() == 0)
      return false;
    for (int i = 0; i < s.length(); i++) {
      if (!isAsciiDigit(s.charAt(i)))
        return false;
    }
    return true;
  }

  /**
   * An optional '+' or '-' sign followed by one or more ASCII digits.
   */
  public static boolean isAsciiInteger(String s) {
    if (s.length() > 0 && (s.charAt(0) == '+' || s.charAt(0) == '-'))
      s = s.substring(1);
    return isAsciiUnsignedInteger(s);
  }

  public static boolean isAllASCII(String s) {
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) > 0x7f)
        return false;
    }
    return true;
  }

  public static boolean isWhitespace(char c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
  }

  public static boolean isNewLine(char c) {
    return c == '\n' || c == '\r';
  }
}
