/*
 * Answers the single-char java.lang.Character queries through a two-table lookup. The public
 * methods, named by their IntrinsicImpl aliases, forward the char to a nested accessor. Each
 * accessor method sends chars up to FAST_PATH_MAX to CharacterDataLatin1 and every higher char to
 * CharacterData. isJavaLetter and isJavaLetterOrDigit instead reuse isJavaIdentifierStart and
 * isJavaIdentifierPart, so they follow the same split. No state is kept; the constant bound is the
 * only shared value.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.unsafe.IntrinsicImpl;

@Inaccessible
public final class CharacterHandleJava4 {
	/**
	 * Inclusive upper bound of the fast path: 0xff is 255, the last code unit of the Latin-1
	 * range. Because char is unsigned, the single test ch <= FAST_PATH_MAX selects exactly 0
	 * through 255. For example, 'A' (65) and 0xFF (255) use CharacterDataLatin1, while 0x100 (256)
	 * goes to CharacterData.
	 */
	private static final int FAST_PATH_MAX = 0xff;

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.getNumericValue(C)I")
	public static int getNumericValue(char ch) {
		// Each public query passes its char unchanged to the same-named PrivilegedAccessor method,
		// where the table choice and the work happen.
		return PrivilegedAccessor.getNumericValue(ch);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.toLowerCase(C)C")
	public static char toLowerCase(char ch) {
		// The case mappings return a char, so each mapping takes one code unit in and gives one
		// out.
		return PrivilegedAccessor.toLowerCase(ch);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.toUpperCase(C)C")
	public static char toUpperCase(char ch) {
		return PrivilegedAccessor.toUpperCase(ch);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.toTitleCase(C)C")
	public static char toTitleCase(char ch) {
		return PrivilegedAccessor.toTitleCase(ch);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.getType(C)I")
	public static int getType(char ch) {
		return PrivilegedAccessor.getType(ch);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.getDirectionality(C)B")
	public static byte getDirectionality(char ch) {
		// The directionality comes back as a byte, the B in the alias descriptor, taken straight
		// from whichever table the accessor picks.
		return PrivilegedAccessor.getDirectionality(ch);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.isDefined(C)Z")
	public static boolean isDefined(char ch) {
		return PrivilegedAccessor.isDefined(ch);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.isDigit(C)Z")
	public static boolean isDigit(char ch) {
		return PrivilegedAccessor.isDigit(ch);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.isJavaIdentifierPart(C)Z")
	public static boolean isJavaIdentifierPart(char ch) {
		return PrivilegedAccessor.isJavaIdentifierPart(ch);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.isLetterOrDigit(C)Z")
	public static boolean isLetterOrDigit(char ch) {
		return PrivilegedAccessor.isLetterOrDigit(ch);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.isLowerCase(C)Z")
	public static boolean isLowerCase(char ch) {
		return PrivilegedAccessor.isLowerCase(ch);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.isJavaIdentifierStart(C)Z")
	public static boolean isJavaIdentifierStart(char ch) {
		return PrivilegedAccessor.isJavaIdentifierStart(ch);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.isIdentifierIgnorable(C)Z")
	public static boolean isIdentifierIgnorable(char ch) {
		return PrivilegedAccessor.isIdentifierIgnorable(ch);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.isLetter(C)Z")
	public static boolean isLetter(char ch) {
		return PrivilegedAccessor.isLetter(ch);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.isSpaceChar(C)Z")
	public static boolean isSpaceChar(char ch) {
		return PrivilegedAccessor.isSpaceChar(ch);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.isUnicodeIdentifierPart(C)Z")
	public static boolean isUnicodeIdentifierPart(char ch) {
		return PrivilegedAccessor.isUnicodeIdentifierPart(ch);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.isUnicodeIdentifierStart(C)Z")
	public static boolean isUnicodeIdentifierStart(char ch) {
		return PrivilegedAccessor.isUnicodeIdentifierStart(ch);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.isUpperCase(C)Z")
	public static boolean isUpperCase(char ch) {
		return PrivilegedAccessor.isUpperCase(ch);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.isWhitespace(C)Z")
	public static boolean isWhitespace(char ch) {
		return PrivilegedAccessor.isWhitespace(ch);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.isMirrored(C)Z")
	public static boolean isMirrored(char ch) {
		return PrivilegedAccessor.isMirrored(ch);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.isJavaLetter(C)Z")
	public static boolean isJavaLetter(char c) {
		// Defined as the identifier-start test rather than given its own accessor method, so the
		// two answers agree for every char.
		return isJavaIdentifierStart(c);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.isJavaLetterOrDigit(C)Z")
	public static boolean isJavaLetterOrDigit(char c) {
		// Shares isJavaIdentifierPart's answer for every char, including its table split at
		// FAST_PATH_MAX.
		return isJavaIdentifierPart(c);
	}

	/**
	 * {@link java.lang.Character SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Character.digit(CI)I")
	public static int digit(char c, int radix) {
		// The radix is handed on untouched to the chosen table; this method adds no range check of
		// its own.
		return PrivilegedAccessor.digit(c, radix);
	}

	/**
	 * Keeps every table lookup in one place. Its methods are private but callable from the outer
	 * class, because Java lets a class reach the private members of its nested classes.
	 */
	@Inaccessible
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		private static int getNumericValue(char ch) {
			// Chars 0 through 255 read the Latin-1 data. The same comparison opens every method
			// below, so changing FAST_PATH_MAX moves the split for all queries at once.
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.getNumericValue(ch);
			}
			return CharacterData.getNumericValue(ch);
		}

		/**
		 * digit uses the same split and passes the radix along to whichever table answers.
		 */
		private static int digit(char ch, int radix) {
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.digit(ch, radix);
			}
			return CharacterData.digit(ch, radix);
		}

		private static boolean isMirrored(char ch) {
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.isMirrored(ch);
			}
			return CharacterData.isMirrored(ch);
		}

		private static boolean isWhitespace(char ch) {
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.isWhitespace(ch);
			}
			return CharacterData.isWhitespace(ch);
		}

		private static boolean isUpperCase(char ch) {
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.isUpperCase(ch);
			}
			return CharacterData.isUpperCase(ch);
		}

		private static boolean isUnicodeIdentifierStart(char ch) {
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.isUnicodeIdentifierStart(ch);
			}
			return CharacterData.isUnicodeIdentifierStart(ch);
		}

		private static boolean isUnicodeIdentifierPart(char ch) {
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.isUnicodeIdentifierPart(ch);
			}
			return CharacterData.isUnicodeIdentifierPart(ch);
		}

		private static boolean isSpaceChar(char ch) {
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.isSpaceChar(ch);
			}
			return CharacterData.isSpaceChar(ch);
		}

		private static boolean isLetter(char ch) {
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.isLetter(ch);
			}
			return CharacterData.isLetter(ch);
		}

		private static boolean isIdentifierIgnorable(char ch) {
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.isIdentifierIgnorable(ch);
			}
			return CharacterData.isIdentifierIgnorable(ch);
		}

		private static boolean isJavaIdentifierStart(char ch) {
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.isJavaIdentifierStart(ch);
			}
			return CharacterData.isJavaIdentifierStart(ch);
		}

		private static boolean isLowerCase(char ch) {
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.isLowerCase(ch);
			}
			return CharacterData.isLowerCase(ch);
		}

		private static boolean isLetterOrDigit(char ch) {
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.isLetterOrDigit(ch);
			}
			return CharacterData.isLetterOrDigit(ch);
		}

		private static boolean isJavaIdentifierPart(char ch) {
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.isJavaIdentifierPart(ch);
			}
			return CharacterData.isJavaIdentifierPart(ch);
		}

		private static boolean isDigit(char ch) {
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.isDigit(ch);
			}
			return CharacterData.isDigit(ch);
		}

		private static boolean isDefined(char ch) {
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.isDefined(ch);
			}
			return CharacterData.isDefined(ch);
		}

		/**
		 * getDirectionality and the case mappings below differ from the boolean tests only in
		 * return type; the bound test is identical.
		 */
		private static byte getDirectionality(char ch) {
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.getDirectionality(ch);
			}
			return CharacterData.getDirectionality(ch);
		}

		private static int getType(char ch) {
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.getType(ch);
			}
			return CharacterData.getType(ch);
		}

		private static char toTitleCase(char ch) {
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.toTitleCase(ch);
			}
			return CharacterData.toTitleCase(ch);
		}

		private static char toUpperCase(char ch) {
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.toUpperCase(ch);
			}
			return CharacterData.toUpperCase(ch);
		}

		/**
		 * Only the input char picks the table: a char above 0xff is answered by CharacterData even
		 * if its lowercase result lies inside 0..255.
		 */
		private static char toLowerCase(char ch) {
			if (ch <= FAST_PATH_MAX) {
				return CharacterDataLatin1.toLowerCase(ch);
			}
			return CharacterData.toLowerCase(ch);
		}
	}
}
