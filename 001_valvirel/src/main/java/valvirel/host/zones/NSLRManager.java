package valvirel.host.zones;

import sylara.unsafe.Inaccessible;

/**
 * Name space layout remapping (NSLR) of guest class names.
 *
 * Guest copies of "java" classes cannot be defined under their own names by a host class loader,
 * so the host keeps them in the encoded package: "java.lang.Thread" is held as
 * "java$.lang.Thread", and "java/lang/Thread" as "java$/lang/Thread". The mapping is purely
 * textual; kernel classes are left alone by the callers that know them. Names may be dotted or
 * slashed, and descriptors, signatures and array names are mapped at each class name they hold.
 * Every method returns the very same String instance when nothing had to change.
 */
@Inaccessible
public final class NSLRManager {

    private static final String DECODED_PREFIX = "java";
    private static final String ENCODED_PREFIX = "java$";
    private static final String DECODED_SLASH_PREFIX = DECODED_PREFIX + '/';

    /** Characters after which an 'L' starts a class name inside a descriptor or signature. */
    private static final String DESCRIPTOR_DELIMITERS = "[();<>:^+-*BCDFIJSZ";

    private NSLRManager() {
    }

    /**
     * @return the encoded root package, without a trailing separator.
     */
    public static String getEncodedPrefix() {
        return ENCODED_PREFIX;
    }

    public static String encodeName(String name) {
        return map(name, DECODED_PREFIX, ENCODED_PREFIX, false);
    }

    public static String decodeName(String name) {
        return map(name, ENCODED_PREFIX, DECODED_PREFIX, false);
    }

    public static String decodeName(Class type) {
        return decodeName(type.getName());
    }

    /**
     * Gets the decoded, i.e. guest visible, name of the specified type.
     */
    public static String getName(Class type) {
        return decodeName(type.getName());
    }

    public static String encodeDescriptor(String descriptor) {
        return map(descriptor, DECODED_PREFIX, ENCODED_PREFIX, false);
    }

    public static String decodeDescriptor(String descriptor) {
        return map(descriptor, ENCODED_PREFIX, DECODED_PREFIX, false);
    }

    /**
     * Decodes every encoded package name found anywhere in a free text, such as an exception
     * message or a toString() result.
     */
    public static String decodeAnyCompatibleJava$(String text) {
        return map(text, ENCODED_PREFIX, DECODED_PREFIX, true);
    }

    /**
     * Gets the index of the next decoded "java/" prefix at which a class name starts in the
     * specified internal name, descriptor or signature.
     *
     * @return the index, or -1 if there is none at or after {@code from}.
     */
    public static int nextDecodedPrefix(String descriptor, int from) {
        int index = descriptor.indexOf(DECODED_SLASH_PREFIX, from);
        while (index >= 0 && !isNameStart(descriptor, index)) {
            index = descriptor.indexOf(DECODED_SLASH_PREFIX, index + 1);
        }
        return index;
    }

    private static boolean isNameStart(String string, int index) {
        if (index == 0) {
            return true;
        }
        if (string.charAt(index - 1) != 'L') {
            return false;
        }
        return index == 1 || DESCRIPTOR_DELIMITERS.indexOf(string.charAt(index - 2)) >= 0;
    }

    private static boolean isSeparator(String string, int index) {
        if (index >= string.length()) {
            return false;
        }
        char c = string.charAt(index);
        return c == '.' || c == '/';
    }

    /**
     * Replaces the root package {@code from} by {@code to} wherever a class name starts with it;
     * with {@code anywhere} at every occurrence followed by a separator.
     */
    private static String map(String string, String from, String to, boolean anywhere) {
        if (string == null) {
            return null;
        }
        StringBuilder result = null;
        int origin = 0;
        int index = string.indexOf(from);
        while (index >= 0) {
            int end = index + from.length();
            if (isSeparator(string, end) && (anywhere || isNameStart(string, index))) {
                if (result == null) {
                    result = new StringBuilder(string.length() + 8);
                }
                result.append(string, origin, index).append(to);
                origin = end;
            }
            index = string.indexOf(from, end);
        }
        if (result == null) {
            return string;
        }
        return result.append(string, origin, string.length()).toString();
    }
}
