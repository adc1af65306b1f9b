/*
 * Wraps a PhysicalFontBackend as a PhysicalFont; the constructor copies the family name, full
 * name, style and rank into inherited fields, and glyph queries are forwarded with the scaler
 * context passed straight through. The three outline methods return guest shape objects filled
 * from the backend's result, and each tries to reuse a shape through the shared shape cache. For
 * reuse, each method keeps a per-font cache index and a static consecutive-miss counter that all
 * instances share. A hit resets the counter to zero, but once the counter reaches
 * CACHE_MISS_THRESHOLD the lookup is no longer made, so that kind of outline stays uncached from
 * then on.
 */
package sun.font;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import valvirel.core.cache.Pair;
import valvirel.core.cache.PairCache;
import valvirel.core.recompiler.TagAccessor;
import valvirel.handle.awt.CharToGlyphMapperHooks;
import valvirel.handle.awt.GuestGraphicsConverters;
import valvirel.host.awt.font.PhysicalFontBackend;

/**
 * This class provides access to {@link PhysicalFontBackend} handles.
 * <p/>
 * See implementation of {@link valvirel.host.awt.font.PhysicalFontBackend} class for details.
 */
public final class GuestPhysicalFont extends PhysicalFont {
    /**
     * Consecutive shape-cache misses for getGlyphOutlineBounds, shared by every font; it is
     * cleared on a hit and only grows while it is below CACHE_MISS_THRESHOLD.
     */
    @Inaccessible
    private static int missedCachedOutlineBounds = 0;
    /**
     * Consecutive miss counter for getGlyphOutline, kept separate from the other two.
     */
    @Inaccessible
    private static int missedCachedOutline = 0;
    /**
     * Consecutive miss counter for getGlyphVectorOutline, kept separate from the other two.
     */
    @Inaccessible
    private static int missedCachedVectorOutline = 0;
    // after this many consecutive cache misses the shape cache is bypassed
    @Inaccessible
    private static final int CACHE_MISS_THRESHOLD = 4;

    /**
     * Index of this font's latest outline-bounds entry in the shape cache, passed to lookupPair
     * with the backend object; it stays 0 until the first miss stores an index.
     */
    @Inaccessible
    private int cachedOutlineBounds;
    @Inaccessible
    private int cachedOutline;
    @Inaccessible
    private int cachedVectorOutline;

    @Inaccessible
    PhysicalFontBackend __attached_backend;

    @Inaccessible
    public GuestPhysicalFont(PhysicalFontBackend __pfd_hb) {
        __attached_backend = __pfd_hb;
        // These values are read from the backend only once, at construction.
        super.familyName = __attached_backend.getFamilyName();
        super.fullName = __attached_backend.getFullName();
        super.style = __attached_backend.getStyle();
        super.fontRank = __attached_backend.getFontRank();
    }

    CharToGlyphMapper getMapper() { 
        // The backend's mapper is wrapped through CharToGlyphMapperHooks on every call, and this
        // object keeps no mapper of its own.
        return CharToGlyphMapperHooks.makeHandle(__attached_backend.getMapper());
    }

    FontStrike createStrike(FontStrikeDesc strikeDescriptor) {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    StrikeMetrics getFontMetrics(long strikePtr) {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    float getGlyphAdvance(long pScalerContext, int glyphCode) {
        return __attached_backend.getGlyphAdvance(pScalerContext, glyphCode);
    }

    void getGlyphMetrics(long pScalerContext, int glyphCode, Point2D.Float metrics) {
        // The backend counterpart (valueRef) of the caller's point is looked up, handed to the
        // backend, and then copied back into metrics by updatePoint2D_Float, so the result is
        // delivered by changing the argument.
        Object metrics_hb = GuestGraphicsConverters.lookupPoint2D_Float(true, metrics, false).valueRef;
        __attached_backend.getGlyphMetrics(pScalerContext, glyphCode, metrics_hb);
        GuestGraphicsConverters.updatePoint2D_Float(true, metrics, metrics_hb);
    }

    long getGlyphImage(long pScalerContext, int glyphCode) {
        // The returned long is passed through unchanged.
        return __attached_backend.getGlyphImage(pScalerContext, glyphCode); 
    }

    Rectangle2D.Float getGlyphOutlineBounds(long pScalerContext, int glyph) {
        Object bounds_hb = __attached_backend.getGlyphOutlineBounds(pScalerContext, glyph);
        Rectangle2D.Float result;
        // On a hit, the guest rectangle paired with bounds_hb is reused and the miss counter is
        // cleared. On a miss, a new rectangle is registered in both directions, backend to guest
        // and guest to backend. For example, with the threshold at 4, four misses with no hit
        // between them leave the counter at 4, and every later call allocates an uncached
        // rectangle.
        if (missedCachedOutlineBounds < CACHE_MISS_THRESHOLD) {
            PairCache shapeCache = GuestGraphicsConverters.shapeCache;
            Pair pair = shapeCache.lookupPair(cachedOutlineBounds, bounds_hb);
            if (pair != null) {
                result = (Rectangle2D.Float)pair.valueRef;
                if (missedCachedOutlineBounds > 0) {
                    missedCachedOutlineBounds = 0;
                }
            } else {
                missedCachedOutlineBounds++;
                result = new Rectangle2D.Float();
                Pair newPair = shapeCache.insert(bounds_hb, result);
                // Only the forward pair's index is kept, and it becomes this font's next lookup
                // index.
                cachedOutlineBounds = newPair.getIndex();
                pair = shapeCache.insert(result, bounds_hb);
                // The reverse pair is stored in the rectangle's tag, which ties the guest object
                // to its backend counterpart.
                TagAccessor.getTag(result).reference = pair; // key hook
            }
        } else {
            result = new Rectangle2D.Float();
        }
        // All three branches end here, so whether the rectangle was reused, newly cached or
        // uncached, its values are overwritten from the current bounds_hb.
        GuestGraphicsConverters.updateRectangle2D_Float(true, result, bounds_hb);
        return result;
    }

    GeneralPath getGlyphOutline(long pScalerContext, int glyphCode, float x, float y) {
        Object outline_hb = __attached_backend.getGlyphOutline(pScalerContext, glyphCode, x, y);
        GeneralPath result;
        // Uses the same caching scheme as getGlyphOutlineBounds, with its own index and miss
        // counter, and yields a GeneralPath.
        if (missedCachedOutline < CACHE_MISS_THRESHOLD) {
            PairCache shapeCache = GuestGraphicsConverters.shapeCache;
            Pair pair = shapeCache.lookupPair(cachedOutline, outline_hb);
            if (pair != null) {
                result = (GeneralPath)pair.valueRef;
                if (missedCachedOutline > 0) {
                    missedCachedOutline = 0;
                }
            } else {
                missedCachedOutline++;
                result = new GeneralPath();
                Pair newPair = shapeCache.insert(outline_hb, result);
                cachedOutline = newPair.getIndex();
                pair = shapeCache.insert(result, outline_hb);
                TagAccessor.getTag(result).reference = pair; // key hook
            }
        } else {
            result = new GeneralPath();
        }
        // The path is refilled from outline_hb on every branch, including when a cached path is
        // reused.
        GuestGraphicsConverters.updateGeneralPath(result, outline_hb);
        return result;
    }

    GeneralPath getGlyphVectorOutline(long pScalerContext, int[] glyphs, int numGlyphs, float x, float y) {
        Object outline_hb = __attached_backend.getGlyphVectorOutline(pScalerContext, glyphs, numGlyphs, x, y);
        GeneralPath result;
        // Uses the same caching scheme again, tracked by cachedVectorOutline and
        // missedCachedVectorOutline, so it is independent of the single-glyph outline state.
        if (missedCachedVectorOutline < CACHE_MISS_THRESHOLD) {
            PairCache shapeCache = GuestGraphicsConverters.shapeCache;
            Pair pair = shapeCache.lookupPair(cachedVectorOutline, outline_hb);
            if (pair != null) {
                result = (GeneralPath)pair.valueRef;
                if (missedCachedVectorOutline > 0) {
                    missedCachedVectorOutline = 0;
                }
            } else {
                missedCachedVectorOutline++;
                result = new GeneralPath();
                Pair newPair = shapeCache.insert(outline_hb, result);
                cachedVectorOutline = newPair.getIndex();
                pair = shapeCache.insert(result, outline_hb);
                TagAccessor.getTag(result).reference = pair; // key hook
            }
        } else {
            result = new GeneralPath();
        }
        GuestGraphicsConverters.updateGeneralPath(result, outline_hb);
        return result;
    }
}
