/*
 * Builds glyph vectors from a font face, style and size, and exposes GlyphVector operations plus
 * static readers for GlyphJustificationInfo and GlyphMetrics to callers that hold host objects
 * only as Object. Each factory constructs a fresh java.awt.Font, asks it for a vector and wraps
 * the result through make. Instance methods forward to the wrapped vector, casting
 * FontRenderContext arguments and unpacking Point2D and AffineTransform values from Pair.
 */
package valvirel.host.awt.font;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphJustificationInfo;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.text.CharacterIterator;

import valvirel.core.cache.Pair;
import valvirel.core.utils.FieldAccess;

/**
 * GlyphVector, GlyphMetrics, GlyphJustificationInfo backend
 *
 */
@SuppressWarnings({"JavadocReference"})
public final class GlyphVectorBackend {

    // Static factories ==============================

    public static GlyphVectorBackend createGlyphVector(String fontFace, int style, int fontSize, Object frc, String str) {
        // A new Font is built on every call; any non-null frc must be a FontRenderContext, or the
        // cast throws.
        return make(new Font(fontFace, style, fontSize).createGlyphVector(
                (FontRenderContext) frc, str));
    }

    public static GlyphVectorBackend createGlyphVector(String fontFace, int style, int fontSize, Object frc, char[] chars) {

        return make(new Font(fontFace, style, fontSize).createGlyphVector(
                (FontRenderContext) frc, chars));
    }

    // Package-private, so only this package can build a vector from a CharacterIterator.
    static GlyphVectorBackend createGlyphVector(String fontFace, int style, int fontSize, Object frc, CharacterIterator ci) {
        return make(new Font(fontFace, style, fontSize).createGlyphVector(
                (FontRenderContext) frc, ci));
    }

    public static GlyphVectorBackend createGlyphVector(String fontFace, int style, int fontSize, Object frc, int[] glyphCodes) {
        return make(new Font(fontFace, style, fontSize).createGlyphVector(
                (FontRenderContext) frc, glyphCodes));
    }

    // Shapes only the chars from start up to limit with the given flags; for example, start 2 and
    // limit 5 lay out three characters.
    public static GlyphVectorBackend layoutGlyphVector(String fontFace, int style, int fontSize,
                                                 Object frc, char[] chars, int start, int limit, int flags) {
        return make(new Font(fontFace, style, fontSize).layoutGlyphVector((FontRenderContext) frc,
                chars, start, limit, flags));
    }

    // Turns a null host vector into a null backend.
    private static GlyphVectorBackend make(GlyphVector hostVector) {
        return hostVector == null ? null : new GlyphVectorBackend(hostVector);
    }

    // Static backend methods ======================
    // GlyphJustificationInfo



    public static float GlyphJustificationInfo_weight(Object that) {
        // The GlyphJustificationInfo helpers read its public final fields directly. Each one casts
        // its argument, so a wrong argument type throws ClassCastException.
        return ((GlyphJustificationInfo) that).weight;
    }

    public static boolean GlyphJustificationInfo_growAbsorb(Object that) {
        return ((GlyphJustificationInfo) that).growAbsorb;
    }

    public static int GlyphJustificationInfo_growPriority(Object that) {
        return ((GlyphJustificationInfo) that).growPriority;
    }

    public static float GlyphJustificationInfo_growLeftLimit(Object that) {
        return ((GlyphJustificationInfo) that).growLeftLimit;
    }

    public static float GlyphJustificationInfo_growRightLimit(Object that) {
        return ((GlyphJustificationInfo) that).growRightLimit;
    }

    public static boolean GlyphJustificationInfo_shrinkAbsorb(Object that) {
        return ((GlyphJustificationInfo) that).shrinkAbsorb;

    }

    public static int GlyphJustificationInfo_shrinkPriority(Object that) {
        return ((GlyphJustificationInfo) that).shrinkPriority;
    }

    public static float GlyphJustificationInfo_shrinkLeftLimit(Object that) {
        return ((GlyphJustificationInfo) that).shrinkLeftLimit;
    }

    public static float GlyphJustificationInfo_shrinkRightLimit(Object that) {
        return ((GlyphJustificationInfo) that).shrinkRightLimit;
    }


    // GlyphMetrics

    private static FieldAccess horizontalAccess = new FieldAccess<>("java/awt/font/GlyphMetrics.horizontal");

    public static boolean GlyphMetrics_getHorizontal(Object that) {
        // GlyphMetrics offers no public getter for its horizontal flag, so the private field is
        // read through a FieldAccess created once for the class.
        return horizontalAccess.getBoolean(that);
    }

    public static float GlyphMetrics_getAdvanceX(Object that) {
        return ((GlyphMetrics) that).getAdvanceX();
    }

    public static float GlyphMetrics_getAdvanceY(Object that) {
        return ((GlyphMetrics)that).getAdvanceY();
    }

    public static Object GlyphMetrics_getBounds(Object that) {
        return ((GlyphMetrics)that).getBounds2D();
    }

    // getType returns one of GlyphMetrics' small type constants, so narrowing to byte keeps the
    // value.
    public static byte GlyphMetrics_getType(Object that) {
        return (byte)((GlyphMetrics)that).getType();
    }

    // Fields & methods ============================

    private GlyphVector vector;

    // Returned as Object so callers need no AWT type.
    public Object getHostVector() {
        return vector;
    }

    // Package-private; outside code gets instances from the static factories, which turn a null
    // host vector into a null backend.
    GlyphVectorBackend(GlyphVector vector) {
        this.vector = vector;
    }

    public void performDefaultLayout() {
        vector.performDefaultLayout();
    }

    public int getNumGlyphs() {
        return vector.getNumGlyphs();
    }

    public int getGlyphCode(int index) {
        return vector.getGlyphCode(index);
    }

    // When codeReturn is null the host allocates a new array; otherwise it fills and returns the
    // given one.
    public int[] getGlyphCodes(int beginGlyphIndex, int numEntries, int[] codeReturn) {
        return vector.getGlyphCodes(beginGlyphIndex, numEntries, codeReturn);
    }

    public int getGlyphCharIndex(int glyphIndex) {
        return vector.getGlyphCharIndex(glyphIndex);
    }

    // Same return-array rule as getGlyphCodes: a null codeReturn gets a newly allocated array.
    public int[] getGlyphCharIndices(int beginGlyphIndex, int numEntries, int[] codeReturn) {
        return vector.getGlyphCharIndices(beginGlyphIndex, numEntries, codeReturn);
    }

    public Object getLogicalBounds() {
        return vector.getLogicalBounds();
    }

    public Object getVisualBounds() {
        return vector.getVisualBounds();
    }

    // Bounds are measured with the glyphs placed at (x, y); a null frc makes the vector use its
    // own render context.
    public Object getPixelBounds(Object frc, float x, float y) {
        return vector.getPixelBounds((FontRenderContext) frc, x, y);
    }

    public Object getOutline() {
        return vector.getOutline();
    }

    public Object getOutline(float x, float y) {
        return vector.getOutline(x, y);
    }

    public Object getGlyphOutline(int glyphIndex) {
        return vector.getGlyphOutline(glyphIndex);
    }

    public Object getGlyphOutline(int glyphIndex, float x, float y) {
        return vector.getGlyphOutline(glyphIndex, x, y);
    }

    public Object getGlyphPosition(int glyphIndex) {
        return vector.getGlyphPosition(glyphIndex);
    }

    // The Pair's valueRef must hold a Point2D.
    public void setGlyphPosition(int glyphIndex, Pair position) {
        vector.setGlyphPosition(glyphIndex, (Point2D) position.valueRef);
    }

    public Object getGlyphTransform(int glyphIndex) {
        return vector.getGlyphTransform(glyphIndex);
    }

    // The Pair's valueRef must hold an AffineTransform.
    public void setGlyphTransform(int glyphIndex, Pair newTX) {
        vector.setGlyphTransform(glyphIndex, (AffineTransform) newTX.valueRef);
    }

    public int getLayoutFlags() {
        return vector.getLayoutFlags();
    }

    // Positions come back as x, y pairs, so numEntries 3 from index 0 yields six floats: x0, y0,
    // x1, y1, x2, y2.
    public float[] getGlyphPositions(int beginGlyphIndex, int numEntries, float[] positionReturn) {
        return vector.getGlyphPositions(beginGlyphIndex, numEntries, positionReturn);
    }

    public Object getGlyphLogicalBounds(int glyphIndex) {
        return vector.getGlyphLogicalBounds(glyphIndex);
    }

    public Object getGlyphVisualBounds(int glyphIndex) {
        return vector.getGlyphVisualBounds(glyphIndex);
    }

    public Object getGlyphPixelBounds(int glyphIndex, Object frc, float x, float y) {
        return vector.getGlyphPixelBounds(glyphIndex, (FontRenderContext) frc, x, y);
    }

    public Object getGlyphMetrics(int glyphIndex) {
        return vector.getGlyphMetrics(glyphIndex);
    }

    public Object getGlyphJustificationInfo(int glyphIndex) {
        return vector.getGlyphJustificationInfo(glyphIndex);
    }

    // Compares the wrapped host vectors, so separate backends over equal vectors match.
    public boolean equals(GlyphVectorBackend gv) {
        return vector.equals(gv.vector);
    }
}
