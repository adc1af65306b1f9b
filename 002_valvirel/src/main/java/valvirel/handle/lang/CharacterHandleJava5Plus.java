package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.unsafe.IntrinsicImpl;

/**
 * Each alias is a java.lang.Character method name followed by its JVM descriptor, where I, C, Z
 * and B stand for int, char, boolean and byte. The annotated method's own parameter and return
 * types match that descriptor, so a new method must keep the two in step.
 */
@Inaccessible
public final class CharacterHandleJava5Plus {
    /**
     * Passes the code point on unchanged, with no range check here: negative values and values
     * above 0x10FFFF reach the accessor's plane switch and end in its default branch.
     */
    @IntrinsicImpl(alias="java/lang/Character.getNumericValue(I)I")
    public static int getNumericValue(int i_codePoint) {
        return PrivilegedAccessor.getNumericValue(i_codePoint);
    }

    /**
     * Widening a char to int zero-extends it, so the code point is always 0 to 0xFFFF. The
     * accessor therefore sends it either to the Latin-1 fast path or to plane 0x00: for example
     * 0xE9 takes the fast path, while 0x100 goes to CharacterData00.
     */
    @IntrinsicImpl(alias="java/lang/Character.getNumericValue(C)I")
    public static int getNumericValue(char i_c) {
        return getNumericValue((int) i_c);
    }

    @IntrinsicImpl(alias="java/lang/Character.toLowerCase(I)I")
    public static int toLowerCase(int i_codePoint) {
        return PrivilegedAccessor.toLowerCase(i_codePoint);
    }

    /**
     * The mapped int is narrowed back to char, keeping only its low 16 bits, so this overload can
     * return only values from 0 to 0xFFFF.
     */
    @IntrinsicImpl(alias="java/lang/Character.toLowerCase(C)C")
    public static char toLowerCase(char i_c) {
        return (char) toLowerCase((int) i_c);
    }

    @IntrinsicImpl(alias="java/lang/Character.toUpperCase(I)I")
    public static int toUpperCase(int i_codePoint) {
        return PrivilegedAccessor.toUpperCase(i_codePoint);
    }

    /**
     * Same narrowing as the char form of toLowerCase: only the low 16 bits of the mapped code
     * point are returned.
     */
    @IntrinsicImpl(alias="java/lang/Character.toUpperCase(C)C")
    public static char toUpperCase(char i_c) {
        return (char) toUpperCase((int) i_c);
    }

    @IntrinsicImpl(alias="java/lang/Character.toTitleCase(I)I")
    public static int toTitleCase(int i_codePoint) {
        return PrivilegedAccessor.toTitleCase(i_codePoint);
    }

    /**
     * Same narrowing as the other char case mappings, keeping the low 16 bits of the title-case
     * result.
     */
    @IntrinsicImpl(alias="java/lang/Character.toTitleCase(C)C")
    public static char toTitleCase(char i_c) {
        return (char) toTitleCase((int) i_c);
    }

    /**
     * The returned category feeds isDefined, isDigit, isLetter, isLetterOrDigit and isSpaceChar,
     * so any change to the routing behind it changes all five.
     */
    @IntrinsicImpl(alias="java/lang/Character.getType(I)I")
    public static int getType(int i_codePoint) {
        return PrivilegedAccessor.getType(i_codePoint);
    }

    @IntrinsicImpl(alias="java/lang/Character.getType(C)I")
    public static int getType(char i_c) {
        return getType((int) i_c);
    }

    /**
     * The byte comes straight from the selected data class; Character's directionality constants
     * are byte values, and DIRECTIONALITY_UNDEFINED among them is -1.
     */
    @IntrinsicImpl(alias="java/lang/Character.getDirectionality(I)B")
    public static byte getDirectionality(int i_codePoint) {
        return PrivilegedAccessor.getDirectionality(i_codePoint);
    }

    @IntrinsicImpl(alias="java/lang/Character.getDirectionality(C)B")
    public static byte getDirectionality(char i_c) {
        return getDirectionality((int) i_c);
    }

    /**
     * A code point counts as defined when its category is anything but UNASSIGNED (0). Planes 3 to
     * 13 and out-of-range values are answered by CharacterDataUndefined, so what that class
     * reports for getType decides their result.
     */
    @IntrinsicImpl(alias="java/lang/Character.isDefined(I)Z")
    public static boolean isDefined(int i_codePoint) {
        return getType(i_codePoint) != Character.UNASSIGNED;
    }

    @IntrinsicImpl(alias="java/lang/Character.isDefined(C)Z")
    public static boolean isDefined(char i_c) {
        return isDefined((int) i_c);
    }

    /**
     * Only category DECIMAL_DIGIT_NUMBER (9) passes, so code points in LETTER_NUMBER or
     * OTHER_NUMBER return false here even when getNumericValue gives them a value.
     */
    @IntrinsicImpl(alias="java/lang/Character.isDigit(I)Z")
    public static boolean isDigit(int i_codePoint) {
        return getType(i_codePoint) == Character.DECIMAL_DIGIT_NUMBER;
    }

    @IntrinsicImpl(alias="java/lang/Character.isDigit(C)Z")
    public static boolean isDigit(char i_c) {
        return isDigit((int) i_c);
    }

    /**
     * Answered by the data class directly instead of being derived from getType.
     */
    @IntrinsicImpl(alias="java/lang/Character.isJavaIdentifierPart(I)Z")
    public static boolean isJavaIdentifierPart(int i_codePoint) {
        return PrivilegedAccessor.isJavaIdentifierPart(i_codePoint);
    }

    @IntrinsicImpl(alias="java/lang/Character.isJavaIdentifierPart(C)Z")
    public static boolean isJavaIdentifierPart(char i_c) {
        return isJavaIdentifierPart((int) i_c);
    }

    /**
     * Tests one bit of a constant mask at the position given by the category; >> binds tighter
     * than &, so this reads (574 >> type) & 1. 574 is binary 1000111110, with bits 1 to 5 and bit
     * 9 set: UPPERCASE_LETTER, LOWERCASE_LETTER, TITLECASE_LETTER, MODIFIER_LETTER, OTHER_LETTER
     * and DECIMAL_DIGIT_NUMBER. For 'a', type 2 gives 574 >> 2 = 143, which is odd, so true; for a
     * space, type 12 gives 0, so false. Java uses only the low five bits of a shift count, so the
     * test is meaningful only for categories 0 to 31.
     */
    @IntrinsicImpl(alias="java/lang/Character.isLetterOrDigit(I)Z")
    public static boolean isLetterOrDigit(int i_codePoint) {
        return (574 >> getType(i_codePoint) & 0x1) != 0; // 0x23E
    }

    @IntrinsicImpl(alias="java/lang/Character.isLetterOrDigit(C)Z")
    public static boolean isLetterOrDigit(char i_c) {
        return isLetterOrDigit((int) i_c);
    }

    /**
     * Asked of the data class rather than derived from getType, so its answer need not match a
     * test for the LOWERCASE_LETTER category alone.
     */
    @IntrinsicImpl(alias="java/lang/Character.isLowerCase(I)Z")
    public static boolean isLowerCase(int i_codePoint) {
        return PrivilegedAccessor.isLowerCase(i_codePoint);
    }

    @IntrinsicImpl(alias="java/lang/Character.isLowerCase(C)Z")
    public static boolean isLowerCase(char i_c) {
        return isLowerCase((int) i_c);
    }

    @IntrinsicImpl(alias="java/lang/Character.isJavaIdentifierStart(I)Z")
    public static boolean isJavaIdentifierStart(int i_codePoint) {
        return PrivilegedAccessor.isJavaIdentifierStart(i_codePoint);
    }

    @IntrinsicImpl(alias="java/lang/Character.isJavaIdentifierStart(C)Z")
    public static boolean isJavaIdentifierStart(char i_c) {
        return isJavaIdentifierStart((int) i_c);
    }

    @IntrinsicImpl(alias="java/lang/Character.isIdentifierIgnorable(I)Z")
    public static boolean isIdentifierIgnorable(int i_codePoint) {
        return PrivilegedAccessor.isIdentifierIgnorable(i_codePoint);
    }

    @IntrinsicImpl(alias="java/lang/Character.isIdentifierIgnorable(C)Z")
    public static boolean isIdentifierIgnorable(char i_c) {
        return isIdentifierIgnorable((int) i_c);
    }

    /**
     * Same one-bit test as isLetterOrDigit, with 62 (binary 111110, bits 1 to 5) so only the five
     * letter categories pass. For 'A', type 1 gives 62 >> 1 = 31, odd, so true; for a decimal
     * digit, type 9 gives 0, so false.
     */
    @IntrinsicImpl(alias="java/lang/Character.isLetter(I)Z")
    public static boolean isLetter(int i_codePoint) {
        return (62 >> getType(i_codePoint) & 0x1) != 0; // 0x3E
    }

    @IntrinsicImpl(alias="java/lang/Character.isLetter(C)Z")
    public static boolean isLetter(char i_c) {
        return isLetter((int) i_c);
    }

    /**
     * 28672 equals 7 << 12, setting bits 12, 13 and 14: SPACE_SEPARATOR, LINE_SEPARATOR and
     * PARAGRAPH_SEPARATOR. A tab has category CONTROL (15), and 28672 >> 15 = 0, so it is not a
     * space char here, while isWhitespace asks the data class and can answer differently.
     */
    @IntrinsicImpl(alias="java/lang/Character.isSpaceChar(I)Z")
    public static boolean isSpaceChar(int i_codePoint) {
        return (28672 >> getType(i_codePoint) & 0x1) != 0; // 0x7000
    }

    @IntrinsicImpl(alias="java/lang/Character.isSpaceChar(C)Z")
    public static boolean isSpaceChar(char i_c) {
        return isSpaceChar((int) i_c);
    }

    @IntrinsicImpl(alias="java/lang/Character.isUnicodeIdentifierPart(I)Z")
    public static boolean isUnicodeIdentifierPart(int i_codePoint) {
        return PrivilegedAccessor.isUnicodeIdentifierPart(i_codePoint);
    }

    @IntrinsicImpl(alias="java/lang/Character.isUnicodeIdentifierPart(C)Z")
    public static boolean isUnicodeIdentifierPart(char i_c) {
        return isUnicodeIdentifierPart((int) i_c);
    }

    @IntrinsicImpl(alias="java/lang/Character.isUnicodeIdentifierStart(I)Z")
    public static boolean isUnicodeIdentifierStart(int i_codePoint) {
        return PrivilegedAccessor.isUnicodeIdentifierStart(i_codePoint);
    }

    @IntrinsicImpl(alias="java/lang/Character.isUnicodeIdentifierStart(C)Z")
    public static boolean isUnicodeIdentifierStart(char i_c) {
        return isUnicodeIdentifierStart((int) i_c);
    }

    /**
     * Asked of the data class directly, in the same way as isLowerCase.
     */
    @IntrinsicImpl(alias="java/lang/Character.isUpperCase(I)Z")
    public static boolean isUpperCase(int i_codePoint) {
        return PrivilegedAccessor.isUpperCase(i_codePoint);
    }

    @IntrinsicImpl(alias="java/lang/Character.isUpperCase(C)Z")
    public static boolean isUpperCase(char i_c) {
        return isUpperCase((int) i_c);
    }

    /**
     * Not derived from getType, which is why its result can differ from isSpaceChar for control
     * characters such as tab.
     */
    @IntrinsicImpl(alias="java/lang/Character.isWhitespace(I)Z")
    public static boolean isWhitespace(int i_codePoint) {
        return PrivilegedAccessor.isWhitespace(i_codePoint);
    }

    @IntrinsicImpl(alias="java/lang/Character.isWhitespace(C)Z")
    public static boolean isWhitespace(char i_c) {
        return isWhitespace((int) i_c);
    }

    /**
     * Passed straight to the data class; there is no getType shortcut for mirroring.
     */
    @IntrinsicImpl(alias="java/lang/Character.isMirrored(I)Z")
    public static boolean isMirrored(int i_codePoint) {
        return PrivilegedAccessor.isMirrored(i_codePoint);
    }

    @IntrinsicImpl(alias="java/lang/Character.isMirrored(C)Z")
    public static boolean isMirrored(char i_c) {
        return isMirrored((int) i_c);
    }

    /**
     * Calls the char overload of isJavaIdentifierStart, which widens and routes like every other
     * char overload; only a char form of this query is provided.
     */
    @IntrinsicImpl(alias="java/lang/Character.isJavaLetter(C)Z")
    public static boolean isJavaLetter(char i_c) { // deprecated method
        return isJavaIdentifierStart(i_c);
    }

    /**
     * Calls the char overload of isJavaIdentifierPart, so it answers exactly as that method does
     * for the same char.
     */
    @IntrinsicImpl(alias="java/lang/Character.isJavaLetterOrDigit(C)Z")
    public static boolean isJavaLetterOrDigit(char i_c) { // deprecated method
        return isJavaIdentifierPart(i_c);
    }

    /**
     * The radix is passed through untouched; whatever check its range gets happens in the data
     * class that receives it.
     */
    @IntrinsicImpl(alias="java/lang/Character.digit(II)I")
    public static int digit(int i_codePoint, int i_radix) {
        return PrivilegedAccessor.digit(i_codePoint, i_radix);
    }

    /**
     * Only the character is widened; the radix is already an int and goes through as given.
     */
    @IntrinsicImpl(alias="java/lang/Character.digit(CI)I")
    public static int digit(char i_c, int i_radix) {
        return digit((int) i_c, i_radix);
    }

    /**
     * Holds the routing from a code point to the data class that answers for it. Its superclass is
     * written with the full package name because, inside the outer class, the simple name
     * PrivilegedAccessor refers to this nested class itself, and naming it in its own extends
     * clause would be cyclic.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        private static int getNumericValue(int codePoint) {
            // codePoint >>> 8 is zero only for 0 to 255, the Latin-1 range. The unsigned shift
            // turns every negative value into a large one, so negatives never take this branch;
            // for example 0xFF gives 0, while 0x100 gives 1 and falls through to the plane switch.
            if (codePoint >>> 8 == 0) { // fast-path
                return CharacterDataLatin1.getNumericValue(codePoint);
            }
            else {
                // The plane is the code point shifted right by 16. Case 0x00 only ever sees 0x100
                // to 0xFFFF, since lower values already left through the fast path. Planes 0x0F
                // and 0x10 share the private-use table. Planes 3 to 13, values above 0x10FFFF
                // (0x110000 gives plane 0x11) and negatives (the unsigned shift gives 0x8000 or
                // more) all reach the default table.
                switch (codePoint >>> 16) { //plane 00-16
                    case (0x00):
                        return CharacterData00.getNumericValue(codePoint);
                    case (0x01):
                        return CharacterData01.getNumericValue(codePoint);
                    case (0x02):
                        return CharacterData02.getNumericValue(codePoint);
                    case (0x0E):
                        return CharacterData0E.getNumericValue(codePoint);
                    case (0x0F):
                    case (0x10):
                        return CharacterDataPrivateUse.getNumericValue(codePoint);
                    default:
                        return CharacterDataUndefined.getNumericValue(codePoint);
                }
            }
        }

        /**
         * Same routing as getNumericValue, written with an early return instead of an else; the
         * two forms behave identically.
         */
        private static int toLowerCase(int codePoint) {
            if (codePoint >>> 8 == 0) { // fast-path
                return CharacterDataLatin1.toLowerCase(codePoint);
            }
            switch (codePoint >>> 16) { // plane 00-16
                case (0x00):
                    return CharacterData00.toLowerCase(codePoint);
                case (0x01):
                    return CharacterData01.toLowerCase(codePoint);
                case (0x02):
                    return CharacterData02.toLowerCase(codePoint);
                case (0x0E):
                    return CharacterData0E.toLowerCase(codePoint);
                case (0x0F):
                case (0x10):
                    return CharacterDataPrivateUse.toLowerCase(codePoint);
                default:
                    return CharacterDataUndefined.toLowerCase(codePoint);

            }
        }

        /**
         * Routing identical to toLowerCase; only the method called on each data class differs.
         */
        private static int toUpperCase(int codePoint) {
            if (codePoint >>> 8 == 0) { // fast-path
                return CharacterDataLatin1.toUpperCase(codePoint);
            }
            switch (codePoint >>> 16) { // plane 00-16
                case (0x00):
                    return CharacterData00.toUpperCase(codePoint);
                case (0x01):
                    return CharacterData01.toUpperCase(codePoint);
                case (0x02):
                    return CharacterData02.toUpperCase(codePoint);
                case (0x0E):
                    return CharacterData0E.toUpperCase(codePoint);
                case (0x0F):
                case (0x10):
                    return CharacterDataPrivateUse.toUpperCase(codePoint);
                default:
                    return CharacterDataUndefined.toUpperCase(codePoint);

            }
        }

        /**
         * Same plane routing again, so a title-case result for any unassigned plane comes from
         * CharacterDataUndefined.
         */
        private static int toTitleCase (int codePoint) {
            if (codePoint >>> 8 == 0) { // fast-path
                return CharacterDataLatin1.toTitleCase(codePoint);
            }
            switch (codePoint >>> 16) { // plane 00-16
                case (0x00):
                    return CharacterData00.toTitleCase(codePoint);
                case (0x01):
                    return CharacterData01.toTitleCase(codePoint);
                case (0x02):
                    return CharacterData02.toTitleCase(codePoint);
                case (0x0E):
                    return CharacterData0E.toTitleCase(codePoint);
                case (0x0F):
                case (0x10):
                    return CharacterDataPrivateUse.toTitleCase(codePoint);
                default:
                    return CharacterDataUndefined.toTitleCase(codePoint);

            }
        }

        /**
         * The outer bit-mask tests and the UNASSIGNED and DECIMAL_DIGIT_NUMBER comparisons all
         * rely on this routing, so their answers come from the same table that this method
         * selects.
         */
        private static int getType (int codePoint) {
            if (codePoint >>> 8 == 0) { // fast-path
                return CharacterDataLatin1.getType(codePoint);
            }
            switch (codePoint >>> 16) { // plane 00-16
                case (0x00):
                    return CharacterData00.getType(codePoint);
                case (0x01):
                    return CharacterData01.getType(codePoint);
                case (0x02):
                    return CharacterData02.getType(codePoint);
                case (0x0E):
                    return CharacterData0E.getType(codePoint);
                case (0x0F):
                case (0x10):
                    return CharacterDataPrivateUse.getType(codePoint);
                default:
                    return CharacterDataUndefined.getType(codePoint);
            }
        }

        /**
         * Directionality follows the same split, and its byte result is returned without widening.
         */
        private static byte getDirectionality (int codePoint) {
            if (codePoint >>> 8 == 0) { // fast-path
                return CharacterDataLatin1.getDirectionality(codePoint);
            }
            switch (codePoint >>> 16) { // plane 00-16
                case (0x00):
                    return CharacterData00.getDirectionality(codePoint);
                case (0x01):
                    return CharacterData01.getDirectionality(codePoint);
                case (0x02):
                    return CharacterData02.getDirectionality(codePoint);
                case (0x0E):
                    return CharacterData0E.getDirectionality(codePoint);
                case (0x0F):
                case (0x10):
                    return CharacterDataPrivateUse.getDirectionality(codePoint);
                default:
                    return CharacterDataUndefined.getDirectionality(codePoint);
            }
        }

        /**
         * A code point that reaches the default branch is answered by CharacterDataUndefined here
         * as for every other query, so all identifier tests for unassigned planes come from that
         * one class.
         */
        private static boolean isJavaIdentifierPart (int codePoint) {
            if (codePoint >>> 8 == 0) { // fast-path
                return CharacterDataLatin1.isJavaIdentifierPart(codePoint);
            }
            switch (codePoint >>> 16) { // plane 00-16
                case (0x00):
                    return CharacterData00.isJavaIdentifierPart(codePoint);
                case (0x01):
                    return CharacterData01.isJavaIdentifierPart(codePoint);
                case (0x02):
                    return CharacterData02.isJavaIdentifierPart(codePoint);
                case (0x0E):
                    return CharacterData0E.isJavaIdentifierPart(codePoint);
                case (0x0F):
                case (0x10):
                    return CharacterDataPrivateUse.isJavaIdentifierPart(codePoint);
                default:
                    return CharacterDataUndefined.isJavaIdentifierPart(codePoint);
            }
        }

        /**
         * Case tests route like the case mappings, so isLowerCase and toLowerCase for the same
         * code point always consult the same data class.
         */
        private static boolean isLowerCase (int codePoint) {
            if (codePoint >>> 8 == 0) { // fast-path
                return CharacterDataLatin1.isLowerCase(codePoint);
            }
            switch (codePoint >>> 16) { // plane 00-16
                case (0x00):
                    return CharacterData00.isLowerCase(codePoint);
                case (0x01):
                    return CharacterData01.isLowerCase(codePoint);
                case (0x02):
                    return CharacterData02.isLowerCase(codePoint);
                case (0x0E):
                    return CharacterData0E.isLowerCase(codePoint);
                case (0x0F):
                case (0x10):
                    return CharacterDataPrivateUse.isLowerCase(codePoint);
                default:
                    return CharacterDataUndefined.isLowerCase(codePoint);
            }
        }

        /**
         * Same routing as isJavaIdentifierPart; the isJavaLetter char overload also ends up here.
         */
        private static boolean isJavaIdentifierStart (int codePoint){
            if (codePoint >>> 8 == 0) { // fast-path
                return CharacterDataLatin1.isJavaIdentifierStart(codePoint);
            }
            switch (codePoint >>> 16) { // plane 00-16
                case (0x00):
                    return CharacterData00.isJavaIdentifierStart(codePoint);
                case (0x01):
                    return CharacterData01.isJavaIdentifierStart(codePoint);
                case (0x02):
                    return CharacterData02.isJavaIdentifierStart(codePoint);
                case (0x0E):
                    return CharacterData0E.isJavaIdentifierStart(codePoint);
                case (0x0F):
                case (0x10):
                    return CharacterDataPrivateUse.isJavaIdentifierStart(codePoint);
                default:
                    return CharacterDataUndefined.isJavaIdentifierStart(codePoint);
            }
        }

        /**
         * Used only by the outer isIdentifierIgnorable; routing matches the other accessors.
         */
        private static boolean isIdentifierIgnorable (int codePoint) {
            if (codePoint >>> 8 == 0) { // fast-path
                return CharacterDataLatin1.isIdentifierIgnorable(codePoint);
            }
            switch (codePoint >>> 16) { // plane 00-16
                case (0x00):
                    return CharacterData00.isIdentifierIgnorable(codePoint);
                case (0x01):
                    return CharacterData01.isIdentifierIgnorable(codePoint);
                case (0x02):
                    return CharacterData02.isIdentifierIgnorable(codePoint);
                case (0x0E):
                    return CharacterData0E.isIdentifierIgnorable(codePoint);
                case (0x0F):
                case (0x10):
                    return CharacterDataPrivateUse.isIdentifierIgnorable(codePoint);
                default:
                    return CharacterDataUndefined.isIdentifierIgnorable(codePoint);
            }
        }

        /**
         * Routed like the Java identifier tests, but each table answers the Unicode identifier
         * query separately.
         */
        private static boolean isUnicodeIdentifierPart (int codePoint) {
            if (codePoint >>> 8 == 0) { // fast-path
                return CharacterDataLatin1.isUnicodeIdentifierPart(codePoint);
            }
            switch (codePoint >>> 16) { // plane 00-16
                case (0x00):
                    return CharacterData00.isUnicodeIdentifierPart(codePoint);
                case (0x01):
                    return CharacterData01.isUnicodeIdentifierPart(codePoint);
                case (0x02):
                    return CharacterData02.isUnicodeIdentifierPart(codePoint);
                case (0x0E):
                    return CharacterData0E.isUnicodeIdentifierPart(codePoint);
                case (0x0F):
                case (0x10):
                    return CharacterDataPrivateUse.isUnicodeIdentifierPart(codePoint);
                default:
                    return CharacterDataUndefined.isUnicodeIdentifierPart(codePoint);
            }
        }

        /**
         * Same plane split as isUnicodeIdentifierPart, so a code point selects the same table for
         * both queries.
         */
        private static boolean isUnicodeIdentifierStart (int codePoint) {
            if (codePoint >>> 8 == 0) { // fast-path
                return CharacterDataLatin1.isUnicodeIdentifierStart(codePoint);
            }
            switch (codePoint >>> 16) { // plane 00-16
                case (0x00):
                    return CharacterData00.isUnicodeIdentifierStart(codePoint);
                case (0x01):
                    return CharacterData01.isUnicodeIdentifierStart(codePoint);
                case (0x02):
                    return CharacterData02.isUnicodeIdentifierStart(codePoint);
                case (0x0E):
                    return CharacterData0E.isUnicodeIdentifierStart(codePoint);
                case (0x0F):
                case (0x10):
                    return CharacterDataPrivateUse.isUnicodeIdentifierStart(codePoint);
                default:
                    return CharacterDataUndefined.isUnicodeIdentifierStart(codePoint);
            }
        }

        /**
         * Mirrors isLowerCase routing, with each data class answering the upper-case test itself.
         */
        private static boolean isUpperCase (int codePoint) {
            if (codePoint >>> 8 == 0) { // fast-path
                return CharacterDataLatin1.isUpperCase(codePoint);
            }
            switch (codePoint >>> 16) { // plane 00-16
                case (0x00):
                    return CharacterData00.isUpperCase(codePoint);
                case (0x01):
                    return CharacterData01.isUpperCase(codePoint);
                case (0x02):
                    return CharacterData02.isUpperCase(codePoint);
                case (0x0E):
                    return CharacterData0E.isUpperCase(codePoint);
                case (0x0F):
                case (0x10):
                    return CharacterDataPrivateUse.isUpperCase(codePoint);
                default:
                    return CharacterDataUndefined.isUpperCase(codePoint);
            }
        }

        /**
         * Routed per table like the other queries; a char argument always lands in the Latin-1
         * table or in CharacterData00.
         */
        private static boolean isWhitespace (int codePoint){
            if (codePoint >>> 8 == 0) { // fast-path
                return CharacterDataLatin1.isWhitespace(codePoint);
            }
            switch (codePoint >>> 16) { // plane 00-16
                case (0x00):
                    return CharacterData00.isWhitespace(codePoint);
                case (0x01):
                    return CharacterData01.isWhitespace(codePoint);
                case (0x02):
                    return CharacterData02.isWhitespace(codePoint);
                case (0x0E):
                    return CharacterData0E.isWhitespace(codePoint);
                case (0x0F):
                case (0x10):
                    return CharacterDataPrivateUse.isWhitespace(codePoint);
                default:
                    return CharacterDataUndefined.isWhitespace(codePoint);
            }
        }

        /**
         * Same routing as the other boolean queries; mirroring is decided entirely by the selected
         * table.
         */
        private static boolean isMirrored (int codePoint){
            if (codePoint >>> 8 == 0) { // fast-path
                return CharacterDataLatin1.isMirrored(codePoint);
            }
            switch (codePoint >>> 16) { // plane 00-16
                case (0x00):
                    return CharacterData00.isMirrored(codePoint);
                case (0x01):
                    return CharacterData01.isMirrored(codePoint);
                case (0x02):
                    return CharacterData02.isMirrored(codePoint);
                case (0x0E):
                    return CharacterData0E.isMirrored(codePoint);
                case (0x0F):
                case (0x10):
                    return CharacterDataPrivateUse.isMirrored(codePoint);
                default:
                    return CharacterDataUndefined.isMirrored(codePoint);
            }
        }

        /**
         * The only accessor taking a second argument; the radix is forwarded unchanged to
         * whichever table the code point selects, and a char digit call always reaches either the
         * Latin-1 table or CharacterData00.
         */
        private static int digit (int codePoint, int radix) {
            if (codePoint >>> 8 == 0) { // fast-path
                return CharacterDataLatin1.digit(codePoint, radix);
            }
            switch (codePoint >>> 16) { // plane 00-16
                case (0x00):
                    return CharacterData00.digit(codePoint, radix);
                case (0x01):
                    return CharacterData01.digit(codePoint, radix);
                case (0x02):
                    return CharacterData02.digit(codePoint, radix);
                case (0x0E):
                    return CharacterData0E.digit(codePoint, radix);
                case (0x0F):
                case (0x10):
                    return CharacterDataPrivateUse.digit(codePoint, radix);
                default:
                    return CharacterDataUndefined.digit(codePoint, radix);
            }
        }
    }
}
