/*
 * Provides replacements for java.lang.Long's string parsing, decoding and system-property lookups;
 * annotations mark each method as a hook or intrinsic for the matching Long method. parseLong and
 * decode check the JRE through BootInfo. On Java 6 and older they run a port that accepts only a
 * leading '-'; on newer JREs parseLong calls Long.parseLong and decode also accepts '+'. The
 * getLong methods read a system property, decode it through decode, and fall back to a default.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.host.jvc.BootInfo;
import valvirel.unsafe.IntrinsicImpl;

@Inaccessible
public final class LongHandle {
	/**
	 * Precomputed radix-10 bounds so the common case avoids a division. Both work out to
	 * -922337203685477580, since Long.MIN_VALUE and -Long.MAX_VALUE differ by only 1 and integer
	 * division truncates.
	 */
	private final static long MULTMIN_RADIX_TEN = Long.MIN_VALUE / 10;
	private final static long N_MULTMAX_RADIX_TEN = -Long.MAX_VALUE / 10;

	@KeepClassMember
	public static long init_String(String s) throws NumberFormatException {
		return parseLong(s, 10);
	}

	public static long parseLong(String s, int radix) throws NumberFormatException {
		if (BootInfo.getJRE().isJava6Minus()) {
			return parseLongJava6Minus(s, radix);
		} else {
			return parseLongJava7Plus(s, radix);
		}
	}

	@InvokeHookFor(method = "java/lang/Long.parseLong(Ljava/lang/String;I)J",
		jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_5})
	public static long parseLongJava6Minus(String s, int radix)
		throws NumberFormatException
	{
		if (s == null) {
			throw new NumberFormatException("null");
		}

		// The radix must lie in Character.MIN_RADIX..MAX_RADIX (2..36). This is checked before the
		// string is looked at.
		if (radix < Character.MIN_RADIX) {
			throw new NumberFormatException("radix " + radix + " less than Character.MIN_RADIX");
		}

		if (radix > Character.MAX_RADIX) {
			throw new NumberFormatException("radix " + radix + " greater than Character.MAX_RADIX");
		}

		long result = 0;
		boolean negative = false;
		int i = 0, len = s.length();
		long limit;
		long multmin;
		int digit;

		if (len > 0) {
			// Only a leading "-" is recognized as a sign
			if (s.charAt(0) == '-') {
				negative = true;
				limit = Long.MIN_VALUE;
				i++;
			} else {
				// For a positive number the limit is -Long.MAX_VALUE, so negating the result at
				// the end cannot overflow.
				limit = -Long.MAX_VALUE;
			}
			if (radix == 10) {
				multmin = negative ? MULTMIN_RADIX_TEN : N_MULTMAX_RADIX_TEN;
			} else {
				// For other radixes the bound is computed. For example, with radix 16 and positive
				// input, -Long.MAX_VALUE/16 = -576460752303423487.
				multmin = limit / radix;
			}
			if (i < len) {
				digit = Character.digit(s.charAt(i++), radix);
				if (digit < 0) {
					throw PrivilegedAccessor.numberFormatExceptionForInputString(s);
				} else {
					// Digits are held as a negative value. The first digit is stored as -digit.
					result = -digit;
				}
			}
			while (i < len) {
				// Accumulating negatively avoids surprises near MAX_VALUE
				digit = Character.digit(s.charAt(i++), radix);
				if (digit < 0) {
					throw PrivilegedAccessor.numberFormatExceptionForInputString(s);
				}
				// If result is already below multmin, multiplying by radix would pass the limit.
				if (result < multmin) {
					throw PrivilegedAccessor.numberFormatExceptionForInputString(s);
				}
				result *= radix;
				// Rejects result*radix - digit < limit. With "9223372036854775808", result reaches
				// -9223372036854775800 and limit+8 is -9223372036854775799, so it throws. With
				// "-9223372036854775808", limit+8 is -9223372036854775800, so the value is
				// accepted and becomes Long.MIN_VALUE.
				if (result < limit + digit) {
					throw PrivilegedAccessor.numberFormatExceptionForInputString(s);
				}
				result -= digit;
			}
		} else {
			// An empty string ends up here.
			throw PrivilegedAccessor.numberFormatExceptionForInputString(s);
		}
		if (negative) {
			// i > 1 means at least one digit followed the '-'.
			if (i > 1) {
				return result;
			} else {   /* Only got "-" */
				throw PrivilegedAccessor.numberFormatExceptionForInputString(s);
			}
		} else {
			return -result;
		}
	}

	@InvokeHookFor(method = "java/lang/Long.parseLong(Ljava/lang/String;I)J",
		jre = {JREInfo.ANY_8, JREInfo.ANY_7})
	public static long parseLongJava7Plus(String s, int radix)
		throws NumberFormatException
	{
		return Long.parseLong(s, radix);
	}

	@IntrinsicImpl(alias = "java/lang/Long.parseLong(Ljava/lang/String;)J")
	public static long parseLong(String s) throws NumberFormatException {
		return parseLong(s, 10);
	}

	@IntrinsicImpl(alias = "java/lang/Long.valueOf(Ljava/lang/String;I)Ljava/lang/Long;")
	public static Long valueOf(String s, int radix) throws NumberFormatException {
		return Long.valueOf(parseLong(s, radix));
	}

	@IntrinsicImpl(alias = "java/lang/Long.valueOf(Ljava/lang/String;)Ljava/lang/Long;")
	public static Long valueOf(String s) throws NumberFormatException {
		return Long.valueOf(parseLong(s, 10));
	}

	@IntrinsicImpl(alias = "java/lang/Long.getLong(Ljava/lang/String;)Ljava/lang/Long;")
	public static Long getLong(String nm) {
		return getLong(nm, null);
	}

	@IntrinsicImpl(alias = "java/lang/Long.getLong(Ljava/lang/String;J)Ljava/lang/Long;")
	public static Long getLong(String nm, long val) {
		Long result = getLong(nm, null);
		return (result == null) ? Long.valueOf(val) : result;
	}

	public static Long decode(String nm) throws NumberFormatException {
		if (BootInfo.getJRE().isJava6Minus()) {
			return decodeJava6Minus(nm);
		} else {
			return decodeJava7Plus(nm);
		}
	}

	@InvokeHookFor(method = "java/lang/Long.decode(Ljava/lang/String;)Ljava/lang/Long;",
		jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_5})
	public static Long decodeJava6Minus(String nm) {
		int radix = 10;
		int index = 0;
		boolean negative = false;
		Long result;

		// Unlike the 7-plus version, there is no empty-string check here. A "0" alone stays radix
		// 10 because octal needs at least one more character, while "010" parses as 8 and "-0x10"
		// as -16.
		if (nm.startsWith("-")) {
			negative = true;
			index++;
		}

		if (nm.startsWith("0x", index) || nm.startsWith("0X", index)) {
			index += 2;
			radix = 16;
		} else if (nm.startsWith("#", index)) {
			index++;
			radix = 16;
		} else if (nm.startsWith("0", index) && nm.length() > 1 + index) {
			index++;
			radix = 8;
		}

		if (nm.startsWith("-", index)) {
			throw new NumberFormatException("Negative sign in wrong position");
		}

		try {
			result = valueOf(nm.substring(index), radix);
			result = negative ? Long.valueOf(-result.longValue()) : result;
		} catch (NumberFormatException e) {
			String constant = negative ? ("-" + nm.substring(index)) : nm.substring(index);
			result = valueOf(constant, radix);
		}
		return result;
	}

	@InvokeHookFor(method = "java/lang/Long.decode(Ljava/lang/String;)Ljava/lang/Long;",
		jre = {JREInfo.ANY_8, JREInfo.ANY_7})
	public static Long decodeJava7Plus(String nm) {
		int radix = 10;
		int index = 0;
		boolean negative = false;
		Long result;

		if (nm.length() == 0) {
			throw new NumberFormatException("Zero length string");
		}

		char firstChar = nm.charAt(0);
		// Handle sign, if present
		if (firstChar == '-') {
			negative = true;
			index++;
		} else if (firstChar == '+') {
			index++;
		}

		// Handle radix specifier, if present
		if (nm.startsWith("0x", index) || nm.startsWith("0X", index)) {
			index += 2;
			radix = 16;
		} else if (nm.startsWith("#", index)) {
			index++;
			radix = 16;
		} else if (nm.startsWith("0", index) && nm.length() > 1 + index) {
			index++;
			radix = 8;
		}

		// Rejects a second sign after the prefix. For example, "-+5" has index 1 and a '+' there,
		// so it fails.
		if (nm.startsWith("-", index) || nm.startsWith("+", index)) {
			throw new NumberFormatException("Sign character in wrong position");
		}

		try {
			result = valueOf(nm.substring(index), radix);
			result = negative ? Long.valueOf(-result.longValue()) : result;
		} catch (NumberFormatException e) {
			// If number is Long.MIN_VALUE, we'll end up here. The next line
			// handles this case, and causes any genuine format error to be
			// rethrown.
			String constant = negative ? ("-" + nm.substring(index)) : nm.substring(index);
			result = valueOf(constant, radix);
		}
		return result;
	}

	@IntrinsicImpl(alias = "java/lang/Long.getLong(Ljava/lang/String;Ljava/lang/Long;)Ljava/lang/Long;")
	public static Long getLong(String nm, Long val) {
		// System.getProperty throws for an empty or null key. Those exceptions are swallowed, as
		// is a failed decode, so any such case returns val, which may itself be null.
		String v = null;
		try {
			v = System.getProperty(nm);
		} catch (IllegalArgumentException e) {
		} catch (NullPointerException e) {
		}

		if (v != null) {
			try {
				return decode(v);
			} catch (NumberFormatException e) {
			}
		}
		return val;
	}

	@Inaccessible
	private static final class PrivilegedAccessor
		extends sylara.unsafe.PrivilegedAccessor
	{
		private static NumberFormatException numberFormatExceptionForInputString(String s) {
			// NumberFormatException.forInputString is package-private in java.lang. It gives the
			// same message text that the JDK's own parser produces.
			return NumberFormatException.forInputString(s);
		}
	}
}
