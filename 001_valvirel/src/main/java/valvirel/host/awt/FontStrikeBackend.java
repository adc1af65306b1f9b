/*
 * Wraps a single font strike from the platform's internal font package and exposes its glyph and
 * character measurements to callers that only see Object, float and array types. Most queries go
 * through the nested accessor, whose static methods make the actual call on the strike. Outline
 * bounds and glyph points are the exception: they cast the strike to FileFontStrike first. Font
 * metrics leave as an opaque Object and are read back through the static getters at the end, which
 * cast to StrikeMetrics, so only an object from getFontMetrics may be passed to them.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import valvirel.core.cache.Pair;

import sun.font.FileFontStrike;
import sun.font.FontStrike;
import sun.font.StrikeMetrics;

@Inaccessible
public class FontStrikeBackend {

    /**
     * The wrapped strike, set once by the constructor and read by every instance method; a null
     * strike makes each query fail with NullPointerException.
     */
    private FontStrike platf;

    public FontStrikeBackend(FontStrike fontStrike) {
        platf = fontStrike;
    }

    public float getGlyphAdvance(int indx) {
        return PrivilegedAccessor.getGlyphAdvance(platf, indx);
    }

    public Object getFontMetrics() {
        return PrivilegedAccessor.getFontMetrics(platf);
    }

    public Object getGlyphMetrics(int indx) {
        return PrivilegedAccessor.getGlyphMetrics(platf, indx);
    }

    public Object getGlyphOutlineBounds(int indx) {
        return PrivilegedAccessor.getGlyphOutlineBounds(platf, indx);
    }

    /**
     * The pair's valueRef must hold a Point2D.Float or the cast throws ClassCastException; a fresh
     * Rectangle is filled in by the strike and returned.
     */
    public Object getGlyphImageBounds(int indx, Pair par) {
        Rectangle r = new Rectangle();
        PrivilegedAccessor.getGlyphImageBounds(platf, indx, (Point2D.Float) par.valueRef, r);
        return r;
    }

    public float getCodePointAdvance(int arg) {

        return PrivilegedAccessor.getCodePointAdvance(platf, arg);
    }

    public Object getCharMetrics(char arg) {
        return PrivilegedAccessor.getCharMetrics(platf, arg);
    }

    public long getGlyphImagePtr(int indx) {
        return PrivilegedAccessor.getGlyphImagePtr(platf, indx);
    }

    public void getGlyphImagePtrs(int[] indx, long[] images, int len) {
        PrivilegedAccessor.getGlyphImagePtrs(platf, indx, images, len);
    }

    /**
     * Needs the strike to be a FileFontStrike and its outline bounds to be a Rectangle2D.Float,
     * otherwise a cast throws ClassCastException; the result is packed as {x, y, width, height},
     * so bounds at (1, -9) sized 6 by 10 come back as [1, -9, 6, 10].
     */
    public float[] getOutlineBounds(int indx) {
        Rectangle2D.Float r = (Rectangle2D.Float) ((FileFontStrike) (Object) platf).getOutlineBounds(indx);
        float[] bounds = new float[4];
        bounds[0] = r.x;
        bounds[1] = r.y;
        bounds[2] = r.width;
        bounds[3] = r.height;
        return bounds;
    }

    /**
     * Same FileFontStrike precondition as getOutlineBounds; point ptNo of glyph indx is returned
     * as a two-element array {x, y}.
     */
    public float[] getGlyphPoint(int indx, int ptNo) {
        Point2D.Float p = PrivilegedAccessor.getGlyphPoint((FileFontStrike) (Object) platf, indx, ptNo);
        float[] points = new float[2];
        points[0] = p.x;
        points[1] = p.y;
        return points;
    }

    /**
     * Holds the direct calls into the strike, one static method per query, each returning the
     * strike's result unchanged.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        private static float getGlyphAdvance(FontStrike fontStrike, int idx) {
            return fontStrike.getGlyphAdvance(idx);
        }

        private static StrikeMetrics getFontMetrics(FontStrike fontStrike) {
            return fontStrike.getFontMetrics();
        }

        private static Point2D.Float getGlyphMetrics(FontStrike fontStrike, int idx) {
            return fontStrike.getGlyphMetrics(idx);
        }

        private static Rectangle2D.Float getGlyphOutlineBounds(FontStrike fontStrike, int idx) {
            return fontStrike.getGlyphOutlineBounds(idx);
        }

        private static void getGlyphImageBounds(FontStrike fontStrike, int idx, Point2D.Float pt, Rectangle r) {
            fontStrike.getGlyphImageBounds(idx, pt, r);
        }

        private static float getCodePointAdvance(FontStrike fontStrike, int idx) {
            return fontStrike.getCodePointAdvance(idx);
        }

        private static Point2D.Float getCharMetrics(FontStrike fontStrike, char idx) {
            return fontStrike.getCharMetrics(idx);
        }

        private static long getGlyphImagePtr(FontStrike fontStrike, int idx) {
            return fontStrike.getGlyphImagePtr(idx);
        }

        private static void getGlyphImagePtrs(FontStrike fontStrike, int[] idx, long[] images, int len) {
            fontStrike.getGlyphImagePtrs(idx, images, len);
        }

        private static Point2D.Float getGlyphPoint(FileFontStrike fontStrike, int idx, int ptNo) {
            return fontStrike.getGlyphPoint(idx, ptNo);
        }
    }

    /**
     * These getters accept only the Object returned by getFontMetrics, casting it back to
     * StrikeMetrics and reading one field; X and Y are the two components of each metric.
     */
    public static float getAscentX(Object metrics) {
        return ((StrikeMetrics) metrics).ascentX;
    }

    public static float getAscentY(Object metrics) {
        return ((StrikeMetrics) metrics).ascentY;
    }

    public static float getDescentX(Object metrics) {
        return ((StrikeMetrics) metrics).descentX;
    }

    public static float getDescentY(Object metrics) {
        return ((StrikeMetrics) metrics).descentY;
    }

    public static float getBaselineX(Object metrics) {
        return ((StrikeMetrics) metrics).baselineX;
    }

    public static float getBaselineY(Object metrics) {
        return ((StrikeMetrics) metrics).baselineY;
    }

    public static float getLeadingX(Object metrics) {
        return ((StrikeMetrics) metrics).leadingX;
    }

    public static float getLeadingY(Object metrics) {
        return ((StrikeMetrics) metrics).leadingY;
    }

    public static float getMaxAdvanceX(Object metrics) {
        return ((StrikeMetrics) metrics).maxAdvanceX;
    }

    public static float getMaxAdvanceY(Object metrics) {
        return ((StrikeMetrics) metrics).maxAdvanceY;
    }
}
