/*
 * Exposes the name, style and rank of a sun.font.PhysicalFont, along with its per-glyph advance,
 * metrics, image and outline queries. Each public method forwards to the nested
 * PrivilegedAccessor, whose static methods read the font's fields or call its glyph methods
 * directly, so every direct use of the internal font class sits in one place. The ptr argument is
 * handed through unchanged on each glyph call.
 */
package valvirel.host.awt.font;

import sylara.unsafe.Inaccessible;

import java.awt.Font;
import java.awt.geom.Point2D;

import sun.font.PhysicalFont;

@Inaccessible
@SuppressWarnings("unchecked")
public final class PhysicalFontBackend extends Font2DBackend {

    /**
     * This is the same object the superclass receives, kept here with its PhysicalFont type so the
     * accessor calls need no cast.
     */
    PhysicalFont f;

    PhysicalFontBackend(PhysicalFont f, Font to) {
        super(f, to);
        this.f = f;
    }

    public String getFamilyName() {
        return PrivilegedAccessor.getFamilyName(f);
    }

    public String getFullName() {
        return PrivilegedAccessor.getFullName(f);
    }

    public int getStyle() {
        return PrivilegedAccessor.getStyle(f);
    }

    public int getFontRank() {
        return PrivilegedAccessor.getFontRank(f);
    }

    public float getGlyphAdvance(long ptr, int glyphCode) {
        return PrivilegedAccessor.getGlyphAdvance(f, ptr, glyphCode);
    }

    /**
     * The untyped output argument must be a Point2D.Float, or the cast throws ClassCastException
     * before the font is called. The font fills it in instead of returning a value.
     */
    public void getGlyphMetrics(long ptr, int glyphCode, Object object) {
        PrivilegedAccessor.getGlyphMetrics(f, ptr, glyphCode, (Point2D.Float) object);
    }

    public long getGlyphImage(long ptr, int glyphCode) {
        return PrivilegedAccessor.getGlyphImage(f, ptr, glyphCode);
    }

    public Object getGlyphOutlineBounds(long ptr, int glyphCode) {
        return PrivilegedAccessor.getGlyphOutlineBounds(f, ptr, glyphCode);
    }

    public Object getGlyphOutline(long ptr, int glyphCode, float x, float y) {
        return PrivilegedAccessor.getGlyphOutline(f, ptr, glyphCode, x, y);
    }

    public Object getGlyphVectorOutline(long ptr, int[] glyphs, int numGlyphs, float x, float y) {
        return PrivilegedAccessor.getGlyphVectorOutline(f, ptr, glyphs, numGlyphs, x, y);
    }

    /**
     * The four getters read fields of the font object directly and return whatever values it holds
     * at call time. The glyph methods only pass their arguments on.
     */
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        static int getFontRank(PhysicalFont f) {
            return f.fontRank;
        }

        static int getStyle(PhysicalFont f) {
            return f.style;
        }

        static String getFullName(PhysicalFont f) {
            return f.fullName;
        }

        static String getFamilyName(PhysicalFont f) {
            return f.familyName;
        }

        static void getGlyphMetrics(PhysicalFont f, long ptr, int glyphCode, Point2D.Float object) {
            f.getGlyphMetrics(ptr, glyphCode, object);
        }

        static Object getGlyphVectorOutline(PhysicalFont f, long ptr, int[] glyphs, int numGlyphs, float x, float y) {
            return f.getGlyphVectorOutline(ptr, glyphs, numGlyphs, x, y);
        }

        static Object getGlyphOutlineBounds(PhysicalFont f, long ptr, int glyphCode) {
            return f.getGlyphOutlineBounds(ptr, glyphCode);
        }

        static Object getGlyphOutline(PhysicalFont f, long ptr, int glyphCode, float x, float y) {
            return f.getGlyphOutline(ptr, glyphCode, x, y);
        }

        static long getGlyphImage(PhysicalFont f, long ptr, int glyphCode) {
            return f.getGlyphImage(ptr, glyphCode);
        }

        static float getGlyphAdvance(PhysicalFont f, long ptr, int glyphCode) {
            return f.getGlyphAdvance(ptr, glyphCode);
        }
    }
}
