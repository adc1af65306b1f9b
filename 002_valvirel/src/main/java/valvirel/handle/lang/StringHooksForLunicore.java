package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Comparator;
import java.util.Locale;

import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * java.lang.String for the guest where the guest's String is the host's (Lunicore): the String
 * constructors, filling a node that is already allocated or giving the chars of a new one, the
 * case conversions and the case-insensitive order.
 */
@Inaccessible
public final class StringHooksForLunicore {

    private static final Comparator<String> CASE_INSENSITIVE_ORDER = new CaseInsensitiveComparator();

    private StringHooksForLunicore() {
    }

    /**
     * String(String): the node shares the value of the original, as String(String) does.
     */
    public static void init_String(String node, String original) {
        UnsafeUtils.putObject(node, StringUtils.STRING_VALUE_OFFSET, UnsafeUtils.getObject(original, StringUtils.STRING_VALUE_OFFSET));
        copyInt(original, node, StringUtils.STRING_HASH_OFFSET);
        copyInt(original, node, StringUtils.STRING_OFFSET_OFFSET);
        copyInt(original, node, StringUtils.STRING_COUNT_OFFSET);
        if (StringUtils.STRING_CODER_OFFSET != Long.MIN_VALUE) {
            UnsafeUtils.putByte(node, StringUtils.STRING_CODER_OFFSET, UnsafeUtils.getByte(original, StringUtils.STRING_CODER_OFFSET));
        }
    }

    /**
     * String(StringBuilder): the node holds a copy of the builder's current chars.
     */
    public static void init_StringBuilder(String node, StringBuilder original) {
        init_String(node, original.toString());
    }

    public static void init_StringBuffer(String node, StringBuffer original) {
        init_String(node, original.toString());
    }

    /**
     * String(byte[]): the bytes decoded with the default charset.
     */
    public static char[] init_bytes(byte[] bytes) {
        return new String(bytes).toCharArray();
    }

    public static char[] init_bytes(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length).toCharArray();
    }

    public static char[] init_bytes(byte[] bytes, int offset, int length, String charsetName) throws UnsupportedEncodingException {
        return new String(bytes, offset, length, charsetName).toCharArray();
    }

    public static char[] init_bytes(byte[] bytes, String charsetName) throws UnsupportedEncodingException {
        return new String(bytes, charsetName).toCharArray();
    }

    public static String RI_toLowerCase(String self) {
        return self.toLowerCase();
    }

    public static String RI_toUpperCase(String self) {
        return self.toUpperCase();
    }

    /**
     * A null locale throws NullPointerException, as String.toLowerCase(Locale) does.
     */
    public static String RI_toLowerCase(String self, Locale locale) {
        return self.toLowerCase(locale);
    }

    public static String RI_toUpperCase(String self, Locale locale) {
        return self.toUpperCase(locale);
    }

    /**
     * The value of the trapped String.CASE_INSENSITIVE_ORDER.
     */
    public static Comparator<String> CASE_INSENSITIVE_ORDER() {
        return CASE_INSENSITIVE_ORDER;
    }

    private static void copyInt(Object from, Object to, long offset) {
        if (offset != Long.MIN_VALUE) {
            UnsafeUtils.putInt(to, offset, UnsafeUtils.getInt(from, offset));
        }
    }

    /**
     * Orders as String.compareToIgnoreCase does.
     */
    private static final class CaseInsensitiveComparator implements Comparator<String>, Serializable {
        private static final long serialVersionUID = 1L;

        public int compare(String s1, String s2) {
            return s1.compareToIgnoreCase(s2);
        }

        private Object readResolve() {
            return CASE_INSENSITIVE_ORDER;
        }
    }
}
