package valvirel.host.awt;

import static java.awt.RenderingHints.*;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.RenderingHints;
import java.awt.RenderingHints.Key;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Translates rendering hints between host RenderingHints and the guest form, an Object[][] whose
 * rows are {key name, value name} Strings, such as {"KEY_ANTIALIASING", "VALUE_ANTIALIAS_ON"}, or
 * {"KEY_TEXT_LCD_CONTRAST", 140} with an Integer value. The four maps are filled only in the
 * static block, and each name must match in both directions so a round trip gives back the same
 * object.
 */
@Inaccessible
public final class HostRenderingHintsHelpers {

    /**
     * Read once at class initialization, so later changes to the build setting are not seen.
     */
    private static boolean debugBuild = BuildInfo.isDebugBuild();

    /**
     * Map {@link RenderingHints.Key} to appropriate {@link String}.
     */
    private static final HashMap<Key, String> hintsKeyToString = new HashMap<Key, String>();

    /**
     * Map {@link String} to appropriate {@link RenderingHints.Key}.
     */
    private static final HashMap<String, Key> hintsStringToKey = new HashMap<String, Key>();

    /**
     * Map {@link RenderingHints.Key} values to appropriate {@link String} values.
     * 
     * Note: LCD contrast hint in guest is represented as integer.
     */
    private static final HashMap<Object, String> hintsValueToString = new HashMap<Object, String>();

    /**
     * Map {@link String} to appropriate {@link RenderingHints.Key} values.
     */
    private static final HashMap<String, Object> hintsStringToValue = new HashMap<String, Object>();

    static {
        // {@link RenderingHints.Key} <-> {@link String}.
        hintsKeyToString.put(KEY_ALPHA_INTERPOLATION, "KEY_ALPHA_INTERPOLATION");
        hintsKeyToString.put(KEY_ANTIALIASING, "KEY_ANTIALIASING");
        hintsKeyToString.put(KEY_COLOR_RENDERING, "KEY_COLOR_RENDERING");
        hintsKeyToString.put(KEY_DITHERING, "KEY_DITHERING");
        hintsKeyToString.put(KEY_FRACTIONALMETRICS, "KEY_FRACTIONALMETRICS");
        hintsKeyToString.put(KEY_INTERPOLATION, "KEY_INTERPOLATION");
        hintsKeyToString.put(KEY_RENDERING, "KEY_RENDERING");
        hintsKeyToString.put(KEY_STROKE_CONTROL, "KEY_STROKE_CONTROL");
        hintsKeyToString.put(KEY_TEXT_ANTIALIASING, "KEY_TEXT_ANTIALIASING");
        // This key has no entries in the value maps. Its values travel as Integers on both paths.
        hintsKeyToString.put(KEY_TEXT_LCD_CONTRAST, "KEY_TEXT_LCD_CONTRAST");
        // These names must equal the ones in hintsKeyToString, or a key sent to the guest will not
        // map back.
        hintsStringToKey.put("KEY_ALPHA_INTERPOLATION", KEY_ALPHA_INTERPOLATION);
        hintsStringToKey.put("KEY_ANTIALIASING", KEY_ANTIALIASING);
        hintsStringToKey.put("KEY_COLOR_RENDERING", KEY_COLOR_RENDERING);
        hintsStringToKey.put("KEY_DITHERING", KEY_DITHERING);
        hintsStringToKey.put("KEY_FRACTIONALMETRICS", KEY_FRACTIONALMETRICS);
        hintsStringToKey.put("KEY_INTERPOLATION", KEY_INTERPOLATION);
        hintsStringToKey.put("KEY_RENDERING", KEY_RENDERING);
        hintsStringToKey.put("KEY_STROKE_CONTROL", KEY_STROKE_CONTROL);
        hintsStringToKey.put("KEY_TEXT_ANTIALIASING", KEY_TEXT_ANTIALIASING);
        hintsStringToKey.put("KEY_TEXT_LCD_CONTRAST", KEY_TEXT_LCD_CONTRAST);
        // {@link RenderingHints.Key} values to {@link String} values.
        // VALUE_ALPHA_INTERPOLATION_*.
        hintsValueToString.put(VALUE_ALPHA_INTERPOLATION_DEFAULT, "VALUE_ALPHA_INTERPOLATION_DEFAULT");
        hintsValueToString.put(VALUE_ALPHA_INTERPOLATION_QUALITY, "VALUE_ALPHA_INTERPOLATION_QUALITY");
        hintsValueToString.put(VALUE_ALPHA_INTERPOLATION_SPEED, "VALUE_ALPHA_INTERPOLATION_SPEED");
        // VALUE_ANTIALIAS_*.
        hintsValueToString.put(VALUE_ANTIALIAS_DEFAULT, "VALUE_ANTIALIAS_DEFAULT");
        hintsValueToString.put(VALUE_ANTIALIAS_OFF, "VALUE_ANTIALIAS_OFF");
        hintsValueToString.put(VALUE_ANTIALIAS_ON, "VALUE_ANTIALIAS_ON");
        // VALUE_COLOR_RENDER_*.
        hintsValueToString.put(VALUE_COLOR_RENDER_DEFAULT, "VALUE_COLOR_RENDER_DEFAULT");
        hintsValueToString.put(VALUE_COLOR_RENDER_QUALITY, "VALUE_COLOR_RENDER_QUALITY");
        hintsValueToString.put(VALUE_COLOR_RENDER_SPEED, "VALUE_COLOR_RENDER_SPEED");
        // VALUE_DITHER_*.
        hintsValueToString.put(VALUE_DITHER_DEFAULT, "VALUE_DITHER_DEFAULT");
        hintsValueToString.put(VALUE_DITHER_DISABLE, "VALUE_DITHER_DISABLE");
        hintsValueToString.put(VALUE_DITHER_ENABLE, "VALUE_DITHER_ENABLE");
        // VALUE_FRACTIONALMETRICS_*.
        hintsValueToString.put(VALUE_FRACTIONALMETRICS_DEFAULT, "VALUE_FRACTIONALMETRICS_DEFAULT");
        hintsValueToString.put(VALUE_FRACTIONALMETRICS_OFF, "VALUE_FRACTIONALMETRICS_OFF");
        hintsValueToString.put(VALUE_FRACTIONALMETRICS_ON, "VALUE_FRACTIONALMETRICS_ON");
        // VALUE_INTERPOLATION_*.
        hintsValueToString.put(VALUE_INTERPOLATION_BICUBIC, "VALUE_INTERPOLATION_BICUBIC");
        hintsValueToString.put(VALUE_INTERPOLATION_BILINEAR, "VALUE_INTERPOLATION_BILINEAR");
        hintsValueToString.put(VALUE_INTERPOLATION_NEAREST_NEIGHBOR, "VALUE_INTERPOLATION_NEAREST_NEIGHBOR");
        // VALUE_RENDER_*.
        hintsValueToString.put(VALUE_RENDER_DEFAULT, "VALUE_RENDER_DEFAULT");
        hintsValueToString.put(VALUE_RENDER_QUALITY, "VALUE_RENDER_QUALITY");
        hintsValueToString.put(VALUE_RENDER_SPEED, "VALUE_RENDER_SPEED");
        // VALUE_STROKE_*.
        hintsValueToString.put(VALUE_STROKE_DEFAULT, "VALUE_STROKE_DEFAULT");
        hintsValueToString.put(VALUE_STROKE_NORMALIZE, "VALUE_STROKE_NORMALIZE");
        hintsValueToString.put(VALUE_STROKE_PURE, "VALUE_STROKE_PURE");
        // VALUE_TEXT_ANTIALIAS_*.
        hintsValueToString.put(VALUE_TEXT_ANTIALIAS_DEFAULT, "VALUE_TEXT_ANTIALIAS_DEFAULT");
        hintsValueToString.put(VALUE_TEXT_ANTIALIAS_GASP, "VALUE_TEXT_ANTIALIAS_GASP");
        hintsValueToString.put(VALUE_TEXT_ANTIALIAS_LCD_HBGR, "VALUE_TEXT_ANTIALIAS_LCD_HBGR");
        hintsValueToString.put(VALUE_TEXT_ANTIALIAS_LCD_HRGB, "VALUE_TEXT_ANTIALIAS_LCD_HRGB");
        hintsValueToString.put(VALUE_TEXT_ANTIALIAS_LCD_VBGR, "VALUE_TEXT_ANTIALIAS_LCD_VBGR");
        hintsValueToString.put(VALUE_TEXT_ANTIALIAS_LCD_VRGB, "VALUE_TEXT_ANTIALIAS_LCD_VRGB");
        hintsValueToString.put(VALUE_TEXT_ANTIALIAS_OFF, "VALUE_TEXT_ANTIALIAS_OFF");
        hintsValueToString.put(VALUE_TEXT_ANTIALIAS_ON, "VALUE_TEXT_ANTIALIAS_ON");
        // {@link String} values to {@link RenderingHints.Key} values.
        // VALUE_ALPHA_INTERPOLATION_*.
        hintsStringToValue.put("VALUE_ALPHA_INTERPOLATION_DEFAULT", VALUE_ALPHA_INTERPOLATION_DEFAULT);
        hintsStringToValue.put("VALUE_ALPHA_INTERPOLATION_QUALITY", VALUE_ALPHA_INTERPOLATION_QUALITY);
        hintsStringToValue.put("VALUE_ALPHA_INTERPOLATION_SPEED", VALUE_ALPHA_INTERPOLATION_SPEED);
        // VALUE_ANTIALIAS_*.
        hintsStringToValue.put("VALUE_ANTIALIAS_DEFAULT", VALUE_ANTIALIAS_DEFAULT);
        hintsStringToValue.put("VALUE_ANTIALIAS_OFF", VALUE_ANTIALIAS_OFF);
        hintsStringToValue.put("VALUE_ANTIALIAS_ON", VALUE_ANTIALIAS_ON);
        // VALUE_COLOR_RENDER_*.
        hintsStringToValue.put("VALUE_COLOR_RENDER_DEFAULT", VALUE_COLOR_RENDER_DEFAULT);
        hintsStringToValue.put("VALUE_COLOR_RENDER_QUALITY", VALUE_COLOR_RENDER_QUALITY);
        hintsStringToValue.put("VALUE_COLOR_RENDER_SPEED", VALUE_COLOR_RENDER_SPEED);
        // VALUE_DITHER_*.
        hintsStringToValue.put("VALUE_DITHER_DEFAULT", VALUE_DITHER_DEFAULT);
        hintsStringToValue.put("VALUE_DITHER_DISABLE", VALUE_DITHER_DISABLE);
        hintsStringToValue.put("VALUE_DITHER_ENABLE", VALUE_DITHER_ENABLE);
        // VALUE_FRACTIONALMETRICS_*.
        hintsStringToValue.put("VALUE_FRACTIONALMETRICS_DEFAULT", VALUE_FRACTIONALMETRICS_DEFAULT);
        hintsStringToValue.put("VALUE_FRACTIONALMETRICS_OFF", VALUE_FRACTIONALMETRICS_OFF);
        hintsStringToValue.put("VALUE_FRACTIONALMETRICS_ON", VALUE_FRACTIONALMETRICS_ON);
        // VALUE_INTERPOLATION_*.
        hintsStringToValue.put("VALUE_INTERPOLATION_BICUBIC", VALUE_INTERPOLATION_BICUBIC);
        hintsStringToValue.put("VALUE_INTERPOLATION_BILINEAR", VALUE_INTERPOLATION_BILINEAR);
        hintsStringToValue.put("VALUE_INTERPOLATION_NEAREST_NEIGHBOR", VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        // VALUE_RENDER_*.
        hintsStringToValue.put("VALUE_RENDER_DEFAULT", VALUE_RENDER_DEFAULT);
        hintsStringToValue.put("VALUE_RENDER_QUALITY", VALUE_RENDER_QUALITY);
        hintsStringToValue.put("VALUE_RENDER_SPEED", VALUE_RENDER_SPEED);
        // VALUE_STROKE_*.
        hintsStringToValue.put("VALUE_STROKE_DEFAULT", VALUE_STROKE_DEFAULT);
        hintsStringToValue.put("VALUE_STROKE_NORMALIZE", VALUE_STROKE_NORMALIZE);
        hintsStringToValue.put("VALUE_STROKE_PURE", VALUE_STROKE_PURE);
        // VALUE_TEXT_ANTIALIAS_*.
        hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_DEFAULT", VALUE_TEXT_ANTIALIAS_DEFAULT);
        hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_GASP", VALUE_TEXT_ANTIALIAS_GASP);
        hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_LCD_HBGR", VALUE_TEXT_ANTIALIAS_LCD_HBGR);
        hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_LCD_HRGB", VALUE_TEXT_ANTIALIAS_LCD_HRGB);
        hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_LCD_VBGR", VALUE_TEXT_ANTIALIAS_LCD_VBGR);
        hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_LCD_VRGB", VALUE_TEXT_ANTIALIAS_LCD_VRGB);
        hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_OFF", VALUE_TEXT_ANTIALIAS_OFF);
        hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_ON", VALUE_TEXT_ANTIALIAS_ON);
    }

    /**
     * Create instance of {@link RenderingHints} from object, provided to Host from guest.
     *
     * @param guestHints
     *            object, provided to Host from guest.
     *
     * @return instance of {@link RenderingHints}, created from object, which is provided to Host from guest.
     */
    public static RenderingHints newRenderingHintsFromGuest(Object[][] guestHints) {
        if (guestHints == null) {
            return null;
        }
        // A null map gives an empty hints object.
        RenderingHints hints = new RenderingHints(null);
        for (int i = 0; i < guestHints.length; i++) {
            Object[] guestHint = guestHints[i];
            // Null rows are skipped, which matches the trailing null rows produced by
            // getRenderingHints.
            if (guestHint != null) {
                // guestHint[0] has static type Object, so getKey(Object) runs, and any non-String
                // key yields null. The row must have at least two elements, or the indexing throws
                // ArrayIndexOutOfBoundsException.
                Key key = getKey(guestHint[0]);
                Object value = getValue(guestHint[1]);
                if ((key != null) && (value != null)) {
                    // RenderingHints.put throws IllegalArgumentException when the key does not
                    // accept the value. getValue lets an Integer through under any key name.
                    hints.put(key, value);
                } else {
                    // An unknown key or value is logged and dropped rather than failing the whole
                    // conversion.
                    logUnknownHint(guestHint[0], guestHint[1]);
                }
            }
        }
        return hints;
    }

    /**
     * Get rendering hints.
     *
     * @param hints
     *            rendering hints as used at Host representation.
     *
     * @return rendering hints, used at Guest representation.
     */
    public static Object[][] getRenderingHints(RenderingHints hints) {
        if (hints == null) {
            return null;
        }
        Object key, value;
        // The array always has hints.size() rows, but skipped entries are not counted by i. When a
        // hint is dropped, the unfilled rows stay null at the end, for example 3 hints with 1
        // dropped give {row, row, null}.
        Object[][] ret = new Object[hints.size()][];
        int i = 0;
        for (Iterator<Object> it = hints.keySet().iterator(); it.hasNext();) {
            key = it.next();
            value = hints.get(key);
            if (isValidKeyAndValue(key, value)) {
                ret[i] = new Object[2];
                // The key has static type Object here, so the Object overload runs and casts to
                // Key. That cast holds only because isValidKeyAndValue has already checked
                // instanceof Key.
                ret[i][0] = getKeyForGuest(key);
                ret[i][1] = getValueForGuest(value);
                i++;
            } else {
                logUnknownHint(key, value);
            }
        }
        return ret;
    }

    /**
     * Check that key and value hint from host are valid and have appropriate values provided to Guest.
     *
     * @param key
     *            {@link Key} to check.
     * @param value
     *            value to check.
     *
     * @return {@code true} if key and value are valid, {@code false} otherwise.
     */
    static boolean isValidKeyAndValue(Object key, Object value) {
        if ((value == null) || !(key instanceof Key)) {
            return false;
        }
        String keyForGuest = getKeyForGuest((Key) key);
        if (keyForGuest == null) {
            return false;
        }
        Object valueForGuest = getValueForGuest(value);
        // An Integer value passes through getValueForGuest unchanged, so it is accepted only under
        // KEY_TEXT_LCD_CONTRAST. Every other value must have a name in hintsValueToString.
        return (valueForGuest instanceof String)
                || (valueForGuest instanceof Integer && keyForGuest.equals("KEY_TEXT_LCD_CONTRAST"));
    }

    /**
     * Get value of affine transform.
     *
     * @param frc
     *            instance of {@link FontRenderContext}
     *
     * @return value of affine transform.
     */
    public static Object getAffineTransform(Object frc) {
        // Returns the context's own tx field object, so the caller holds the same instance the
        // context uses. A frc that is not a FontRenderContext throws ClassCastException.
        return PrivilegedAccessor.getTx((FontRenderContext)frc);
    }

    /**
     * Get antialising hint.
     *
     * @param frc
     *            instance of {@link FontRenderContext}
     *
     * @return anti-aliasing hint.
     */
    public static Object getAntiAliasingHint(Object frc) {
        // The returned value is the hint's name String, or null when the hint object has no entry
        // in hintsValueToString.
        return getValueForGuest(((FontRenderContext)frc).getAntiAliasingHint());
    }

    /**
     * Get fractional metrics hint.
     *
     * @param frc
     *            instance of {@link FontRenderContext}
     *
     * @return fractional metrics hint.
     */
    public static Object getFractionalMetricsHint(Object frc) {
        return getValueForGuest(((FontRenderContext)frc).getFractionalMetricsHint());
    }

    /**
     * Get hint's key from host for guest.
     *
     * @param keyObject
     *            {@link Key} of hint.
     *
     * @return hint's key from host for guest.
     */
    static String getKeyForGuest(Object keyObject) {
        // Throws ClassCastException for anything that is not a Key. Callers check instanceof
        // first.
        return getKeyForGuest((Key)keyObject);
    }

    /**
     * Get hint's key from host for guest.
     *
     * @param key
     *            {@link Key} of hint.
     *
     * @return hint's key from host for guest.
     */
    static String getKeyForGuest(Key key) {
        return hintsKeyToString.get(key);
    }

    /**
     * Get hint's value from host for guest.
     *
     * @param valueObject
     *            value of hint.
     *
     * @return hint's value from host for guest.
     */
    static Object getValueForGuest(Object valueObject) {
        Object valueForGuest;
        // Integers are returned as they are, because the LCD contrast hint is carried as a number
        // rather than a name.
        if (valueObject instanceof Integer) {
            valueForGuest = valueObject;
        } else if (valueObject != null) {
            // Objects with no entry in hintsValueToString yield null, and isValidKeyAndValue
            // treats that as invalid.
            valueForGuest = hintsValueToString.get(valueObject);
        } else {
            valueForGuest = null;
        }
        return valueForGuest;
    }

    /**
     * Get hint's key.
     *
     * @param keyName
     *            name of the key.
     *
     * @return hint's key.
     */
    static Key getKey(String keyName) {
        return (keyName != null) ? hintsStringToKey.get(keyName) : null;
    }

    /**
     * Get hint's key.
     *
     * @param keyObject
     *            object to check.
     *
     * @return hint's key.
     */
    static Key getKey(Object keyObject) {
        // Non-String and null inputs give null, so an unknown key type is reported through
        // logUnknownHint instead of a cast failure.
        return (keyObject instanceof String) ? getKey((String)keyObject) : null;
    }

    /**
     * Get value of hint.
     *
     * @param valueObject
     *            object to check.
     *
     * @return value of hint.
     */
    static Object getValue(Object valueObject) {
        Object value;
        if (valueObject instanceof String) {
            value = hintsStringToValue.get((String)valueObject);
        } else if (valueObject instanceof Integer) {
            // Integers are passed through for any key. Only isValidKeyAndValue limits them to the
            // LCD contrast key, and that check runs only on the host-to-guest path.
            value = valueObject;
        } else {
            value = null;
        }
        return value;
    }

    /**
     * Log information about unsupported key or value hint in host.
     *
     * @param key
     *            unsupported key.
     * @param value
     *            unsupported value hint.
     */
    static void logUnknownHint(Object key, Object value) {
        // Logs only in debug builds. Both key and value may be null, so their classes are guarded.
        if (debugBuild) {
            VMLog.debug(LogCategory.RENDERING_HINTS, "unsupported key or value hint in host, key=" + key
                    + ", key.class=" + ((key != null) ? key.getClass() : "null") + ", value=" + value + ", value.class="
                    + ((value != null) ? value.getClass() : "null"));
        }
    }

    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static final AffineTransform getTx(FontRenderContext frc) {
            return frc.tx;
        }
    }

}
