/*
 * Supplies replacement implementations of the java.lang.Character query and case-mapping methods,
 * each tagged by IntrinsicImpl with the descriptor it stands in for. The char overloads widen to
 * int and call the code-point versions. Those either test the general category from getType
 * against a bit mask or forward to the nested PrivilegedAccessor. PrivilegedAccessor asks the
 * CharacterData for each code point, and its isLowerCase and isUpperCase also use the other-case
 * queries when HAS_OTHER_METHODS, computed once at class initialization, is true. getName combines
 * a stored-name lookup with a block-plus-hex fallback.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.util.Locale;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.unsafe.IntrinsicImpl;

/**
 * All members are static, and each public method keeps the parameter and return types of the
 * Character method named in its alias, so calls can be redirected without adapting arguments.
 */
@Inaccessible
@SuppressWarnings("unused")
public final class CharacterHandleJava7Plus
{
	@IntrinsicImpl(alias = "java/lang/Character.isAlphabetic(I)Z")
	public static boolean isAlphabetic(int codePoint)
	{
		// Tests the category with a bit mask: each listed constant sets one bit, the mask is
		// shifted right by the code point's type, and bit 0 is read. For 'a', getType gives
		// LOWERCASE_LETTER (2) and bit 2 is set, so the result is true without the second test. A
		// type such as DECIMAL_DIGIT_NUMBER (9) has no bit and falls through to isOtherAlphabetic.
		// Category values stay below 32, so the shift stays inside the int mask.
		return ((1 << Character.UPPERCASE_LETTER | 1 << Character.LOWERCASE_LETTER |
				1 << Character.TITLECASE_LETTER | 1 << Character.MODIFIER_LETTER |
				1 << Character.OTHER_LETTER | 1 << Character.LETTER_NUMBER) >> getType(codePoint) & 1) != 0 
				|| PrivilegedAccessor.isOtherAlphabetic(codePoint);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isIdeographic(I)Z")
	public static boolean isIdeographic(int codePoint)
	{
		return PrivilegedAccessor.isIdeographic(codePoint);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.getNumericValue(I)I")
	public static int getNumericValue(int codePoint)
	{
		return PrivilegedAccessor.getNumericValue(codePoint);
	}
	
	/**
	 * Widens the char to its code point; like every char overload here it can only cover the Basic
	 * Multilingual Plane, since a char cannot hold a supplementary code point.
	 */
	@IntrinsicImpl(alias = "java/lang/Character.getNumericValue(C)I")
	public static int getNumericValue(char ch)
	{
		return getNumericValue((int)ch);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.toLowerCase(I)I")
	public static int toLowerCase(int codePoint)
	{
		return PrivilegedAccessor.toLowerCase(codePoint);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.toLowerCase(C)C")
	public static char toLowerCase(char ch)
	{
		// The cast back to char keeps only the low 16 bits of the mapped code point.
		return (char)toLowerCase((int)ch);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.toUpperCase(I)I")
	public static int toUpperCase(int codePoint)
	{
		return PrivilegedAccessor.toUpperCase(codePoint);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.toUpperCase(C)C")
	public static char toUpperCase(char ch)
	{
		return (char)toUpperCase((int)ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.toTitleCase(I)I")
	public static int toTitleCase(int codePoint)
	{
		return PrivilegedAccessor.toTitleCase(codePoint);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.toTitleCase(C)C")
	public static char toTitleCase(char ch)
	{
		return (char)toTitleCase((int)ch);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.getType(I)I")
	public static int getType(int codePoint)
	{
		return PrivilegedAccessor.getType(codePoint);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.getType(C)I")
	public static int getType(char ch)
	{
		return getType((int)ch);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.getDirectionality(I)B")
	public static byte getDirectionality(int codePoint)
	{
		return PrivilegedAccessor.getDirectionality(codePoint);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.getDirectionality(C)B")
	public static byte getDirectionality(char ch)
	{
		return getDirectionality((int)ch);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isDefined(I)Z")
	public static boolean isDefined(int codePoint)
	{
		// A code point counts as defined whenever its category is anything other than UNASSIGNED
		// (0).
		return getType(codePoint) != Character.UNASSIGNED;
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isDefined(C)Z")
	public static boolean isDefined(char ch)
	{
		return isDefined((int)ch);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isDigit(I)Z")
	public static boolean isDigit(int codePoint)
	{
		// Only category 9 matches; letter numbers and other numbers return false.
		return getType(codePoint) == Character.DECIMAL_DIGIT_NUMBER;
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isDigit(C)Z")
	public static boolean isDigit(char ch)
	{
		return isDigit((int)ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isJavaIdentifierPart(I)Z")
	public static boolean isJavaIdentifierPart(int codePoint)
	{
		return PrivilegedAccessor.isJavaIdentifierPart(codePoint);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isJavaIdentifierPart(C)Z")
	public static boolean isJavaIdentifierPart(char ch)
	{
		return isJavaIdentifierPart((int)ch);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isLetterOrDigit(I)Z")
	public static boolean isLetterOrDigit(int codePoint)
	{
		// Uses the same mask test as isAlphabetic, but with DECIMAL_DIGIT_NUMBER (9) in place of
		// LETTER_NUMBER and no other-alphabetic fallback. '7' has type 9 and passes, while a Roman
		// numeral letter number (type 10) does not.
		return ((1 << Character.UPPERCASE_LETTER | 1 << Character.LOWERCASE_LETTER |
				1 << Character.TITLECASE_LETTER | 1 << Character.MODIFIER_LETTER |
				1 << Character.OTHER_LETTER | 1 << Character.DECIMAL_DIGIT_NUMBER) >> getType(codePoint) & 1) != 0;
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isLetterOrDigit(C)Z")
	public static boolean isLetterOrDigit(char ch)
	{
		return isLetterOrDigit((int)ch);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isLowerCase(I)Z")
	public static boolean isLowerCase(int codePoint)
	{
		return PrivilegedAccessor.isLowerCase(codePoint);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isLowerCase(C)Z")
	public static boolean isLowerCase(char ch)
	{
		return isLowerCase((int)ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isJavaIdentifierStart(I)Z")
	public static boolean isJavaIdentifierStart(int codePoint)
	{
		return PrivilegedAccessor.isJavaIdentifierStart(codePoint);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isJavaIdentifierStart(C)Z")
	public static boolean isJavaIdentifierStart(char ch)
	{
		return isJavaIdentifierStart((int)ch);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isIdentifierIgnorable(I)Z")
	public static boolean isIdentifierIgnorable(int codePoint)
	{
		return PrivilegedAccessor.isIdentifierIgnorable(codePoint);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isIdentifierIgnorable(C)Z")
	public static boolean isIdentifierIgnorable(char ch)
	{
		return isIdentifierIgnorable((int)ch);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isLetter(I)Z")
	public static boolean isLetter(int codePoint)
	{
		// The five letter categories 1 through 5 form the mask, so the result is true exactly for
		// those types; a space (type 12) shifts the mask to zero and yields false.
		return ((1 << Character.UPPERCASE_LETTER | 1 << Character.LOWERCASE_LETTER |
				1 << Character.TITLECASE_LETTER | 1 << Character.MODIFIER_LETTER |
				1 << Character.OTHER_LETTER) >> getType(codePoint) & 1) != 0;
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isLetter(C)Z")
	public static boolean isLetter(char ch)
	{
		return isLetter((int)ch);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isSpaceChar(I)Z")
	public static boolean isSpaceChar(int codePoint)
	{
		// Matches only the separator categories 12, 13 and 14, so control characters such as tab
		// (type 15) are not space chars here.
		return ((1 << Character.SPACE_SEPARATOR | 1 << Character.LINE_SEPARATOR |
				1 << Character.PARAGRAPH_SEPARATOR) >> getType(codePoint) & 1) != 0;
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isSpaceChar(C)Z")
	public static boolean isSpaceChar(char ch)
	{
		return isSpaceChar((int)ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isUnicodeIdentifierPart(I)Z")
	public static boolean isUnicodeIdentifierPart(int codePoint)
	{
		return PrivilegedAccessor.isUnicodeIdentifierPart(codePoint);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isUnicodeIdentifierPart(C)Z")
	public static boolean isUnicodeIdentifierPart(char ch)
	{
		return isUnicodeIdentifierPart((int)ch);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isUnicodeIdentifierStart(I)Z")
	public static boolean isUnicodeIdentifierStart(int codePoint)
	{
		return PrivilegedAccessor.isUnicodeIdentifierStart(codePoint);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isUnicodeIdentifierStart(C)Z")
	public static boolean isUnicodeIdentifierStart(char ch)
	{
		return isUnicodeIdentifierStart((int)ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isUpperCase(I)Z")
	public static boolean isUpperCase(int codePoint)
	{
		return PrivilegedAccessor.isUpperCase(codePoint);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isUpperCase(C)Z")
	public static boolean isUpperCase(char ch)
	{
		return isUpperCase((int)ch);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isWhitespace(I)Z")
	public static boolean isWhitespace(int codePoint)
	{
		return PrivilegedAccessor.isWhitespace(codePoint);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isWhitespace(C)Z")
	public static boolean isWhitespace(char ch)
	{
		return isWhitespace((int)ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isMirrored(I)Z")
	public static boolean isMirrored(int codePoint)
	{
		return PrivilegedAccessor.isMirrored(codePoint);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isMirrored(C)Z")
	public static boolean isMirrored(char ch)
	{
		return isMirrored((int)ch);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isJavaLetter(C)Z")
	public static boolean isJavaLetter(char ch)
	{
		// The older identifier checks reuse the start and part tests, so for every char they give
		// the same results as those tests.
		return isJavaIdentifierStart(ch);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.isJavaLetterOrDigit(C)Z")
	public static boolean isJavaLetterOrDigit(char ch)
	{
		return isJavaIdentifierPart(ch);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.digit(II)I")
	public static int digit(int codePoint, int radix)
	{
		return PrivilegedAccessor.digit(codePoint, radix);
	}
	
	@IntrinsicImpl(alias = "java/lang/Character.digit(CI)I")
	public static int digit(char ch, int radix)
	{
		return digit((int)ch, radix);
	}

	@IntrinsicImpl(alias = "java/lang/Character.getName(I)Ljava/lang/String;")
	public static String getName(int codePoint)
	{
		// Rejects values outside 0 to 0x10FFFF before any lookup, so the accessor only ever sees
		// valid code points.
		if(!Character.isValidCodePoint(codePoint))
			throw new IllegalArgumentException();
		
		// A stored name always wins; the method builds a name only when the lookup returns null.
		String ch_name = PrivilegedAccessor.getName(codePoint);
		if(ch_name != null)
			return ch_name;
		// Unassigned code points get null instead of a built name.
		if(getType(codePoint) == Character.UNASSIGNED)
			return null;

		// For an assigned code point without a stored name, the result is the block constant with
		// underscores turned into spaces, followed by the uppercase hex value. For example, 0x4E00
		// in CJK_UNIFIED_IDEOGRAPHS gives "CJK UNIFIED IDEOGRAPHS 4E00". Locale.ENGLISH keeps the
		// uppercasing independent of the default locale.
		Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
		if(block != null)
			return block.toString().replace('_', ' ') + " " + Integer.toHexString(codePoint).toUpperCase(Locale.ENGLISH);
		// When no block contains the code point, only the bare uppercase hex digits are returned.
		return Integer.toHexString(codePoint).toUpperCase(Locale.ENGLISH);
	}

	
	/**
	 * Probed once during class initialization. When false, isLowerCase and isUpperCase below skip
	 * the other-case queries and rely on the general category alone.
	 */
	private final static boolean HAS_OTHER_METHODS =
		new MethodAccess(BuiltInSelfTest.REFLECTION, "java/lang/CharacterData.isOtherLowercase(I)Z").isSupported();	

	
	/**
	 * Gathers every CharacterData access into one nested class. Each method looks up the
	 * CharacterData for the given code point and passes that same code point to it, so the outer
	 * class never touches CharacterData directly.
	 */
	@Inaccessible
	static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
	{
		static boolean isIdeographic(int codePoint)
		{
			return CharacterData.of(codePoint).isIdeographic(codePoint);
		}
		
		static boolean isOtherAlphabetic(int codePoint)
		{
			return CharacterData.of(codePoint).isOtherAlphabetic(codePoint);
		}
		
		static int getNumericValue(int codePoint)
		{
			return CharacterData.of(codePoint).getNumericValue(codePoint);
		}
		
		static int toLowerCase(int codePoint)
		{
			return CharacterData.of(codePoint).toLowerCase(codePoint);
		}
		
		static int toUpperCase(int codePoint)
		{
			return CharacterData.of(codePoint).toUpperCase(codePoint);
		}

		static int toTitleCase(int codePoint)
		{
			return CharacterData.of(codePoint).toTitleCase(codePoint);
		}
		
		static int getType(int codePoint)
		{
			return CharacterData.of(codePoint).getType(codePoint);
		}
		
		static byte getDirectionality(int codePoint)
		{
			return CharacterData.of(codePoint).getDirectionality(codePoint);
		}

		static boolean isJavaIdentifierPart(int codePoint)
		{
			return CharacterData.of(codePoint).isJavaIdentifierPart(codePoint);
		}
		
		static boolean isLowerCase(int codePoint)
		{
			// Starts false so that, without the other-lowercase query, only category
			// LOWERCASE_LETTER counts; the getType called here is this nested class's own method.
			boolean found = false;
			if (HAS_OTHER_METHODS)
				found = CharacterData.of(codePoint).isOtherLowercase(codePoint);
			return getType(codePoint) == Character.LOWERCASE_LETTER || found;
		}
		
		static boolean isJavaIdentifierStart(int codePoint)
		{
			return CharacterData.of(codePoint).isJavaIdentifierStart(codePoint);
		}
		
		static boolean isIdentifierIgnoreable(int codePoint)
		{
			return CharacterData.of(codePoint).isIdentifierIgnorable(codePoint);
		}
		
		static boolean isUnicodeIdentifierPart(int codePoint)
		{
			return CharacterData.of(codePoint).isUnicodeIdentifierPart(codePoint);
		}
		
		static boolean isUnicodeIdentifierStart(int codePoint)
		{
			return CharacterData.of(codePoint).isUnicodeIdentifierStart(codePoint);
		}
		
		static boolean isUpperCase(int codePoint)
		{
			// Mirrors isLowerCase: true for category UPPERCASE_LETTER, or when the probe succeeded
			// and the other-uppercase query says so.
			boolean found = false;
			if (HAS_OTHER_METHODS)
				found = CharacterData.of(codePoint).isOtherUppercase(codePoint);
			return getType(codePoint) == Character.UPPERCASE_LETTER || found;
		}
		
		static boolean isWhitespace(int codePoint)
		{
			return CharacterData.of(codePoint).isWhitespace(codePoint);
		}
		
		static boolean isMirrored(int codePoint)
		{
			return CharacterData.of(codePoint).isMirrored(codePoint);
		}

		static int digit(int codePoint, int radix)
		{
			return CharacterData.of(codePoint).digit(codePoint, radix);
		}
		
		static boolean isIdentifierIgnorable(int codePoint)
		{
			return CharacterData.of(codePoint).isIdentifierIgnorable(codePoint);
		}
		
		static String getName(int codePoint)
		{
			// The outer getName treats a null result from here as having no stored name and builds
			// one itself.
			return CharacterName.get(codePoint);
		}
	}
}
