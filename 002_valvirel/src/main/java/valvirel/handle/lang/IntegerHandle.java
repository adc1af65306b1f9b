/*
 * Reimplements java.lang.Integer's string parsing, decoding and system-property lookup. parseInt
 * and decode each pick one body for Java 6 or earlier and another for Java 7 or later, based on
 * BootInfo's JRE, and those bodies also serve as invoke hooks for the matching runtimes. The older
 * bodies reject a leading '+', while the newer ones accept it. getInteger reads a system property
 * and runs it through decode; decode passes the text after its sign and radix prefix to valueOf,
 * which parses through parseInt. Format errors are raised through the nested PrivilegedAccessor so
 * the exception carries the standard message.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.host.jvc.BootInfo;
import valvirel.unsafe.IntrinsicImpl;

@Inaccessible
public final class IntegerHandle {

  /**
   * Parses in radix 10 through parseInt, so the JRE-dependent rule for a leading '+' applies here
   * too.
   */
  @KeepClassMember
  public static int init_String(String s) throws NumberFormatException {
    return parseInt(s);
  }

  @Inaccessible
  private final static class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

    /**
     * NumberFormatException.forInputString is not public, so it is reached through this accessor
     * subclass; it builds the same message text the JDK's own parser uses.
     */
    private static NumberFormatException numberFormatExceptionForInputString(String s) {
      return NumberFormatException.forInputString(s);
    }
  }

  @IntrinsicImpl(alias = "java/lang/Integer.getInteger(Ljava/lang/String;)Ljava/lang/Integer;")
  public static Integer getInteger(String nm) {
    return getInteger(nm, (Integer)null);
  }

  @IntrinsicImpl(alias = "java/lang/Integer.getInteger(Ljava/lang/String;I)Ljava/lang/Integer;")
  public static Integer getInteger(String nm, int val) {
    Integer result = getInteger(nm, (Integer)null);
    // A missing or undecodable property makes the three-argument form return null, which is then
    // replaced by the boxed default; getInteger("p", 5) with p unset gives 5.
    return (result == null) ? Integer.valueOf(val) : result;
  }

  @IntrinsicImpl(alias = "java/lang/Integer.getInteger(Ljava/lang/String;Ljava/lang/Integer;)Ljava/lang/Integer;")
  public static Integer getInteger(String nm, Integer val) {
    String v = null;
    // System.getProperty throws IllegalArgumentException for an empty name and
    // NullPointerException for a null one; both cases are treated like an unset property.
    try {
      v = System.getProperty(nm);
    } catch (IllegalArgumentException e) {
    } catch (NullPointerException e) {
    }
    // Text such as "0x1F" or "-010" is accepted because decode is used rather than parseInt; a
    // value that decode rejects falls back to val.
    if (v != null) {
      try {
        return decode(v);
      } catch (NumberFormatException e) {
      }
    }
    return val;
  }

  @IntrinsicImpl(alias = "java/lang/Integer.parseInt(Ljava/lang/String;)I")
  public static int parseInt(String s) throws NumberFormatException {
    return parseInt(s, 10);
  }

  /**
   * Chooses the body by the running JRE, so "+5" fails on Java 6 or earlier and parses to 5 on
   * later runtimes.
   */
  public static int parseInt(String __string, int __radix) throws NumberFormatException {
    if (BootInfo.getJRE().isJava6Minus()) {
      return parseIntJava6Minus(__string, __radix);
    } else {
      return parseIntJava7Plus(__string, __radix);
    }
  }

  /**
   * Digits are accumulated as a negative number so that Integer.MIN_VALUE, whose magnitude has no
   * positive int, can be built without overflow.
   */
  @InvokeHookFor(
      method = "java/lang/Integer.parseInt(Ljava/lang/String;I)I",
      jre = { JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_5 }
    )
  public static int parseIntJava6Minus(String s, int radix) throws NumberFormatException {
      if (s == null) {
          throw new NumberFormatException("null");
      }

      if (radix < Character.MIN_RADIX) {
          throw new NumberFormatException("radix " + radix +
                                          " less than Character.MIN_RADIX");
      }

      if (radix > Character.MAX_RADIX) {
          throw new NumberFormatException("radix " + radix +
                                          " greater than Character.MAX_RADIX");
      }

      int result = 0;
      boolean negative = false;
      int i = 0, max = s.length();
      int limit;
      int multmin;
      int digit;

      // An empty string falls to the else branch and is rejected; a null one was already rejected
      // above with the message "null".
      if (max > 0) {
          // Only '-' is recognised as a sign; a '+' reaches Character.digit, which returns -1, so
          // it is rejected as a bad digit.
          if (s.charAt(0) == '-') {
              negative = true;
              limit = Integer.MIN_VALUE;
              i++;
          } else {
              limit = -Integer.MAX_VALUE;
          }
          // limit is the most negative value allowed, and multmin is the most negative value that
          // can still be multiplied by radix without passing it.
          multmin = limit / radix;
          if (i < max) {
              digit = Character.digit(s.charAt(i++),radix);
              if (digit < 0) {
                  throw PrivilegedAccessor.numberFormatExceptionForInputString(s);
              } else {
                  // The first digit is handled separately; for "-" alone, i stays 1 and no digit
                  // is read, which the negative branch below catches.
                  result = -digit;
              }
          }
          while (i < max) {
              // Accumulating negatively avoids surprises near MAX_VALUE
              digit = Character.digit(s.charAt(i++),radix);
              if (digit < 0) {
                  throw PrivilegedAccessor.numberFormatExceptionForInputString(s);
              }
              // A result already below multmin would pass limit once scaled by radix, so the input
              // is out of range.
              if (result < multmin) {
                  throw PrivilegedAccessor.numberFormatExceptionForInputString(s);
              }
              result *= radix;
              // Traced for "2147483648": limit is -2147483647, after nine digits result is
              // -214748364, scaling gives -2147483640, and limit + 8 is -2147483639, so it throws.
              // For "-2147483648", limit is -2147483648, the test passes and the result becomes
              // -2147483648.
              if (result < limit + digit) {
                  throw PrivilegedAccessor.numberFormatExceptionForInputString(s);
              }
              result -= digit;
          }
      } else {
          throw PrivilegedAccessor.numberFormatExceptionForInputString(s);
      }
      if (negative) {
          // i > 1 shows that at least one digit followed the '-'.
          if (i > 1) {
              return result;
          } else {
              /* Only got "-" */
              throw PrivilegedAccessor.numberFormatExceptionForInputString(s);
          }
      } else {
          return -result;
      }
  }

  /**
   * Uses the same negative accumulation as the older body, but a leading '+' or '-' is consumed up
   * front and any other first character below '0' is rejected at once.
   */
  @InvokeHookFor(method = "java/lang/Integer.parseInt(Ljava/lang/String;I)I", jre = { JREInfo.ANY_8, JREInfo.ANY_7 })
  public static int parseIntJava7Plus(String s, int radix) throws NumberFormatException {
        if (s == null) {
            throw new NumberFormatException("null");
        }

        if (radix < Character.MIN_RADIX) {
            throw new NumberFormatException("radix " + radix +
                                            " less than Character.MIN_RADIX");
        }

        if (radix > Character.MAX_RADIX) {
            throw new NumberFormatException("radix " + radix +
                                            " greater than Character.MAX_RADIX");
        }

        int result = 0;
        boolean negative = false;
        int i = 0, len = s.length();
        int limit = -Integer.MAX_VALUE;
        int multmin;
        int digit;

        if (len > 0) {
            char firstChar = s.charAt(0);
            if (firstChar < '0') { // Possible leading "+" or "-"
                if (firstChar == '-') {
                    negative = true;
                    limit = Integer.MIN_VALUE;
                } else if (firstChar != '+') {
                    throw PrivilegedAccessor.numberFormatExceptionForInputString(s);
                }

                if (len == 1) { // Cannot have lone "+" or "-"
                    throw PrivilegedAccessor.numberFormatExceptionForInputString(s);
                }
                i++;
            }
            // With no sign, limit stays -Integer.MAX_VALUE, so the positive range ends at
            // 2147483647; a '-' widens it by one to reach Integer.MIN_VALUE.
            multmin = limit / radix;
            while (i < len) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                digit = Character.digit(s.charAt(i++),radix);
                if (digit < 0) {
                    throw PrivilegedAccessor.numberFormatExceptionForInputString(s);
                }
                if (result < multmin) {
                    throw PrivilegedAccessor.numberFormatExceptionForInputString(s);
                }
                result *= radix;
                if (result < limit + digit) {
                    throw PrivilegedAccessor.numberFormatExceptionForInputString(s);
                }
                result -= digit;
            }
        } else {
            throw PrivilegedAccessor.numberFormatExceptionForInputString(s);
        }
        // Positive results are negated only at the end; because limit was -Integer.MAX_VALUE,
        // -result cannot overflow.
        return negative ? result : -result;
    }

  @IntrinsicImpl(alias = "java/lang/Integer.valueOf(Ljava/lang/String;)Ljava/lang/Integer;")
  public static Integer valueOf(String s) throws NumberFormatException {
    // The int from parseInt is boxed on return, so valueOf shares every parsing rule and exception
    // of parseInt.
    return parseInt(s, 10);
  }

  @IntrinsicImpl(alias = "java/lang/Integer.valueOf(Ljava/lang/String;I)Ljava/lang/Integer;")
  public static Integer valueOf(String s, int radix) throws NumberFormatException {
    return parseInt(s,radix);
  }

  public static Integer decode(String nm) throws NumberFormatException {
    if (BootInfo.getJRE().isJava6Minus()) {
      return decodeJava6Minus(nm);
    } else {
      return decodeJava7Plus(nm);
    }
  }

  /**
   * Accepts an optional '-', then a 0x, 0X or # prefix for hex or a leading 0 for octal, then
   * digits. "0" alone stays decimal because the octal branch needs more characters after the zero.
   */
  @InvokeHookFor(
      method = "java/lang/Integer.decode(Ljava/lang/String;)Ljava/lang/Integer;",
      jre = { JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_5 }
    )
  public static Integer decodeJava6Minus(String nm) throws NumberFormatException {
        int radix = 10;
        int index = 0;
        boolean negative = false;
        Integer result;

        // An empty nm passes every prefix test below and fails later in valueOf.
        if (nm.startsWith("-")) {
            negative = true;
            index++;
        }

        if (nm.startsWith("0x", index) || nm.startsWith("0X", index)) {
            index += 2;
            radix = 16;
        }
        else if (nm.startsWith("#", index)) {
            index ++;
            radix = 16;
        }
        else if (nm.startsWith("0", index) && nm.length() > 1 + index) {
            index ++;
            radix = 8;
        }

        // A sign after the radix prefix, as in "0x-5", is refused here even though parseInt would
        // accept the remaining "-5".
        if (nm.startsWith("-", index)) {
           throw new NumberFormatException("Negative sign in wrong position");
        }

        try {
            result = valueOf(nm.substring(index), radix);
            // The negated value is rebuilt through its decimal string; this cannot overflow
            // because the parsed magnitude is at most Integer.MAX_VALUE.
            result = negative ? Integer.valueOf(Integer.toString(-result.intValue())) :
            result;
        } catch (NumberFormatException e) {
           // If number is Integer.MIN_VALUE, we'll end up here. The next line
           // handles this case, and causes any genuine format error to be
           // rethrown.
           String constant = negative ? ("-" + nm.substring(index))
                                      : nm.substring(index);
           // For "-0x80000000", the magnitude 80000000 in hex exceeds Integer.MAX_VALUE and
           // throws. The sign is then reattached, and "-80000000" parses in radix 16 to
           // Integer.MIN_VALUE. Genuine format errors fail again here and propagate.
           result = valueOf(constant, radix);
        }
        return result;
    }

  /**
   * Works like the older decode, but rejects an empty string with its own message, accepts a
   * leading '+', and refuses either sign after the prefix.
   */
  @InvokeHookFor(method = "java/lang/Integer.decode(Ljava/lang/String;)Ljava/lang/Integer;", jre = { JREInfo.ANY_8,
      JREInfo.ANY_7 })
  public static Integer decodeJava7Plus(String nm) throws NumberFormatException {
        int radix = 10;
        int index = 0;
        boolean negative = false;
        Integer result;

        if (nm.length() == 0)
            throw new NumberFormatException("Zero length string");
        char firstChar = nm.charAt(0);
        // Handle sign, if present
        if (firstChar == '-') {
            negative = true;
            index++;
        } else if (firstChar == '+')
            index++;

        // Handle radix specifier, if present
        if (nm.startsWith("0x", index) || nm.startsWith("0X", index)) {
            index += 2;
            radix = 16;
        }
        else if (nm.startsWith("#", index)) {
            index ++;
            radix = 16;
        }
        else if (nm.startsWith("0", index) && nm.length() > 1 + index) {
            index ++;
            radix = 8;
        }

        if (nm.startsWith("-", index) || nm.startsWith("+", index))
           throw new NumberFormatException("Sign character in wrong position");

        try {
            result = valueOf(nm.substring(index), radix);
            result = negative ? Integer.valueOf(-result.intValue()) : result;
        } catch (NumberFormatException e) {
            // If number is Integer.MIN_VALUE, we'll end up here. The next line
            // handles this case, and causes any genuine format error to be
            // rethrown.
            String constant = negative ? ("-" + nm.substring(index))
                                       : nm.substring(index);
            // Uses the same Integer.MIN_VALUE recovery as the older body: "-2147483648" fails as
            // positive 2147483648, then parses once its '-' is restored.
            result = valueOf(constant, radix);
        }
        return result;
    }
}
