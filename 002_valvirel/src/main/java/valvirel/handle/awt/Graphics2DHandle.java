package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

import valvirel.host.awt.Graphics2DBackend;

/**
 * Guest Graphics2D attached to a host Graphics2DBackend, which draws what the backend supports
 * (text layouts through TextLayoutHooks.draw, glyph vectors in Graphics2DHandleJava6Plus). Nothing
 * else reaches the host yet: every other drawing and state call trips the not-implemented
 * assertion and does nothing; getters return null and boolean queries false.
 */
public class Graphics2DHandle extends Graphics2D {

    /**
     * The backend that draws into the host graphics; graphics created from this one share it.
     */
    protected final Graphics2DBackend __attached_backend;

    /**
     * parent is the graphics this one was created from, null for the first graphics of a
     * backend; it is not kept.
     */
    @Inaccessible
    protected Graphics2DHandle(Graphics2DBackend __attached_backend, Graphics2DHandle parent) {
        this.__attached_backend = __attached_backend;
    }

    /**
     * Rebuilds a guest clip shape from a host clip of the given host class. No host class is known
     * here: the call trips an assertion and yields null.
     */
    protected Shape getClipSupplement(Class clazz, Object source) {
        VMLog.__assert(false, "unknown type="+clazz);
        return null;
    }

    /**
     * The new graphics draws through the same backend.
     */
    public Graphics create()                                            { return new Graphics2DHandle(__attached_backend, this); }
    public void     dispose()                                           { /* nop */ }

    public void     drawGlyphVector(GlyphVector g, float x, float y)    { VMLog.__assert(false, "not implemented yet"); }

    public void     draw(Shape s)                                       { VMLog.__assert(false, "not implemented yet"); }
    public void     fill(Shape s)                                       { VMLog.__assert(false, "not implemented yet"); }
    public boolean  hit(Rectangle rect, Shape s, boolean onStroke)      { VMLog.__assert(false, "not implemented yet"); return false; }
    public boolean  drawImage(Image img, AffineTransform xform, ImageObserver obs) { VMLog.__assert(false, "not implemented yet"); return false; }
    public void     drawImage(BufferedImage img, BufferedImageOp op, int x, int y) { VMLog.__assert(false, "not implemented yet"); }
    public void     drawRenderedImage(RenderedImage img, AffineTransform xform)     { VMLog.__assert(false, "not implemented yet"); }
    public void     drawRenderableImage(RenderableImage img, AffineTransform xform) { VMLog.__assert(false, "not implemented yet"); }
    public void     drawString(String str, int x, int y)                { VMLog.__assert(false, "not implemented yet"); }
    public void     drawString(String str, float x, float y)            { VMLog.__assert(false, "not implemented yet"); }
    public void     drawString(AttributedCharacterIterator iterator, int x, int y)   { VMLog.__assert(false, "not implemented yet"); }
    public void     drawString(AttributedCharacterIterator iterator, float x, float y) { VMLog.__assert(false, "not implemented yet"); }

    public GraphicsConfiguration
                    getDeviceConfiguration()                            { VMLog.__assert(false, "not implemented yet"); return null; }
    public void     setComposite(Composite comp)                        { VMLog.__assert(false, "not implemented yet"); }
    public Composite getComposite()                                     { VMLog.__assert(false, "not implemented yet"); return null; }
    public void     setPaint(Paint paint)                               { VMLog.__assert(false, "not implemented yet"); }
    public Paint    getPaint()                                          { VMLog.__assert(false, "not implemented yet"); return null; }
    public void     setStroke(Stroke s)                                 { VMLog.__assert(false, "not implemented yet"); }
    public Stroke   getStroke()                                         { VMLog.__assert(false, "not implemented yet"); return null; }
    public void     setRenderingHint(RenderingHints.Key hintKey, Object hintValue) { VMLog.__assert(false, "not implemented yet"); }
    public Object   getRenderingHint(RenderingHints.Key hintKey)        { VMLog.__assert(false, "not implemented yet"); return null; }
    public void     setRenderingHints(Map<?, ?> hints)                  { VMLog.__assert(false, "not implemented yet"); }
    public void     addRenderingHints(Map<?, ?> hints)                  { VMLog.__assert(false, "not implemented yet"); }
    public RenderingHints getRenderingHints()                           { VMLog.__assert(false, "not implemented yet"); return null; }
    public FontRenderContext getFontRenderContext()                     { VMLog.__assert(false, "not implemented yet"); return null; }

    public void     translate(int x, int y)                             { VMLog.__assert(false, "not implemented yet"); }
    public void     translate(double tx, double ty)                     { VMLog.__assert(false, "not implemented yet"); }
    public void     rotate(double theta)                                { VMLog.__assert(false, "not implemented yet"); }
    public void     rotate(double theta, double x, double y)            { VMLog.__assert(false, "not implemented yet"); }
    public void     scale(double sx, double sy)                         { VMLog.__assert(false, "not implemented yet"); }
    public void     shear(double shx, double shy)                       { VMLog.__assert(false, "not implemented yet"); }
    public void     transform(AffineTransform tx)                       { VMLog.__assert(false, "not implemented yet"); }
    public void     setTransform(AffineTransform tx)                    { VMLog.__assert(false, "not implemented yet"); }
    public AffineTransform getTransform()                               { VMLog.__assert(false, "not implemented yet"); return null; }

    public void     setBackground(Color color)                          { VMLog.__assert(false, "not implemented yet"); }
    public Color    getBackground()                                     { VMLog.__assert(false, "not implemented yet"); return null; }
    public Color    getColor()                                          { VMLog.__assert(false, "not implemented yet"); return null; }
    public void     setColor(Color c)                                   { VMLog.__assert(false, "not implemented yet"); }
    public void     setPaintMode()                                      { VMLog.__assert(false, "not implemented yet"); }
    public void     setXORMode(Color c1)                                { VMLog.__assert(false, "not implemented yet"); }
    public Font     getFont()                                           { VMLog.__assert(false, "not implemented yet"); return null; }
    public void     setFont(Font font)                                  { VMLog.__assert(false, "not implemented yet"); }
    public FontMetrics getFontMetrics(Font f)                           { VMLog.__assert(false, "not implemented yet"); return null; }

    public void     clip(Shape s)                                       { VMLog.__assert(false, "not implemented yet"); }
    public Rectangle getClipBounds()                                    { VMLog.__assert(false, "not implemented yet"); return null; }
    public void     clipRect(int x, int y, int width, int height)       { VMLog.__assert(false, "not implemented yet"); }
    public void     setClip(int x, int y, int width, int height)        { VMLog.__assert(false, "not implemented yet"); }
    public Shape    getClip()                                           { VMLog.__assert(false, "not implemented yet"); return null; }
    public void     setClip(Shape clip)                                 { VMLog.__assert(false, "not implemented yet"); }

    public void     copyArea(int x, int y, int width, int height, int dx, int dy) { VMLog.__assert(false, "not implemented yet"); }
    public void     drawLine(int x1, int y1, int x2, int y2)            { VMLog.__assert(false, "not implemented yet"); }
    public void     fillRect(int x, int y, int width, int height)       { VMLog.__assert(false, "not implemented yet"); }
    public void     clearRect(int x, int y, int width, int height)      { VMLog.__assert(false, "not implemented yet"); }
    public void     drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { VMLog.__assert(false, "not implemented yet"); }
    public void     fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { VMLog.__assert(false, "not implemented yet"); }
    public void     drawOval(int x, int y, int width, int height)       { VMLog.__assert(false, "not implemented yet"); }
    public void     fillOval(int x, int y, int width, int height)       { VMLog.__assert(false, "not implemented yet"); }
    public void     drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) { VMLog.__assert(false, "not implemented yet"); }
    public void     fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) { VMLog.__assert(false, "not implemented yet"); }
    public void     drawPolyline(int[] xPoints, int[] yPoints, int nPoints) { VMLog.__assert(false, "not implemented yet"); }
    public void     drawPolygon(int[] xPoints, int[] yPoints, int nPoints)  { VMLog.__assert(false, "not implemented yet"); }
    public void     fillPolygon(int[] xPoints, int[] yPoints, int nPoints)  { VMLog.__assert(false, "not implemented yet"); }

    public boolean  drawImage(Image img, int x, int y, ImageObserver observer) { VMLog.__assert(false, "not implemented yet"); return false; }
    public boolean  drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) { VMLog.__assert(false, "not implemented yet"); return false; }
    public boolean  drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) { VMLog.__assert(false, "not implemented yet"); return false; }
    public boolean  drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) { VMLog.__assert(false, "not implemented yet"); return false; }
    public boolean  drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) { VMLog.__assert(false, "not implemented yet"); return false; }
    public boolean  drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) { VMLog.__assert(false, "not implemented yet"); return false; }
}
