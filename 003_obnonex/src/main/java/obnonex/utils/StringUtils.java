package obnonex.utils;

/**
 * Utility methods for string manipulation.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Returns a string joined by the given separator string.
     * @param strings Strings to join.
     * @param separator String used to join the first strings.
     * @return New string consisting of strings separated by a separator.
     */
    public static String join(String[] strings, String separator) {
        StringBuilder sb = new StringBuilder();
        // A null array throws NullPointerException, and an empty array yields "". For example,
        // {"a","b"} with "," gives "a,b".
        for (int i=0, max=strings.length; i<max; i++) {
            if(i>0) sb.append(separator);
            sb.append(strings[i]);
        }
        return sb.toString();
    }

    /**
     * Checks that a String is safe to use in a string representation of an
     * embedded JSON object.
     * @param s Value of the string to test.
     * @return true if test fails, else OK.
     */
    public static boolean isNotSafeValueForJSON(String s) {
        // True when s holds a double quote or a backslash. A null s throws NullPointerException.
        return s.contains("\"") || s.contains("\\");
    }

    /**
     * Trims a string if its not null.
     * @param str String to trim.
     * @return Trimmed string or null.
     */
    public static String trim(String str) {return str == null ? null : str.trim();}
}
