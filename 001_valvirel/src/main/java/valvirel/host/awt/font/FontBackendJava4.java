/*
 * Wraps a java.awt.Font and exposes its queries, derivation and metrics to callers that receive
 * host objects as Object. Attribute maps travel as two-column Object arrays and transforms travel
 * inside Pair values. Factories and deriveFont variants route through newBackend, so a null host
 * font yields a null backend rather than a wrapper around null. Attribute keys go out as
 * TextAttribute strings and come back in through TextLayoutBackend.toTextAttribute. Static helpers
 * read LineMetrics values from an Object the caller obtained from getLineMetrics.
 */
package valvirel.host.awt.font;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.InputStream;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import valvirel.core.cache.Pair;
import valvirel.host.awt.TextLayoutBackend;

/**
 * Implementation of java.awt.Font backend.
 *
 * @see java.awt.Font
 */
@SuppressWarnings({"JavadocReference"})
public final class FontBackendJava4 {
    // Final; every instance method reads from this host font.
    private final Font font;

    // Null-tolerant factory used by the derive, decode, lookup and created-font paths.
    private static FontBackendJava4 newBackend(Font font) {
        return font != null ? new FontBackendJava4(font) : null;
    }

    private FontBackendJava4(Font hostFont) {
        this.font = hostFont;
    }

    // Returned as Object so callers need no AWT type.
    public Object getHostFont() {
        return font;
    }

    // Always wraps a newly constructed Font, so the result is never null.
    public static FontBackendJava4 newFont(final String name, final int style, final int size) {
        return new FontBackendJava4(new Font(name, style, size));
    }

    // Each row is {key, value}. A key whose string form TextLayoutBackend.toTextAttribute
    // recognizes is replaced by that TextAttribute; any other key is stored unchanged. Rows with
    // the same resulting key overwrite each other and the last one wins: rows {k, 1} then {k, 2}
    // leave k mapped to 2. A null array yields a null map.
    private static Map toMap(final Object[][] attributes) {
        Map attributesMap = null;
        if (attributes != null) {
            attributesMap = new HashMap();
            for (int i = 0; i < attributes.length; i++) {
                Object key = attributes[i][0];
                final Object value = attributes[i][1];

                final TextAttribute textAttribute = TextLayoutBackend.toTextAttribute(key.toString());
                if (textAttribute != null) {
                    key = textAttribute;
                }
                attributesMap.put(key, value);
            }
        }
        return attributesMap;
    }

    // The map built by toMap is handed to the Font(Map) constructor.
    public static FontBackendJava4 newFont(final Object[][] attributes) {
        return new FontBackendJava4(new Font(toMap(attributes)));
    }

    public float getItalicAngle() {
        return font.getItalicAngle();
    }

    public float getSize2D() {
        return font.getSize2D();
    }

    public int getMissingGlyphCode() {
        return font.getMissingGlyphCode();
    }

    public int getNumGlyphs() {
        return font.getNumGlyphs();
    }

    public int getSize() {
        return font.getSize();
    }

    public int getStyle() {
        return font.getStyle();
    }

    // Delegates to the host Font, so two backends around equal fonts hash alike, consistent with
    // equalsImpl.
    public int hashCodeImpl() {
        return font.hashCode();
    }

    public boolean hasUniformLineMetrics() {
        return font.hasUniformLineMetrics();
    }

    public boolean isBold() {
        return font.isBold();
    }

    public boolean isItalic() {
        return font.isItalic();
    }

    public boolean isPlain() {
        return font.isPlain();
    }

    public boolean isTransformed() {
        return font.isTransformed();
    }

    public byte getBaselineFor(char c) {
        return font.getBaselineFor(c);
    }

    public boolean canDisplay(char c) {
        return font.canDisplay(c);
    }

    public int canDisplayUpTo(char[] text, int start, int limit) {
        return font.canDisplayUpTo(text, start, limit);
    }

    // Font.deriveFont returns a new Font, which newBackend wraps.
    public FontBackendJava4 deriveFont(float size) {
        return newBackend(font.deriveFont(size));
    }

    public FontBackendJava4 deriveFont(int style) {
        return newBackend(font.deriveFont(style));
    }

    public FontBackendJava4 deriveFont(int style, float size) {
        return newBackend(font.deriveFont(style, size));
    }

    public Object getTransform() {
        return font.getTransform();
    }

    // Compares the wrapped fonts, so two distinct backends over equal fonts count as equal.
    public boolean equalsImpl(FontBackendJava4 that) {
        return font.equals(that.font);
    }

    public String getFamily() {
        return font.getFamily();
    }

    public String getFontName() {
        return font.getFontName();
    }

    public String getName() {
        return font.getName();
    }

    public String getPSName() {
        return font.getPSName();
    }

    public String toStringImpl() {
        return font.toString();
    }

    public int canDisplayUpTo(String str) {
        return font.canDisplayUpTo(str);
    }

    // Converts each attribute to its toString form, keeping array order and length.
    public String[] getAvailableAttributes() {
        final AttributedCharacterIterator.Attribute[] attrs = font.getAvailableAttributes();
        if (attrs == null) return null;

        String[] ans = new String[attrs.length];
        for (int i = 0; i < attrs.length; i++) {
            ans[i] = attrs[i].toString();
        }
        return ans;
    }

    // Rows follow the map's key iteration order, and i advances for every key, so a key that is
    // not a TextAttribute leaves its row as {null, null}. Example: with three keys where the
    // second is not a TextAttribute, rows 0 and 2 are filled and row 1 stays empty. Font values
    // are wrapped through newBackend, so the caller never receives a raw Font.
    public Object[][] getAttributes() {
        final Map hostMap = font.getAttributes();
        if (hostMap == null) return null;

        final Object[][] attributes = new Object[hostMap.size()][2];
        int i = 0;
        for (Object key : hostMap.keySet()) {
            if (key instanceof TextAttribute) {
                attributes[i][0] = key.toString();

                final Object val = hostMap.get(key);
                attributes[i][1] = val instanceof Font ? newBackend((Font)val) : val;
            }
            i++;
        }
        return attributes;
    }


    // The Pair's valueRef must hold an AffineTransform.
    public FontBackendJava4 deriveFont(int style, Pair m) { 
        return newBackend(font.deriveFont(style, (AffineTransform)m.valueRef));
    }

    public FontBackendJava4 deriveFont(Pair m) {
        return newBackend(font.deriveFont((AffineTransform)m.valueRef));
    }


    // Registering with the local GraphicsEnvironment lets later lookups by name, such as new
    // Font(name, style, size), find the created font.
    public static FontBackendJava4 createFont(int fontFormat, InputStream fontStream) throws IOException, FontFormatException {
        final Font hostFont = Font.createFont(fontFormat, fontStream);
        GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(hostFont);
        return newBackend(hostFont);
    }


    public static FontBackendJava4 decode(String str) { 
        return newBackend(Font.decode(str));
    }

    public static FontBackendJava4 getFont(String str) {
        return newBackend(Font.getFont(str));
    }

    public FontBackendJava4 deriveFont(Object[][] attributes) {
        return newBackend(font.deriveFont(toMap(attributes)));
    }

    public Object getMaxCharBounds(Object frc) {
        return font.getMaxCharBounds((FontRenderContext)frc);
    }

    public Object getStringBounds(char[] chars, int beginIndex, int limit, Object frc) {
        return font.getStringBounds(chars, beginIndex, limit, (FontRenderContext)frc);
    }

    // The three parts build a Locale that selects the localized family name.
    public String getFamily(String language, String country, String variant) {
        return font.getFamily(new Locale(language, country, variant));
    }

    public String getFontName(String language, String country, String variant) {
        return font.getFontName(new Locale(language, country, variant));
    }

    // frc must be a FontRenderContext; the returned object is a LineMetrics that the static
    // helpers below accept.
    public Object getLineMetrics(String string, int begin, int limit, Object frc) {
        return font.getLineMetrics(string, begin, limit, (FontRenderContext)frc);
    }

    public Object getLineMetrics(String string, Object frc) {
        return font.getLineMetrics(string, (FontRenderContext)frc);
    }

    public Object getLineMetrics(char[] chars, int begin, int limit, Object frc) {
        return font.getLineMetrics(chars, begin, limit, (FontRenderContext)frc);
    }

    public Object getStringBounds(String string, int begin, int limit, Object frc) {
        return font.getStringBounds(string, begin, limit, (FontRenderContext)frc);
    }

    public Object getStringBounds(String string, Object frc) {
        return font.getStringBounds(string, (FontRenderContext)frc);
    }


    // LineMetrics

    public static float getAscent(Object thisLineMetrics) {
        // Each LineMetrics helper casts its argument, so anything other than an object from
        // getLineMetrics throws ClassCastException.
        return ((LineMetrics)thisLineMetrics).getAscent();
    }

    public static float getDescent(Object thisLineMetrics) {
        return ((LineMetrics)thisLineMetrics).getDescent();
    }

    public static float getHeight(Object thisLineMetrics) {
        return ((LineMetrics)thisLineMetrics).getHeight();
    }

    public static float getLeading(Object thisLineMetrics) {
        return ((LineMetrics)thisLineMetrics).getLeading();
    }

    public static float getStrikethroughOffset(Object thisLineMetrics) {
        return ((LineMetrics)thisLineMetrics).getStrikethroughOffset();
    }

    public static float getStrikethroughThickness(Object thisLineMetrics) {
        return ((LineMetrics)thisLineMetrics).getStrikethroughThickness();
    }

    public static float getUnderlineOffset(Object thisLineMetrics) {
        return ((LineMetrics)thisLineMetrics).getUnderlineOffset();
    }

    public static float getUnderlineThickness(Object thisLineMetrics) {
        return ((LineMetrics)thisLineMetrics).getUnderlineThickness();
    }

    public static int getBaselineIndex(Object thisLineMetrics) {
        return ((LineMetrics)thisLineMetrics).getBaselineIndex();
    }

    public static int getNumChars(Object thisLineMetrics) {
        return ((LineMetrics)thisLineMetrics).getNumChars();
    }

    // The offsets are indexed by baseline constant and are relative to the baseline reported by
    // getBaselineIndex.
    public static float[] getBaselineOffsets(Object thisLineMetrics) {
        return ((LineMetrics)thisLineMetrics).getBaselineOffsets();
    }

}
