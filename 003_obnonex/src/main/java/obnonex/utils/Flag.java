package obnonex.utils;

/**
 * Reads the user options of UserOptions from system properties.
 */
public final class Flag {

    private Flag() {
    }

    /**
     * Null when the property is not set.
     */
    public static String getValue(String flag) {
        return System.getProperty(flag);
    }

    /**
     * True only for "true", ignoring case.
     */
    public static boolean getBoolean(String flag) {
        return Boolean.parseBoolean(getValue(flag));
    }

    public static boolean isSpecifiedByUser(String flag) {
        return getValue(flag) != null;
    }
}
