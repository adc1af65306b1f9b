/*
 * Translates AWT rendering hints between guest RenderingHints key and value objects and a host
 * form that names each key and value by its constant-name string, with Integer values passed
 * through unchanged. The static initializer fills four lookup maps, one per direction for keys and
 * for values; the optional LCD-contrast key and the GASP and LCD text-antialias values are added
 * only when reflective field access reports them supported. Host hint arrays become guest
 * RenderingHints through getKey and getValue, while getKeyForHost and getValueForHost go the other
 * way. newFontRenderContext pulls a transform and two text hints from a host hints object and
 * builds a FontRenderContext, preferring the Object-hint constructor and falling back to the
 * boolean one.
 */
package valvirel.handle.awt;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.RenderingHints;
import java.awt.RenderingHints.Key;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.host.awt.HostRenderingHintsHelpers;

//Converters between host and guest representations of RenderingHints
@Inaccessible
public final class GuestRenderingHintsHelpers {

    /**
     * Read once at class load; logUnknownHint checks it so that release builds skip building the
     * debug message entirely.
     */
    private static boolean debugBuild = BuildInfo.isDebugBuild();

    /**
     * Guest key to constant name. It must hold the same entries as hintsStringToKey, or a key will
     * convert in one direction but come back as null.
     */
    final private static HashMap<Key, String> hintsKeyToString = new HashMap<Key, String>();
    final private static HashMap<String, Key> hintsStringToKey = new HashMap<String, Key>();

    /**
     * Guest value to constant name. Integer values are never stored here; getValue and
     * getValueForHost pass them through before any lookup.
     */
    final private static HashMap<Object, String> hintsValueToString = new HashMap<Object, String>();
    final private static HashMap<String, Object> hintsStringToValue = new HashMap<String, Object>();

    /**
     * Read reflectively so that the class still loads when the running AWT lacks this field.
     * isSupported gates every use, and getObject(null) reads the static field.
     */
    @SuppressWarnings("unchecked")
    final private static FieldAccess<Key> KEY_TEXT_LCD_CONTRAST =
            new FieldAccess<Key>(BuiltInSelfTest.AWT, "java/awt/RenderingHints.KEY_TEXT_LCD_CONTRAST");

    /**
     * One of five optional text-antialias values. Each is registered in both value maps only when
     * isSupported is true.
     */
    @SuppressWarnings("unchecked")
    final private static FieldAccess<Object> VALUE_TEXT_ANTIALIAS_GASP =
            new FieldAccess<Object>(BuiltInSelfTest.AWT, "java/awt/RenderingHints.VALUE_TEXT_ANTIALIAS_GASP");

    @SuppressWarnings("unchecked")
    final private static FieldAccess<Object> VALUE_TEXT_ANTIALIAS_LCD_HBGR =
            new FieldAccess<Object>(BuiltInSelfTest.AWT, "java/awt/RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR");

    @SuppressWarnings("unchecked")
    final private static FieldAccess<Object> VALUE_TEXT_ANTIALIAS_LCD_HRGB =
            new FieldAccess<Object>(BuiltInSelfTest.AWT, "java/awt/RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB");

    @SuppressWarnings("unchecked")
    final private static FieldAccess<Object> VALUE_TEXT_ANTIALIAS_LCD_VBGR =
            new FieldAccess<Object>(BuiltInSelfTest.AWT, "java/awt/RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR");

    @SuppressWarnings("unchecked")
    final private static FieldAccess<Object> VALUE_TEXT_ANTIALIAS_LCD_VRGB =
            new FieldAccess<Object>(BuiltInSelfTest.AWT, "java/awt/RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB");

    /**
     * Constructor taking Object hints, so any antialias or fractional-metrics value object is
     * passed through as is. When unsupported, the boolean-based private overload is used instead.
     */
    @SuppressWarnings("unchecked")
    final private static ConstructorAccess<FontRenderContext> FONTRENDERCONTEXT_CONSTRUCTOR =
            new ConstructorAccess<FontRenderContext>(BuiltInSelfTest.AWT,
                  "java/awt/font/FontRenderContext.<init>(Ljava/awt/geom/AffineTransform;Ljava/lang/Object;Ljava/lang/Object;)V");

    static {
        // Static initializers run in textual order, so the FieldAccess fields above are already
        // set when this block consults them.
        hintsKeyToString.put(RenderingHints.KEY_ALPHA_INTERPOLATION, "KEY_ALPHA_INTERPOLATION");
        hintsKeyToString.put(RenderingHints.KEY_ANTIALIASING, "KEY_ANTIALIASING");
        hintsKeyToString.put(RenderingHints.KEY_COLOR_RENDERING, "KEY_COLOR_RENDERING");
        hintsKeyToString.put(RenderingHints.KEY_DITHERING, "KEY_DITHERING");
        hintsKeyToString.put(RenderingHints.KEY_FRACTIONALMETRICS, "KEY_FRACTIONALMETRICS");
        hintsKeyToString.put(RenderingHints.KEY_INTERPOLATION, "KEY_INTERPOLATION");
        hintsKeyToString.put(RenderingHints.KEY_RENDERING, "KEY_RENDERING");
        hintsKeyToString.put(RenderingHints.KEY_STROKE_CONTROL, "KEY_STROKE_CONTROL");
        hintsKeyToString.put(RenderingHints.KEY_TEXT_ANTIALIASING, "KEY_TEXT_ANTIALIASING");
        // If the field is absent, the name is not registered, so a host hint using it fails getKey
        // and is logged and dropped instead of being applied.
        if (KEY_TEXT_LCD_CONTRAST.isSupported()) {
            hintsKeyToString.put(KEY_TEXT_LCD_CONTRAST.getObject(null), "KEY_TEXT_LCD_CONTRAST");
        }

        hintsStringToKey.put("KEY_ALPHA_INTERPOLATION", RenderingHints.KEY_ALPHA_INTERPOLATION);
        hintsStringToKey.put("KEY_ANTIALIASING", RenderingHints.KEY_ANTIALIASING);
        hintsStringToKey.put("KEY_COLOR_RENDERING", RenderingHints.KEY_COLOR_RENDERING);
        hintsStringToKey.put("KEY_DITHERING", RenderingHints.KEY_DITHERING);
        hintsStringToKey.put("KEY_FRACTIONALMETRICS", RenderingHints.KEY_FRACTIONALMETRICS);
        hintsStringToKey.put("KEY_INTERPOLATION", RenderingHints.KEY_INTERPOLATION);
        hintsStringToKey.put("KEY_RENDERING", RenderingHints.KEY_RENDERING);
        hintsStringToKey.put("KEY_STROKE_CONTROL", RenderingHints.KEY_STROKE_CONTROL);
        hintsStringToKey.put("KEY_TEXT_ANTIALIASING", RenderingHints.KEY_TEXT_ANTIALIASING);
        if (KEY_TEXT_LCD_CONTRAST.isSupported()) {
            hintsStringToKey.put("KEY_TEXT_LCD_CONTRAST",  KEY_TEXT_LCD_CONTRAST.getObject(null));
        }

        hintsValueToString.put(RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT, "VALUE_ALPHA_INTERPOLATION_DEFAULT");
        hintsValueToString.put(RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY, "VALUE_ALPHA_INTERPOLATION_QUALITY");
        hintsValueToString.put(RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED, "VALUE_ALPHA_INTERPOLATION_SPEED");
        hintsValueToString.put(RenderingHints.VALUE_ANTIALIAS_DEFAULT, "VALUE_ANTIALIAS_DEFAULT");
        hintsValueToString.put(RenderingHints.VALUE_ANTIALIAS_OFF, "VALUE_ANTIALIAS_OFF");
        hintsValueToString.put(RenderingHints.VALUE_ANTIALIAS_ON, "VALUE_ANTIALIAS_ON");
        hintsValueToString.put(RenderingHints.VALUE_COLOR_RENDER_DEFAULT, "VALUE_COLOR_RENDER_DEFAULT");
        hintsValueToString.put(RenderingHints.VALUE_COLOR_RENDER_QUALITY, "VALUE_COLOR_RENDER_QUALITY");
        hintsValueToString.put(RenderingHints.VALUE_COLOR_RENDER_SPEED, "VALUE_COLOR_RENDER_SPEED");
        hintsValueToString.put(RenderingHints.VALUE_DITHER_DEFAULT, "VALUE_DITHER_DEFAULT");
        hintsValueToString.put(RenderingHints.VALUE_DITHER_DISABLE, "VALUE_DITHER_DISABLE");
        hintsValueToString.put(RenderingHints.VALUE_DITHER_ENABLE, "VALUE_DITHER_ENABLE");
        hintsValueToString.put(RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT, "VALUE_FRACTIONALMETRICS_DEFAULT");
        hintsValueToString.put(RenderingHints.VALUE_FRACTIONALMETRICS_OFF, "VALUE_FRACTIONALMETRICS_OFF");
        hintsValueToString.put(RenderingHints.VALUE_FRACTIONALMETRICS_ON, "VALUE_FRACTIONALMETRICS_ON");
        hintsValueToString.put(RenderingHints.VALUE_INTERPOLATION_BICUBIC, "VALUE_INTERPOLATION_BICUBIC");
        hintsValueToString.put(RenderingHints.VALUE_INTERPOLATION_BILINEAR, "VALUE_INTERPOLATION_BILINEAR");
        hintsValueToString.put(RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR, "VALUE_INTERPOLATION_NEAREST_NEIGHBOR");
        hintsValueToString.put(RenderingHints.VALUE_RENDER_DEFAULT, "VALUE_RENDER_DEFAULT");
        hintsValueToString.put(RenderingHints.VALUE_RENDER_QUALITY, "VALUE_RENDER_QUALITY");
        hintsValueToString.put(RenderingHints.VALUE_RENDER_SPEED, "VALUE_RENDER_SPEED");
        hintsValueToString.put(RenderingHints.VALUE_STROKE_DEFAULT, "VALUE_STROKE_DEFAULT");
        hintsValueToString.put(RenderingHints.VALUE_STROKE_NORMALIZE, "VALUE_STROKE_NORMALIZE");
        hintsValueToString.put(RenderingHints.VALUE_STROKE_PURE, "VALUE_STROKE_PURE");
        hintsValueToString.put(RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT, "VALUE_TEXT_ANTIALIAS_DEFAULT");
        hintsValueToString.put(RenderingHints.VALUE_TEXT_ANTIALIAS_OFF, "VALUE_TEXT_ANTIALIAS_OFF");
        hintsValueToString.put(RenderingHints.VALUE_TEXT_ANTIALIAS_ON, "VALUE_TEXT_ANTIALIAS_ON");
        // Each optional value is guarded on its own, because a runtime may offer some of these
        // constants and not others.
        if (VALUE_TEXT_ANTIALIAS_GASP.isSupported()) {
            hintsValueToString.put(VALUE_TEXT_ANTIALIAS_GASP.getObject(null), "VALUE_TEXT_ANTIALIAS_GASP");
        }
        if (VALUE_TEXT_ANTIALIAS_LCD_HBGR.isSupported()) {
            hintsValueToString.put(VALUE_TEXT_ANTIALIAS_LCD_HBGR.getObject(null), "VALUE_TEXT_ANTIALIAS_LCD_HBGR");
        }
        if (VALUE_TEXT_ANTIALIAS_LCD_HRGB.isSupported()) {
            hintsValueToString.put(VALUE_TEXT_ANTIALIAS_LCD_HRGB.getObject(null), "VALUE_TEXT_ANTIALIAS_LCD_HRGB");
        }
        if (VALUE_TEXT_ANTIALIAS_LCD_VBGR.isSupported()) {
            hintsValueToString.put(VALUE_TEXT_ANTIALIAS_LCD_VBGR.getObject(null), "VALUE_TEXT_ANTIALIAS_LCD_VBGR");
        }
        if (VALUE_TEXT_ANTIALIAS_LCD_VRGB.isSupported()) {
            hintsValueToString.put(VALUE_TEXT_ANTIALIAS_LCD_VRGB.getObject(null), "VALUE_TEXT_ANTIALIAS_LCD_VRGB");
        }

        hintsStringToValue.put("VALUE_ALPHA_INTERPOLATION_DEFAULT", RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT);
        hintsStringToValue.put("VALUE_ALPHA_INTERPOLATION_QUALITY", RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        hintsStringToValue.put("VALUE_ALPHA_INTERPOLATION_SPEED", RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
        hintsStringToValue.put("VALUE_ANTIALIAS_DEFAULT", RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        hintsStringToValue.put("VALUE_ANTIALIAS_OFF", RenderingHints.VALUE_ANTIALIAS_OFF);
        hintsStringToValue.put("VALUE_ANTIALIAS_ON", RenderingHints.VALUE_ANTIALIAS_ON);
        hintsStringToValue.put("VALUE_COLOR_RENDER_DEFAULT", RenderingHints.VALUE_COLOR_RENDER_DEFAULT);
        hintsStringToValue.put("VALUE_COLOR_RENDER_QUALITY", RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        hintsStringToValue.put("VALUE_COLOR_RENDER_SPEED", RenderingHints.VALUE_COLOR_RENDER_SPEED);
        hintsStringToValue.put("VALUE_DITHER_DEFAULT", RenderingHints.VALUE_DITHER_DEFAULT);
        hintsStringToValue.put("VALUE_DITHER_DISABLE", RenderingHints.VALUE_DITHER_DISABLE);
        hintsStringToValue.put("VALUE_DITHER_ENABLE", RenderingHints.VALUE_DITHER_ENABLE);
        hintsStringToValue.put("VALUE_FRACTIONALMETRICS_DEFAULT", RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT);
        hintsStringToValue.put("VALUE_FRACTIONALMETRICS_OFF", RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        hintsStringToValue.put("VALUE_FRACTIONALMETRICS_ON", RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        hintsStringToValue.put("VALUE_INTERPOLATION_BICUBIC", RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        hintsStringToValue.put("VALUE_INTERPOLATION_BILINEAR", RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        hintsStringToValue.put("VALUE_INTERPOLATION_NEAREST_NEIGHBOR", RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        hintsStringToValue.put("VALUE_RENDER_DEFAULT", RenderingHints.VALUE_RENDER_DEFAULT);
        hintsStringToValue.put("VALUE_RENDER_QUALITY", RenderingHints.VALUE_RENDER_QUALITY);
        hintsStringToValue.put("VALUE_RENDER_SPEED", RenderingHints.VALUE_RENDER_SPEED);
        hintsStringToValue.put("VALUE_STROKE_DEFAULT", RenderingHints.VALUE_STROKE_DEFAULT);
        hintsStringToValue.put("VALUE_STROKE_NORMALIZE", RenderingHints.VALUE_STROKE_NORMALIZE);
        hintsStringToValue.put("VALUE_STROKE_PURE", RenderingHints.VALUE_STROKE_PURE);
        hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_DEFAULT", RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
        hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_OFF", RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_ON", RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (VALUE_TEXT_ANTIALIAS_GASP.isSupported()) {
            hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_GASP", VALUE_TEXT_ANTIALIAS_GASP.getObject(null));
        }
        if (VALUE_TEXT_ANTIALIAS_LCD_HBGR.isSupported()) {
            hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_LCD_HBGR", VALUE_TEXT_ANTIALIAS_LCD_HBGR.getObject(null));
        }
        if (VALUE_TEXT_ANTIALIAS_LCD_HRGB.isSupported()) {
            hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_LCD_HRGB", VALUE_TEXT_ANTIALIAS_LCD_HRGB.getObject(null));
        }
        if (VALUE_TEXT_ANTIALIAS_LCD_VBGR.isSupported()) {
            hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_LCD_VBGR", VALUE_TEXT_ANTIALIAS_LCD_VBGR.getObject(null));
        }
        if (VALUE_TEXT_ANTIALIAS_LCD_VRGB.isSupported()) {
            hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_LCD_VRGB", VALUE_TEXT_ANTIALIAS_LCD_VRGB.getObject(null));
        }
    }

    /**
     * Each non-null row must hold a key name at index 0 and a value at index 1. A null array
     * yields null, null rows are skipped, and the result starts empty. For example,
     * {"KEY_ANTIALIASING","VALUE_ANTIALIAS_ON"} becomes KEY_ANTIALIASING mapped to
     * VALUE_ANTIALIAS_ON, and {"KEY_TEXT_LCD_CONTRAST", 140} keeps the Integer 140.
     */
    static RenderingHints newRenderingHintsFromHost(Object[][] hintsRe) {
        if (hintsRe == null) {
            return null;
        }
        RenderingHints res = new RenderingHints(null);
        for (int i = 0; i < hintsRe.length; i++) {
            Object[] hint = hintsRe[i];
            if (hint != null) {
                Key key = getKey(hint[0]);
                Object value = getValue(hint[1]);
                // Both halves must resolve. An unregistered name, or a value that is neither a
                // String nor an Integer, drops only this row and leaves the rest in place.
                if (key != null && value != null) {
                    res.put(key, value);
                } else {
                    logUnknownHint(hint[0], hint[1]);
                }
            }
        }
        return res;
    }

    @SuppressWarnings("unchecked")
    static RenderingHints newRenderingHints(Map map, RenderingHints defaultHints) {
        if (map == null) {
            return defaultHints;
        }
        // If a key is in both map and defaultHints, the map's value wins, because defaults are
        // only put for keys the map does not already hold.
        RenderingHints hintsRe = new RenderingHints(map);
        // For example, map {ANTIALIASING: ON} with defaults {ANTIALIASING: OFF, RENDERING:
        // QUALITY} yields {ANTIALIASING: ON, RENDERING: QUALITY}.
        if (defaultHints != null) {
            // keySet() is typed as Set<Object>, so the cast goes through the raw Set to reach
            // Set<Key>. This is the unchecked conversion suppressed above.
            Set<Key> keys = (Set<Key>) (Set) defaultHints.keySet();
            for (Key key : keys) {
                if (!hintsRe.containsKey(key)) {
                    hintsRe.put(key, defaultHints.get(key));
                }
            }
        }
        return hintsRe;
    }

    /**
     * Reports whether a guest pair can be sent to the host. The key must be a registered Key, and
     * the value must either map to a name string or be an Integer paired with the LCD-contrast
     * key. For example, (KEY_TEXT_LCD_CONTRAST, 150) gives true, (KEY_ANTIALIASING, 150) gives
     * false, and an unregistered value object maps to null and gives false.
     */
    static boolean isValidKeyAndValue(Object key, Object value) {
        if (value == null || !(key instanceof Key)) {
            return false;
        }
        String hostKey = getKeyForHost((Key)key);
        if (hostKey == null) {
            return false;
        }
        Object hostValue = getValueForHost(value);
        return (hostValue instanceof String
                    || (hostValue instanceof Integer &&  hostKey.equals("KEY_TEXT_LCD_CONTRAST")));
    }

    /**
     * The host helper extracts the hint's name from the host hints object, and getValue turns it
     * into the guest constant. An unknown name or a non-String, non-Integer result gives null.
     */
    static Object getAntiAliasingHint(Object hostHints) {
        return getValue(HostRenderingHintsHelpers.getAntiAliasingHint(hostHints));
    }

    static Object getFractionalMetricsHint(Object hostHints) {
        return getValue(HostRenderingHintsHelpers.getFractionalMetricsHint(hostHints));
    }

    /**
     * Starts from an identity transform and updates it from the host transform only when one
     * exists, so a missing host transform leaves identity.
     */
    static FontRenderContext newFontRenderContext(Object hints) {
        Object at = HostRenderingHintsHelpers.getAffineTransform(hints);
        AffineTransform affineTransform = new AffineTransform();
        if (at != null) {
            affineTransform = GuestGraphicsConverters.updateAffineTransform(true, affineTransform, at);
        }
        Object aaHint = getAntiAliasingHint(hints);
        Object fmHint = getFractionalMetricsHint(hints);

        // The same transform and hint objects feed either path. Only the fallback reduces the
        // hints to booleans.
        if (FONTRENDERCONTEXT_CONSTRUCTOR.isSupported()) {
            return FONTRENDERCONTEXT_CONSTRUCTOR.newInstance(
                    new Object[]{affineTransform, aaHint, fmHint});
        } else {
            return newFontRenderContext(affineTransform, aaHint, fmHint);
    	}
    }

    /**
     * Only the exact ON and OFF constants, compared by reference, set the flags. Any other value,
     * including DEFAULT, GASP, the LCD values or null, logs a warning and becomes false. For
     * example, aaHint = VALUE_TEXT_ANTIALIAS_GASP gives isAntiAliased false.
     */
    private static FontRenderContext newFontRenderContext(AffineTransform affineTransform, final Object aaHint, final Object fmHint) {
        boolean isAntiAliased;
        if (aaHint == RenderingHints.VALUE_TEXT_ANTIALIAS_ON) {
            isAntiAliased = true;
        } else if (aaHint == RenderingHints.VALUE_TEXT_ANTIALIAS_OFF) {
            isAntiAliased = false;
        } else {
            VMLog.warn("Failed to recognise aaHint value=" + aaHint);
            isAntiAliased = false;
        }
        boolean usesFractionalMetrics;
        if (fmHint == RenderingHints.VALUE_FRACTIONALMETRICS_ON) {
            usesFractionalMetrics = true;
        } else if (fmHint == RenderingHints.VALUE_FRACTIONALMETRICS_OFF) {
            usesFractionalMetrics = false;
        } else {
            VMLog.warn("Failed to recognise fmHint value=" + fmHint);
            usesFractionalMetrics = false;
        }
        return new FontRenderContext(affineTransform, isAntiAliased, usesFractionalMetrics);
    }

    /**
     * Logs only in debug builds. The class names are included so that, for example, an unexpected
     * value type can be told apart from an unregistered name.
     */
    static void logUnknownHint(Object key, Object val) {
        if (debugBuild) {
            VMLog.debug(LogCategory.RENDERING_HINTS,
                        "unsupported key or value hint in guest"
                        + ", key=" + key
                        + ", key.class=" + (key != null ? key.getClass() : "null")
                        + ", value=" + val
                        + ", value.class=" + (val != null ? val.getClass() : "null"));
        }
    }

    /**
     * Casts to Key before the lookup, so a non-Key argument throws ClassCastException, while null
     * passes the cast.
     */
    static String getKeyForHost(Object key) {
    	return getKeyForHost((Key)key);
    }

    /**
     * Returns the constant name, or null for a key that was never registered, such as a custom key
     * or the LCD-contrast key when the runtime lacks it.
     */
    static String getKeyForHost(Key key) {
        return hintsKeyToString.get(key);
    }

    /**
     * Integers, meaning LCD contrast levels, pass through unchanged, and other objects are looked
     * up by name. Null or an unregistered value gives null, which isValidKeyAndValue treats as
     * invalid.
     */
    static Object getValueForHost(Object value) {
        if (value instanceof Integer) {
            return value;
        } else if (value != null) {
            return hintsValueToString.get(value);
        }
        return null;
    }

    /**
     * A null name gives null without touching the map. Unregistered names also give null.
     */
    static Key getKey(String val) {
        if (val != null) {
            return hintsStringToKey.get(val);
        }
        return null;
    }

    /**
     * Calls with a static type of Object, such as hint[0] in newRenderingHintsFromHost, bind here.
     * Non-String input, including null, gives null.
     */
    static Key getKey(Object val) {
        if (val instanceof String) {
            return getKey((String)val);
        }
        return null;
    }

    /**
     * The inverse of getValueForHost. Names map to guest constants, Integers pass through, and
     * every other type yields null.
     */
    static Object getValue(Object val) {
        if (val instanceof String) {
            return hintsStringToValue.get(val);
        } else if (val instanceof Integer) {
            return val;
        } else {
            return null;
        }
    }
}
