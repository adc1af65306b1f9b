package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.unsafe.IntrinsicImpl;

@Inaccessible
public final class ByteHandle {
	/**
	 * {@link java.lang.Byte SYLARA KeepClassMember reference attributes}
	 */
	@KeepClassMember
	public static byte init_String(String s) throws NumberFormatException {
		// The String constructor parses decimal only. For example, "0x10" is rejected, not read as
		// 16.
		return parseByte(s, 10);
	}

	/**
	 * {@link java.lang.Byte SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Byte.parseByte(Ljava/lang/String;)B")
	public static byte parseByte(String s) throws NumberFormatException {
		return parseByte(s, 10);
	}

	/**
	 * {@link java.lang.Byte SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Byte.parseByte(Ljava/lang/String;I)B")
	public static byte parseByte(String s, int radix) throws NumberFormatException {
		int i = IntegerHandle.parseInt(s, radix);
		// The value is parsed as an int first so it can be range-checked. For example, "200" gives
		// 200 and is rejected instead of wrapping to -56.
		if (i < Byte.MIN_VALUE || i > Byte.MAX_VALUE) {
			throw new NumberFormatException(
					"Value out of range. Value:\"" + s + "\" Radix:" + radix);
		}
		return (byte) i;
	}

	/**
	 * {@link java.lang.Byte SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Byte.valueOf(Ljava/lang/String;I)Ljava/lang/Byte;")
	public static Byte valueOf(String s, int radix) throws NumberFormatException {
		return new Byte(parseByte(s, radix));
	}

	/**
	 * {@link java.lang.Byte SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Byte.valueOf(Ljava/lang/String;)Ljava/lang/Byte;")
	public static Byte valueOf(String s) throws NumberFormatException {
		return valueOf(s, 10);
	}

	/**
	 * {@link java.lang.Byte SYLARA InvokeHookFor reference attributes}
	 */
	@InvokeHookFor( method = "java/lang/Byte.decode(Ljava/lang/String;)Ljava/lang/Byte;",
			jre = {JREInfo.ANY_4,JREInfo.ANY_5,JREInfo.ANY_6,JREInfo.ANY_5} )
	public static Byte decodeJava6Minus(String nm) throws NumberFormatException {
		int radix = 10;
		int index = 0;
		boolean negative = false;

		// Handle minus sign, if present
		if (nm.startsWith("-")) {
			negative = true;
			index++;
		}

		// Handle radix specifier, if present
		if (nm.startsWith("0x", index) || nm.startsWith("0X", index)) {
			index += 2;
			radix = 16;
		}
		else if (nm.startsWith("#", index)) {
			index++;
			radix = 16;
		}
		else if (nm.startsWith("0", index) && nm.length() > 1 + index) {
			index++;
			radix = 8;
		}

		// A second sign after the prefix, as in "--5" or "0x-5", is rejected here. Without this
		// check, valueOf would accept it and the result would be negated twice.
		if (nm.startsWith("-", index)) {
			throw new NumberFormatException("Negative sign in wrong position");
		}

		Byte result;
		try {
			// The magnitude is parsed first and negated afterwards. For example, "-0x10" gives
			// index 3, radix 16, "10" becomes 16, and the result is -16.
			Byte temp = valueOf(nm.substring(index), radix);
			result = (negative) ? new Byte((byte) -temp.byteValue()) : temp;
		} catch (NumberFormatException e) {
			// If number is Byte.MIN_VALUE, we'll end up here. The next line
			// handles this case, and causes any genuine format error to be
			// rethrown.
			String constant = (negative) ? new String("-" + nm.substring(index))
					: nm.substring(index);
			// "-0x80" fails above, because 128 is out of range. The retry parses "-80" in radix 16
			// and gets -128, while real format errors fail again and propagate.
			result = valueOf(constant, radix);
		}
		return result;
	}

	/**
	 * {@link java.lang.Byte SYLARA InvokeHookFor reference attributes}
	 */
	@InvokeHookFor( method = "java/lang/Byte.decode(Ljava/lang/String;)Ljava/lang/Byte;",
			jre = {JREInfo.ANY_8,JREInfo.ANY_7} )
	public static Byte decodeJava7Plus(String str) throws NumberFormatException {
		// The input is decoded as a full int, so a prefix or sign is handled once. The result is
		// then range-checked, so "0x100", which is 256, is rejected.
		int i = IntegerHandle.decode(str);
		if (i < Byte.MIN_VALUE || i > Byte.MAX_VALUE)
			throw new NumberFormatException(
					"Value " + i + " out of range from input " + str);
		return new Byte((byte) i);
	}
}
