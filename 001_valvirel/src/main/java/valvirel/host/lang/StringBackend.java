/*
 * Builds Strings from byte arrays, turns Strings back into bytes, changes case and formats with a
 * Locale taken out of a Pair, and computes a seeded 32-bit hash over a string's chars. The
 * boolean-flag overloads choose the charset. The name-based ones pick between the platform default
 * and UTF-8. The hash seed is the only mutable shared state: it is chosen on first use and then
 * reused by every later call. A static block records once, at class load, the host classes that
 * have their own toString.
 */
package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

import java.io.UnsupportedEncodingException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import valvirel.core.cache.Pair;

/**
 * Helper class for hooking into native methods with JVM string parameters.
 */
@Inaccessible
@SuppressWarnings({"UnusedDeclaration", "RedundantArrayCreation", "deprecation"})
public final class StringBackend {

    // Finds the class's no-argument constructor even if it is not public, makes it callable, and
    // returns a new instance; any lookup or constructor exception goes to the caller.
    public static Object newCaseInsensitiveComparator(Class clazz) throws Exception {
        Constructor cstr = clazz.getDeclaredConstructor();
        cstr.setAccessible(true);
        return cstr.newInstance();
    }

    // Decodes with the platform default charset.
    public static String new_String(byte[] a) {
        return new String(a);
    }

    public static String new_String(byte[] a, boolean hostEncoding) throws UnsupportedEncodingException {
        // true selects the default charset by name and false selects UTF-8; the name-based
        // constructor is why UnsupportedEncodingException is declared.
        return new String(a, hostEncoding? Charset.defaultCharset().name(): "UTF-8");
    }

    // i is the start offset and j the byte count; a range outside the array throws
    // IndexOutOfBoundsException.
    public static String new_String(byte[] a, int i, int j) {
        return new String(a, i, j);
    }

    public static String new_String(byte[] a, int i, int j, boolean hostEncoding) throws UnsupportedEncodingException {
        return new String(a, i, j, hostEncoding? Charset.defaultCharset().name(): "UTF-8");
    }

    public static String new_StringWithCharset(byte[] a, boolean hostCharset) {
        return new String(a, hostCharset ? Charset.defaultCharset() : Charset.defaultCharset());
    }

    public static String new_StringWithCharset(byte[] a, int i, int j, boolean hostCharset) throws UnsupportedEncodingException {
        return new String(a, i, j, hostCharset? Charset.defaultCharset(): Charset.defaultCharset());
    }

    public static byte[] getBytesWithCharset(String s, boolean hostCharset) {
        return s.getBytes(hostCharset ? Charset.defaultCharset() : Charset.defaultCharset());
    }

    // The Charset overloads do not throw on bad input; malformed bytes become replacement
    // characters.
    public static String new_StringWithCharset(byte[] a, Charset charset) {
        return new String(a, charset);
    }

    public static String new_StringWithCharset(byte[] a, int i, int j, Charset charset) {
        return new String(a, i, j, charset);
    }

    public static String String_toUpperCase(String s, Pair<Object> locale) {
        return s.toUpperCase(getHostLocale(locale));
    }

    public static String String_toLowerCase(String s, Pair<Object> locale) {
        return s.toLowerCase(getHostLocale(locale));
    }

    public static String String_format(Pair<Object> locale, String format, Object[] args) {
        return String.format(getHostLocale(locale), format, args);
    }

    // A null Pair yields a null Locale; a valueRef that is not a Locale fails with
    // ClassCastException.
    private static Locale getHostLocale(Pair<Object> locale) {
        if (locale != null) {
            return (Locale) locale.valueRef;
        }
        return null;
    }

    // Builds a Locale from language, country and variant and returns it typed as Object.
    public static Object getHostLocale(String language, String country, String variant) {
        return new Locale(language, country, variant);
    }

    // Zero means no seed has been chosen yet; volatile so a seed written under the lock is seen by
    // threads that read it without the lock.
    private static volatile int HASHING_SEED = 0;
    public static final Class<?>[] HOST_CLASSES_WITH_CUSTOM_TO_STRING;

    static {
        final List<Class<?>> hostCustomToStringClasses = new ArrayList<>();
        hostCustomToStringClasses.add(StringBuilder.class);
        hostCustomToStringClasses.add(StringBuffer.class);
        hostCustomToStringClasses.add(Class.class);
        hostCustomToStringClasses.add(MethodHandles.Lookup.class);
        try {
            // initialize=false with a null loader loads the class through the bootstrap loader
            // without running its static initializer.
            hostCustomToStringClasses.add(Class.forName("java.lang.invoke.SerializedLambda", false, null));
        } catch (ClassNotFoundException e) { /* SerializedLambda is not available on this host */ }
        HOST_CLASSES_WITH_CUSTOM_TO_STRING = hostCustomToStringClasses.toArray(new Class<?>[hostCustomToStringClasses.size()]);
    }

    /**
     * MurmurHash3-style 32-bit hash over the string's chars, using a lazily chosen random seed.
     */
    public static int getStringHash32(final String string) {
        // Double-checked: the unlocked read skips the lock once a seed exists, and the read under
        // the lock keeps two threads from both picking one.
        if (HASHING_SEED == 0) {
            synchronized (StringBackend.class) {
                if (HASHING_SEED == 0) {
                    // The cast keeps the low 32 bits of the double's bit pattern.
                    HASHING_SEED = (int) Double.doubleToLongBits(Math.random());
                }
            }
        }
        int h = HASHING_SEED;

        int i = 0;
        int remainingLength = string.length();
        while (remainingLength >= 2) {
            // Packs two chars into one int, first in the low half; for "ab" this gives 0x61 | 0x62
            // << 16 = 0x00620061.
            int k = (string.charAt(i++) & 0xffff) | (string.charAt(i++) << 16);

            k *= 0xcc9e2d51;
            k = Integer.rotateLeft(k, 15);
            k *= 0x1b873593;

            h ^= k;
            h = Integer.rotateLeft(h, 13);
            h = h * 5 + 0xe6546b64;

            remainingLength -= 2;
        }

        // An odd length leaves one char, which is mixed into h without the rotate-and-add step
        // used for pairs.
        if (remainingLength > 0) {
            // Remaining one char
            int k = string.charAt(i);

            k *= 0xcc9e2d51;
            k = Integer.rotateLeft(k, 15);
            k *= 0x1b873593;

            h ^= k;
        }

        // Twice the length is the size in UTF-16 bytes, so "abc" mixes in 6; the empty string
        // skips both loops and mixes in 0.
        h ^= (string.length() * 2);

        // The final shifts and multiplies spread every input bit across the whole result.
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;

        return h;
    }

}
