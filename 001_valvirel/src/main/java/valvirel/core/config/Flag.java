package valvirel.core.config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import valvirel.core.utils.StringUtils;

/**
 * Reads options from system properties. Names starting with com.obnonex. must be declared in
 * DebugOptions or UserOptions, and their defaults come only from the FlagInfo annotation there.
 */
public class Flag {

    static final String NULL_VALUE = "null";
    private static final String OBNONEX_PREFIX = "com.obnonex.";
    /**
     * Must stay above the static block, because static initializers run in textual order and the
     * block copies this map.
     */
    private static final Map<String, FlagInfo> USER_OPTIONS_VALID_FLAGS =
            java.util.Collections.unmodifiableMap(getMapOfFlags(UserOptions.class));
    private static final Map<String, FlagInfo> ALL_VALID_FLAGS;

    static {
        Map<String, FlagInfo> mapOfFlags = getMapOfFlags(DebugOptions.class);
        // Added last, so a UserOptions entry replaces a DebugOptions entry with the same name.
        mapOfFlags.putAll(USER_OPTIONS_VALID_FLAGS);

        ALL_VALID_FLAGS = java.util.Collections.unmodifiableMap(mapOfFlags);
    }

    private static Map<String, FlagInfo> getMapOfFlags(Class<?> flagsClass) {
        // Sorted keys make printFlagsFinal list flags alphabetically.
        final Map<String, FlagInfo> map = new TreeMap<String, FlagInfo>();
        for (Field field : flagsClass.getFields()) {
            String flag;

            final FlagInfo annotation = field.getAnnotation(FlagInfo.class);
            final int m = field.getModifiers();
            try {
                if (annotation != null && Modifier.isStatic(m) && Modifier.isFinal(m) && Modifier.isPublic(m)
                        && field.get(null) instanceof String) {
                    flag = (String) field.get(null);

                    map.put(flag, annotation);
                }
            } catch (IllegalAccessException e) {
                //ignore
            }
        }

        return map;
    }

    /**
     * Flag for which there is no value returns null
     * @param flag flag to get
     * @return null or the associated value
     */
    public static String getValue(String flag) {
        return getValue(flag, null);
    }

    /**
     *
     * @param flag flag to get
     * @return null or the associated value in lower case
     */
    public static String getValueLowerCase(String flag) {
        String tmp = getValue(flag);
        if(tmp != null) {
            tmp = tmp.toLowerCase();
        }
        return tmp;
    }

    /**
     * Flag for which there is no value returns defaultValue
     * @param flag flag to get
     * @param defaultValue default value
     * @return the flag value
     */
    public static String getValue(String flag, String defaultValue) {
        String str = null;

        if (isValidObnonexPrefix(flag)) {
            if (defaultValue != null) {
                // The annotation is the only source of defaults for these flags, so a
                // caller-supplied one is refused.
                throw new IllegalStateException("no default values allowed for Obnonex flags");
            }

            str = getObnonexFlagValue(flag);
        } else {
            str = System.getProperty(flag);
            if (str == null) {
                return defaultValue;
            }
        }

        return str;
    }

    /**
     * Returns a boolean flag value. If no value or the lookup fails, {@code false} is returned.
     *
     * @param flag flag to get
     * @return flag value or false if no value has been found for the flag
     */
    public static boolean getBoolean(String flag) {
        String value = null;
        try {
            // A null flag makes isValidObnonexPrefix throw NullPointerException, which is caught
            // below. Any value other than a case-insensitive "true" also gives false.
            value = getValue(flag);
        } catch (NullPointerException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }

        return Boolean.parseBoolean(value);
    }

    /**
     * Returns an integer flag value. If no value or the system property cannot be parsed, {@code null} is returned.
     *
     * @param flag flag to get
     * @return flag value or null if no value has been found for the flag
     */
    public static Integer getInteger(String flag) {
        String value = null;
        try {
            // A set but unparsable property yields null rather than the annotation default, since
            // NumberFormatException is an IllegalArgumentException. Integer.decode reads "010" as
            // 8 and "0x10" as 16.
            value = System.getProperty(flag);
            if (value != null) {
                return Integer.decode(value);
            }
        } catch (NullPointerException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }

        Integer integer = null;
        if (isValidObnonexPrefix(flag)) {
            value = getDefaultObnonexFlagValue(flag);
            if (value != null) {
                try {
                    integer = Integer.decode(value);
                } catch (NumberFormatException e) {
                    throw new IllegalStateException("value=" + value + " of Obnonex flag [" + flag
                            + "] is not a valid integer", e);
                }
            }
        }

        return integer;
    }
    
    /**
     * Catching Exception also turns the IllegalStateException for a malformed annotation default
     * into 0.
     */
    public static int getIntOrZero(String flag) {
        try {
            Integer value = getInteger(flag);
            return value == null ? 0 : value;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Only for names without the com.obnonex. prefix. For those names, the non-null default makes
     * getValue throw IllegalStateException, which is not caught here.
     */
    public static int getInteger(String flag, int defaultValue) {
        try {
            final String value = getValue(flag, Integer.toString(defaultValue));
            return Integer.decode(value);
        } catch (NullPointerException e) {
            return defaultValue;
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public static String[] getArrayValue(String flag) {
        final String arrayAsString = getValue(flag);

        if (StringUtils.isNullOrEmpty(arrayAsString)) {
            return new String[0];
        } else {
            // No trimming is done, and split drops trailing empties: "a, b," gives ["a", " b"].
            return arrayAsString.split(",");
        }
    }
    
    public static boolean checkFlags() {
        boolean status = true;
        
        Properties properties = System.getProperties();
        Enumeration<?> names = properties.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            // HideStart silences every report and keeps status true. All unknown flags are
            // printed, not just the first.
            if (!getBoolean("com.obnonex.HideStart") && isValidObnonexPrefix(name) && !isSupportedObnonexFlag(name)) {
                status = false;

                String value = properties.getProperty(name, "");
                String message = "Unrecognized Obnonex flag: " + name + "=" + value;
                System.err.println(message);
            }
        }
        
        if (getBoolean("com.obnonex.PrintFlagsFinal")) {
            printFlagsFinal();
        }

        BuiltInSelfTest.checkFlags();

        return status;
    }
  
    private static boolean isSupportedObnonexFlag(String flag) {
        return ALL_VALID_FLAGS.containsKey(flag);
    }
    
    private static String getFlagName(String flag) {
        // Strips the prefix and any "=value": "com.obnonex.Foo=1" gives "Foo".
        int i = flag.indexOf('=');
        if (i < 0) {
        	i = flag.length();
        }

        String name = flag;
        if (isValidObnonexPrefix(flag)) {
            name = flag.substring(OBNONEX_PREFIX.length(),i);
        }

        return name;
    }
    
    private static boolean isValidObnonexPrefix(String flag) {
        return flag.startsWith(OBNONEX_PREFIX);
    }

    private static String getObnonexFlagValue(String flag) {
        String value = System.getProperty(flag);
        if (value != null) {
            return value;
        }
        
        return getDefaultObnonexFlagValue(flag);
    }

    public static String getDefaultObnonexFlagValue(String s) {
        FlagInfo aFlag = ALL_VALID_FLAGS.get(s);
        // The literal "null" marks a flag without a default.
        if (aFlag != null && (!aFlag.value().equals(NULL_VALUE))) {
            return aFlag.value();
        }
        return null;
    }

    private static void printFlagsFinal() {
        ConsoleLogger.startOptionTableInfo("Release Flags");

        // Lists only UserOptions flags; DebugOptions entries are never printed.
        final Iterator<String> iterator = USER_OPTIONS_VALID_FLAGS.keySet().iterator();
        while (iterator.hasNext()) {
            String name = iterator.next();
            final FlagInfo aFlag = USER_OPTIONS_VALID_FLAGS.get(name);
            final FlagValueType type = aFlag.type();
            String value = Flag.getValue(name);
            if (value == null) {
                // Unset flags show the annotation default, which may be the literal "null".
                value = aFlag.value();
            }
            final FlagFeature feature = aFlag.feature();

            ConsoleLogger.addOptionTableInfo(type, getFlagName(name), value, feature.toString());
        }

        ConsoleLogger.endOptionTableInfo();
    }
    
    public static boolean isSpecifiedByUser(String flag) {
        // True whenever the property exists, even if it equals the default.
        return System.getProperty(flag) != null;
    }
}
