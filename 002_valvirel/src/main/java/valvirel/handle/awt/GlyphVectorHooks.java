/*
 * Presents a host-side GlyphVectorBackend as a java.awt.font.GlyphVector so guest code can
 * measure, lay out and draw text through the standard API. Font and render context are kept
 * locally, while every glyph query and edit is forwarded to the backend. GuestGraphicsConverters
 * converts geometry crossing the boundary: its make methods build guest objects from backend
 * results, its lookup methods turn guest arguments into backend form, and TextLayoutHooks converts
 * render contexts. Graphics2DHandleJava6Plus reads the package-visible backend field to draw the
 * vector directly.
 */
package valvirel.handle.awt;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphJustificationInfo;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.host.awt.font.GlyphVectorBackend;

@KeepClass
public final class GlyphVectorHooks extends GlyphVector {
    
    private Font font;
    private FontRenderContext frc;
    /**
     * Package-visible so drawing code can hand the backend straight to the graphics backend;
     * equals also compares wrappers by this field.
     */
    GlyphVectorBackend backend;

    /**
     * Returns null instead of a wrapper when no backend was produced, so callers must check the
     * result before use.
     */
    public static GlyphVector make(Font font, FontRenderContext frc, GlyphVectorBackend backend) {
        if(backend == null) 
            return null;
        return new GlyphVectorHooks(font, frc, backend);
    }
    
    private GlyphVectorHooks(Font font, FontRenderContext frc, GlyphVectorBackend backend) {
        this.font = font;
        this.frc = frc;
        this.backend = backend;
    }
    
    @KeepClassMember
    public Font getFont() {
        return font;
    }

    @KeepClassMember
    public FontRenderContext getFontRenderContext() {
        return frc;
    }

    @KeepClassMember
    public void performDefaultLayout() {
        backend.performDefaultLayout();
    }

    @KeepClassMember
    public int getNumGlyphs() {
        return backend.getNumGlyphs();
    }

    @KeepClassMember
    public int getGlyphCode(int glyphIndex) {
        return backend.getGlyphCode(glyphIndex);
    }

    @KeepClassMember
    public int[] getGlyphCodes(int beginGlyphIndex, int numEntries, int[] codeReturn) {
        // The caller's array is passed through unchanged; the backend decides whether it is filled
        // or a new array is returned.
        return backend.getGlyphCodes(beginGlyphIndex, numEntries, codeReturn);
    }

    @KeepClassMember
    public int getGlyphCharIndex(int glyphIndex) {
        return backend.getGlyphCharIndex(glyphIndex);
    }

    @KeepClassMember
    public int[] getGlyphCharIndices(int beginGlyphIndex, int numEntries, int[] codeReturn) {
        return backend.getGlyphCharIndices(beginGlyphIndex, numEntries, codeReturn);
    }

    @KeepClassMember
    public Rectangle2D getLogicalBounds() {
        return GuestGraphicsConverters.makeRectangle2D(backend.getLogicalBounds());
    }

    @KeepClassMember
    public Rectangle2D getVisualBounds() {
        return GuestGraphicsConverters.makeRectangle2D(backend.getVisualBounds());
    }

    @KeepClassMember
    public Rectangle getPixelBounds(FontRenderContext renderFRC, float x, float y) {
        // The guest render context is converted to host form first, and the host rectangle that
        // comes back is rebuilt as a guest Rectangle.
        return GuestGraphicsConverters.makeRectangle(backend.getPixelBounds(TextLayoutHooks.toHostFontRenderContext(renderFRC), x, y));
    }

    @KeepClassMember
    public Shape getOutline() {
        return GuestGraphicsConverters.makeShape(backend.getOutline());
    }

    @KeepClassMember
    public Shape getOutline(float x, float y) {
        return GuestGraphicsConverters.makeShape(backend.getOutline(x, y));
    }

    @KeepClassMember
    public Shape getGlyphOutline(int glyphIndex) {
        return GuestGraphicsConverters.makeShape(backend.getGlyphOutline(glyphIndex));
    }

    @KeepClassMember
    public Shape getGlyphOutline(int glyphIndex, float x, float y) {
        return GuestGraphicsConverters.makeShape(backend.getGlyphOutline(glyphIndex, x, y));
    }

    @KeepClassMember
    public Point2D getGlyphPosition(int glyphIndex) {
        return GuestGraphicsConverters.makePoint2D(backend.getGlyphPosition(glyphIndex));
    }

    @KeepClassMember
    public void setGlyphPosition(int glyphIndex, Point2D newPos) {
        // The guest point is converted with lookupPoint2D before the backend stores it;
        // setGlyphTransform passes its transform and the true flag the same way.
        backend.setGlyphPosition(glyphIndex, GuestGraphicsConverters.lookupPoint2D(newPos, true));
    }

    @KeepClassMember
    public AffineTransform getGlyphTransform(int glyphIndex) {
        return GuestGraphicsConverters.makeAffineTransform(backend.getGlyphTransform(glyphIndex));
    }

    @KeepClassMember
    public void setGlyphTransform(int glyphIndex, AffineTransform newTX) {
        backend.setGlyphTransform(glyphIndex, GuestGraphicsConverters.lookupAffineTransform(newTX, true));
    }

    @KeepClassMember
    public int getLayoutFlags() {
        return backend.getLayoutFlags();
    }

    @KeepClassMember
    public float[] getGlyphPositions(int beginGlyphIndex, int numEntries, float[] positionReturn) {
        return backend.getGlyphPositions(beginGlyphIndex, numEntries, positionReturn);
    }

    @KeepClassMember
    public Shape getGlyphLogicalBounds(int glyphIndex) {
        return GuestGraphicsConverters.makeShape(backend.getGlyphLogicalBounds(glyphIndex));
    }

    @KeepClassMember
    public Shape getGlyphVisualBounds(int glyphIndex) {
        return GuestGraphicsConverters.makeShape(backend.getGlyphVisualBounds(glyphIndex));
    }

    @KeepClassMember
    public Rectangle getGlyphPixelBounds(int glyphIndex, FontRenderContext renderFRC, float x, float y) {
        return GuestGraphicsConverters.makeRectangle(backend.getGlyphPixelBounds(glyphIndex, TextLayoutHooks.toHostFontRenderContext(renderFRC), x, y));
    }

    @KeepClassMember    
    public GlyphMetrics getGlyphMetrics(int glyphIndex) {
        // The backend returns an opaque metrics object. Each field is read through a
        // GlyphVectorBackend static accessor, and the bounds are converted to a guest Rectangle2D
        // before the guest GlyphMetrics is built; a null from the backend is returned as null.
        Object o = backend.getGlyphMetrics(glyphIndex);
        if(o == null)
            return null;
        Object bounds = GlyphVectorBackend.GlyphMetrics_getBounds(o);
        return new GlyphMetrics(
                GlyphVectorBackend.GlyphMetrics_getHorizontal(o),
                GlyphVectorBackend.GlyphMetrics_getAdvanceX(o),
                GlyphVectorBackend.GlyphMetrics_getAdvanceY(o),
                GuestGraphicsConverters.makeRectangle2D(bounds),
                GlyphVectorBackend.GlyphMetrics_getType(o));
    }

    @KeepClassMember
    public GlyphJustificationInfo getGlyphJustificationInfo(int glyphIndex) {
        // Same pattern as getGlyphMetrics: the nine accessor results feed the
        // GlyphJustificationInfo constructor in its parameter order, weight first and the four
        // shrink values last.
        Object o = backend.getGlyphJustificationInfo(glyphIndex);
        if(o == null)
            return null;
        return new GlyphJustificationInfo(
                GlyphVectorBackend.GlyphJustificationInfo_weight(o),
                GlyphVectorBackend.GlyphJustificationInfo_growAbsorb(o),
                GlyphVectorBackend.GlyphJustificationInfo_growPriority(o),
                GlyphVectorBackend.GlyphJustificationInfo_growLeftLimit(o),
                GlyphVectorBackend.GlyphJustificationInfo_growRightLimit(o),
                GlyphVectorBackend.GlyphJustificationInfo_shrinkAbsorb(o),
                GlyphVectorBackend.GlyphJustificationInfo_shrinkPriority(o),
                GlyphVectorBackend.GlyphJustificationInfo_shrinkLeftLimit(o),
                GlyphVectorBackend.GlyphJustificationInfo_shrinkRightLimit(o));
    }

    @KeepClassMember
    public boolean equals(GlyphVector set) {
        // Two wrappers are equal only when their backends are equal by the backend's own equals;
        // null and any GlyphVector that is not a GlyphVectorHooks compare unequal. This implements
        // GlyphVector's equals(GlyphVector), not Object.equals.
        return set != null && set instanceof GlyphVectorHooks && backend.equals(((GlyphVectorHooks) set).backend);
    }
}
