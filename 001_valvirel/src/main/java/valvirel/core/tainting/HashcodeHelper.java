package valvirel.core.tainting;

import sylara.unsafe.Inaccessible;

import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * String hash codes read straight from the value array, so they never go through a rewritten
 * String.hashCode or a hash field that holds a taint marker.
 */
@Inaccessible
final class HashcodeHelper
{
    private HashcodeHelper()
    {
    }

    /**
     * Computes the hash-code of the specified String instance directly from its internal value, using the same
     * algorithm as <code>String.hashCode()</code> for the char, latin1 and utf16 codings.
     *
     * @param string the String instance of which the hash-code value is required.
     *
     * @return the hash-code value for the specified String.
     */
    static int computeHashCode(final String string)
    {
        // Char-coded strings have no coder, so only the byte-coded case needs the latin1/utf16
        // split.
        if (StringUtils.CHAR_CODED_STRING) {
            return charHashCode(string);
        } else if (StringUtils.isLatin1Coded(string)) {
            return latin1HashCode(string);
        } else {
            return utf16HashCode(string);
        }
    }

    private static int charHashCode(final String string)
    {
        final char[] value = (char[]) UnsafeUtils.getObject(string, StringUtils.STRING_VALUE_OFFSET);
        // A negative offset means this VM has no offset or count field, so the string covers the
        // whole value array.
        int start = StringUtils.STRING_OFFSET_OFFSET < 0L ? 0 : UnsafeUtils.getInt(string, StringUtils.STRING_OFFSET_OFFSET);
        final int end = StringUtils.STRING_COUNT_OFFSET < 0L ? value.length : start + UnsafeUtils.getInt(string, StringUtils.STRING_COUNT_OFFSET);
        int hash = 0;
        while (start < end) {
            // (hash << 5) - hash equals 31 * hash. For "ab" this gives 97 * 31 + 98 = 3105, the
            // same result as String.hashCode().
            hash = (hash << 5) - hash + value[start++];
        }
        return hash;
    }

    private static int latin1HashCode(final String string)
    {
        int hash = 0;
        for (final byte value : StringUtils.getByteValue(string)) {
            // The mask keeps bytes of 0x80 and above from being sign-extended to negative ints.
            hash = 31 * hash + (value & 0x00FF);
        }
        return hash;
    }

    private static int utf16HashCode(final String string)
    {
        int hash = 0;
        final byte[] value = StringUtils.getByteValue(string);
        // Each char takes two bytes, so a 10-byte array holds 5 chars.
        for (int i = 0, j = value.length >> 1; i < j; i += 1) {
            hash = 31 * hash + StringUtils.getUtf16Char(value, i);
        }
        return hash;
    }
}
