/*
 * Adapts a FontStrikeBackend to the PhysicalStrike API by forwarding each metric or bounds query
 * to the backend held in attachedBackend. The backend returns opaque objects, and this code copies
 * them field by field, through static accessors on FontStrikeBackend or HostGraphicsConverters,
 * into new AWT geometry objects or a StrikeMetrics. The constructor sets the backend once, and
 * every forwarding method shares it. Advances are returned as plain floats with no conversion.
 */
package sun.font;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import valvirel.handle.awt.GuestGraphicsConverters;
import valvirel.host.awt.FontStrikeBackend;
import valvirel.host.awt.HostGraphicsConverters;

/**
 * This class provides access to {@link FontStrikeBackend} handles.
 * <p/>
 * See implementation of {@link valvirel.host.awt.FontStrikeBackend} class for details.
 */
@Inaccessible
public final class GuestFontStrike extends PhysicalStrike {
    /**
     * Backend that receives every forwarded query; it is set only by the constructor and is never
     * checked for null, so a null strike fails with a NullPointerException in the first method
     * that uses it.
     */
    FontStrikeBackend attachedBackend;

    public GuestFontStrike(FontStrikeBackend strike) {
        attachedBackend = strike;
    }

    public int getNumGlyphs() {
        VMLog.__assert(false, "we can do this one");
        return -1;
    }

    StrikeMetrics getFontMetrics() {
        // The backend returns one opaque metrics object, and each of the ten StrikeMetrics
        // arguments is read from it by its own static accessor: ascent, descent, baseline, leading
        // and max advance, each as an x then y pair.
        Object fontMetrics_hb = attachedBackend.getFontMetrics();
        return new StrikeMetrics(FontStrikeBackend.getAscentX(fontMetrics_hb),
                FontStrikeBackend.getAscentY(fontMetrics_hb),
                FontStrikeBackend.getDescentX(fontMetrics_hb),
                FontStrikeBackend.getDescentY(fontMetrics_hb),
                FontStrikeBackend.getBaselineX(fontMetrics_hb),
                FontStrikeBackend.getBaselineY(fontMetrics_hb),
                FontStrikeBackend.getLeadingX(fontMetrics_hb),
                FontStrikeBackend.getLeadingY(fontMetrics_hb),
                FontStrikeBackend.getMaxAdvanceX(fontMetrics_hb),
                FontStrikeBackend.getMaxAdvanceY(fontMetrics_hb)
                );
    }

    void getGlyphImagePtrs(int[] glyphCodes, long[] images, int len) {
        VMLog.__assert(false, "would prefer not to implement this");
    }

    long getGlyphImagePtr(int glyphCode) {
        VMLog.__assert(false, "would prefer not to implement this");
        return -1;
    }

    void getGlyphImageBounds(int glyphcode, Point2D.Float pt, Rectangle result) {
        // The point is converted through lookupPoint2D_Float before it crosses to the backend, and
        // the returned rectangle is copied into the caller's result in place instead of being
        // returned, so the caller must pass a Rectangle it owns.
        Object result_hb = attachedBackend.getGlyphImageBounds(glyphcode, GuestGraphicsConverters.lookupPoint2D_Float(true, pt, true));
        result.x = HostGraphicsConverters.Rectangle_x(result_hb);
        result.y = HostGraphicsConverters.Rectangle_y(result_hb);
        result.width  = HostGraphicsConverters.Rectangle_width(result_hb);
        result.height = HostGraphicsConverters.Rectangle_height(result_hb);
    }

    Point2D.Float getGlyphMetrics(int glyphCode) {
        // The x and y of the opaque point returned by the backend are copied into a fresh
        // Point2D.Float, so the caller never holds the backend's own object.
        Object ret_hb = attachedBackend.getGlyphMetrics(glyphCode);
        return new Point2D.Float(HostGraphicsConverters.Point2D_Float_x(ret_hb),
                                 HostGraphicsConverters.Point2D_Float_y(ret_hb));
    }

    Point2D.Float getCharMetrics(char ch) {
        // Unpacks the result the same way as getGlyphMetrics, but the backend is keyed by a char
        // instead of a glyph code.
        Object ret_hb = attachedBackend.getCharMetrics(ch);
        return new Point2D.Float(HostGraphicsConverters.Point2D_Float_x(ret_hb),
                                 HostGraphicsConverters.Point2D_Float_y(ret_hb));
    }


    float getGlyphAdvance(int glyphCode) {
        // The backend's float is returned unchanged, with no conversion.
        return attachedBackend.getGlyphAdvance(glyphCode);
    }

    float getCodePointAdvance(int cp) {
        return attachedBackend.getCodePointAdvance(cp);
    }

    Rectangle2D.Float getGlyphOutlineBounds(int glyphCode) {
        // The opaque bounds are copied component by component into a new Rectangle2D.Float.
        Object ret_hb = attachedBackend.getGlyphOutlineBounds(glyphCode);
        return new Rectangle2D.Float(
               HostGraphicsConverters.Rectangle2D_Float_x(ret_hb),
               HostGraphicsConverters.Rectangle2D_Float_y(ret_hb),
               HostGraphicsConverters.Rectangle2D_Float_width(ret_hb),
               HostGraphicsConverters.Rectangle2D_Float_height(ret_hb));
    }

    GeneralPath getGlyphOutline(int glyphCode, float x, float y) {
        VMLog.__assert(false, "we can do this one");
        return null;
    }

    GeneralPath getGlyphVectorOutline(int[] glyphs, float x, float y) {
        VMLog.__assert(false, "we can do this one");
        return null;
    }
}
