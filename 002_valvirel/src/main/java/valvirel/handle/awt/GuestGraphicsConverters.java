package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import valvirel.core.cache.Pair;
import valvirel.core.cache.PairCache;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.TagAccessor;
import valvirel.host.awt.HostGraphicsConverters;
import valvirel.host.jvc.BootInfo;

/**
 * Converts guest geometry, transforms, paints, strokes and fonts to their host counterparts
 * (lookup*, which return the pair of guest object and host object) and host objects back to new
 * guest objects (make*) or into existing ones (update*). The shapes and paints a lookup converts
 * are kept in the caches of the host graphics environment, keyed by the guest object; the slot
 * of a guest object's pair is kept in its tag value, as the hint of the next lookup. A lookup
 * that expects no mutation reuses a cached host object as it is; otherwise the host object is
 * refilled from the guest object.
 *
 * The classes a guest JRE version adds (Path2D, DelegatingShape, gradient paints) are handled by
 * the subclass for that version, through the *Supplement methods of the one instance chosen for
 * the running JRE.
 */
@Inaccessible
public class GuestGraphicsConverters
{
    /**
     * The pair of a null guest object: its host value is null too, so callers read valueRef
     * without a null check.
     */
    public static final Pair nullPair = new Pair(null, null);

    public static final PairCache shapeCache = GraphicsEnvironmentHandle.getGraphicsEnvironmentBackend().getShapeCache();
    private static final PairCache paintCache = GraphicsEnvironmentHandle.getGraphicsEnvironmentBackend().getPaintCache();

    private static final GuestGraphicsConverters converters = BootInfo.getJRE().isJava6Plus() ? new GuestGraphicsConvertersJava6Plus()
            : BootInfo.getJRE().isJava5Plus() ? new GuestGraphicsConvertersJava5Plus() : new GuestGraphicsConverters();

    /**
     * Coordinates per segment type, indexed by PathIterator.SEG_MOVETO .. SEG_CLOSE.
     */
    private static final int[] SEGMENT_COORDS = { 2, 2, 4, 6, 0 };

    protected GuestGraphicsConverters() { }

    private static Pair lookupCached(PairCache cache, Object guest)
    {
        return cache.lookupPair((int) TagAccessor.getTag(guest).value, guest);
    }

    private static Pair insert(PairCache cache, Object guest, Object host)
    {
        Pair pair = cache.insert(guest, host);
        TagAccessor.getTag(guest).value = pair.getIndex();
        return pair;
    }

    ////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// shapes /////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Shapes of the JDK's own classes are matched by their exact class; subclasses and shapes of
     * any other class are flattened into a path (lookupUnknownShape). A JDK class that this
     * version does not know goes to lookupBootstrapShapeSupplement first.
     */
    public static final Pair lookupShape(Shape shape, boolean mutationExpected)
    {
        if(shape == null)
            return nullPair;
        final Class cls = shape.getClass();
        if(cls == Rectangle.class || cls == Rectangle2D.Float.class || cls == Rectangle2D.Double.class)
            return lookupRectangle2D((Rectangle2D) shape, mutationExpected);
        if(cls == GeneralPath.class)
            return lookupGeneralPath((GeneralPath) shape, mutationExpected);
        if(cls == Area.class)
            return converters.lookupAreaSupplement((Area) shape, mutationExpected);
        if(cls == Polygon.class || cls == Line2D.Float.class || cls == Line2D.Double.class
                || cls == QuadCurve2D.Float.class || cls == QuadCurve2D.Double.class
                || cls == CubicCurve2D.Float.class || cls == CubicCurve2D.Double.class
                || cls == Ellipse2D.Float.class || cls == Ellipse2D.Double.class
                || cls == RoundRectangle2D.Float.class || cls == RoundRectangle2D.Double.class
                || cls == Arc2D.Float.class || cls == Arc2D.Double.class)
            return lookupSimpleShape(shape, mutationExpected);
        if(cls.getClassLoader() == null)
        {
            // a JDK class this version does not know; unknown to the supplement too, it is
            // flattened like any other shape
            Pair pair = converters.lookupBootstrapShapeSupplement(cls, shape, mutationExpected);
            if(pair != null)
                return pair;
        }
        return converters.lookupUnknownShape(shape, mutationExpected);
    }

    /**
     * The shapes the host converters rebuild from their values; the host shape is refilled in
     * place when the pair is cached. Polygon arrays are copied, so later edits of the guest
     * polygon do not show in the host one.
     */
    private static Pair lookupSimpleShape(Shape shape, boolean mutationExpected)
    {
        Pair pair = lookupCached(shapeCache, shape);
        if(!mutationExpected && pair != null)
            return pair;

        final Object object;
        if(shape instanceof Polygon)
        {
            Polygon p = (Polygon) shape;
            object = HostGraphicsConverters.newPolygon(pair, p.xpoints.clone(), p.ypoints.clone(), p.npoints);
        }
        else if(shape instanceof Line2D)
        {
            Line2D l = (Line2D) shape;
            object = HostGraphicsConverters.newLine2D_Double(pair, l.getX1(), l.getY1(), l.getX2(), l.getY2());
        }
        else if(shape instanceof QuadCurve2D)
        {
            QuadCurve2D q = (QuadCurve2D) shape;
            object = HostGraphicsConverters.newQuadCurve2D_Double(pair, q.getX1(), q.getY1(), q.getCtrlX(), q.getCtrlY(), q.getX2(), q.getY2());
        }
        else if(shape instanceof CubicCurve2D)
        {
            CubicCurve2D c = (CubicCurve2D) shape;
            object = HostGraphicsConverters.newCubicCurve2D_Double(pair, c.getX1(), c.getY1(), c.getCtrlX1(), c.getCtrlY1(), c.getCtrlX2(), c.getCtrlY2(), c.getX2(), c.getY2());
        }
        else if(shape instanceof Ellipse2D)
        {
            Ellipse2D e = (Ellipse2D) shape;
            object = HostGraphicsConverters.newEllipse2D_Double(pair, e.getX(), e.getY(), e.getWidth(), e.getHeight());
        }
        else if(shape instanceof RoundRectangle2D)
        {
            RoundRectangle2D r = (RoundRectangle2D) shape;
            object = HostGraphicsConverters.newRoundRectangle2D_Double(pair, r.getX(), r.getY(), r.getWidth(), r.getHeight(), r.getArcWidth(), r.getArcHeight());
        }
        else
        {
            Arc2D a = (Arc2D) shape;
            object = HostGraphicsConverters.newArc2D_Double(pair, a.getX(), a.getY(), a.getWidth(), a.getHeight(), a.getAngleStart(), a.getAngleExtent(), a.getArcType());
        }
        return pair != null ? pair : insert(shapeCache, shape, object);
    }

    /**
     * A Rectangle becomes a host Rectangle, any other Rectangle2D a host Rectangle2D.Double.
     */
    public static final Pair lookupRectangle2D(Rectangle2D rectangle, boolean mutationExpected)
    {
        if(rectangle == null)
            return nullPair;
        Pair pair = lookupCached(shapeCache, rectangle);
        if(!mutationExpected && pair != null)
            return pair;
        // a pair made elsewhere (sun.font.GuestPhysicalFont) may hold a host Rectangle2D.Float,
        // which cannot be refilled: a new host rectangle gets a pair of its own
        if(pair != null && !(rectangle instanceof Rectangle) && !HostGraphicsConverters.isRectangle2D_Double(pair.valueRef))
            pair = null;

        final Object object;
        if(rectangle instanceof Rectangle)
        {
            Rectangle r = (Rectangle) rectangle;
            object = HostGraphicsConverters.newRectangle(pair, r.x, r.y, r.width, r.height);
        }
        else
            object = HostGraphicsConverters.newRectangle2D_Double(pair, rectangle.getX(), rectangle.getY(), rectangle.getWidth(), rectangle.getHeight());
        return pair != null ? pair : insert(shapeCache, rectangle, object);
    }

    /**
     * The path is read through its PathIterator, so this works whatever fields the guest
     * GeneralPath has; the host gets a GeneralPath of the same segments and winding rule.
     */
    protected static final Pair lookupGeneralPath(GeneralPath path, boolean mutationExpected)
    {
        if(path == null)
            return nullPair;
        Pair pair = lookupCached(shapeCache, path);
        if(!mutationExpected && pair != null)
            return pair;

        byte[] pointTypes = new byte[16];
        float[] floatCoords = new float[32];
        int numTypes = 0, numCoords = 0;
        final float[] segment = new float[6];
        for(PathIterator it = path.getPathIterator(null); !it.isDone(); it.next())
        {
            final int type = it.currentSegment(segment);
            final int count = SEGMENT_COORDS[type];
            if(numTypes == pointTypes.length)
            {
                byte[] grown = new byte[numTypes * 2];
                System.arraycopy(pointTypes, 0, grown, 0, numTypes);
                pointTypes = grown;
            }
            if(numCoords + count > floatCoords.length)
            {
                float[] grown = new float[floatCoords.length * 2];
                System.arraycopy(floatCoords, 0, grown, 0, numCoords);
                floatCoords = grown;
            }
            pointTypes[numTypes++] = (byte) type;
            System.arraycopy(segment, 0, floatCoords, numCoords, count);
            numCoords += count;
        }
        final Object object = HostGraphicsConverters.newGeneralPath(pair, pointTypes, numTypes, numCoords, path.getWindingRule(), floatCoords);
        return pair != null ? pair : insert(shapeCache, path, object);
    }

    /**
     * Host rectangles and paths become new guest shapes; a host DelegatingShape gives the guest
     * form of its delegate. Any other host shape yields null, after a self-test failure if the
     * self-test is enabled.
     */
    public static final Shape makeShape(Object object)
    {
        if(object == null)
            return null;
        if(HostGraphicsConverters.isRectangle2D(object))
            return makeRectangle2D(object);
        if(HostGraphicsConverters.isPath2D(object))
            return makePath2D(object);
        if(HostGraphicsConverters.isDelegatingShape(object))
            return makeShape(HostGraphicsConverters.getDelegatedShape(object));
        BuiltInSelfTest.AWT.failIfEnabled("Unknown host shape '" + object.getClass() + "'");
        return null;
    }

    /**
     * A host GeneralPath becomes a guest GeneralPath; other host paths are left to
     * makePath2DSupplement.
     */
    public static final Shape makePath2D(Object object)
    {
        if(object == null)
            return null;
        if(HostGraphicsConverters.isGeneralPath(object))
            return updateGeneralPath(new GeneralPath(), object);
        return converters.makePath2DSupplement(object);
    }

    /**
     * Replaces the segments and winding rule of path with those of the host path and returns
     * path. A null host path leaves path empty.
     */
    public static final GeneralPath updateGeneralPath(GeneralPath path, Object object)
    {
        path.reset();
        if(object == null)
            return path;
        path.setWindingRule(HostGraphicsConverters.Path2D_windingRule(object));
        final byte[] pointTypes = HostGraphicsConverters.Path2D_pointTypes(object);
        final int numTypes = HostGraphicsConverters.Path2D_numTypes(object);
        final double[] doubleCoords = HostGraphicsConverters.isPath2D_Double(object) ? HostGraphicsConverters.Path2D_Double_doubleCoords(object) : null;
        final float[] floatCoords = doubleCoords == null ? HostGraphicsConverters.Path2D_Float_floatCoords(object) : null;
        final float[] c = new float[6];
        int coord = 0;
        for(int i = 0; i < numTypes; i++)
        {
            final int count = SEGMENT_COORDS[pointTypes[i]];
            for(int j = 0; j < count; j++, coord++)
                c[j] = doubleCoords != null ? (float) doubleCoords[coord] : floatCoords[coord];
            switch(pointTypes[i])
            {
                case PathIterator.SEG_MOVETO:  path.moveTo(c[0], c[1]); break;
                case PathIterator.SEG_LINETO:  path.lineTo(c[0], c[1]); break;
                case PathIterator.SEG_QUADTO:  path.quadTo(c[0], c[1], c[2], c[3]); break;
                case PathIterator.SEG_CUBICTO: path.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]); break;
                default:                       path.closePath(); break;
            }
        }
        return path;
    }

    /**
     * A host Rectangle gives a Rectangle, a host Rectangle2D.Float or .Double the same guest
     * class. Any other host object yields null, after a self-test failure if the self-test is
     * enabled.
     */
    public static final Rectangle2D makeRectangle2D(Object object)
    {
        if(object == null)
            return null;
        if(HostGraphicsConverters.isRectangle(object))
            return makeRectangle(object);
        if(HostGraphicsConverters.isRectangle2D_Float(object))
            return new Rectangle2D.Float(HostGraphicsConverters.Rectangle2D_Float_x(object), HostGraphicsConverters.Rectangle2D_Float_y(object),
                    HostGraphicsConverters.Rectangle2D_Float_width(object), HostGraphicsConverters.Rectangle2D_Float_height(object));
        if(HostGraphicsConverters.isRectangle2D_Double(object))
            return new Rectangle2D.Double(HostGraphicsConverters.Rectangle2D_Double_x(object), HostGraphicsConverters.Rectangle2D_Double_y(object),
                    HostGraphicsConverters.Rectangle2D_Double_width(object), HostGraphicsConverters.Rectangle2D_Double_height(object));
        BuiltInSelfTest.AWT.failIfEnabled("Unknown host rectangle '" + object.getClass() + "'");
        return null;
    }

    /**
     * The host object must be a Rectangle.
     */
    public static final Rectangle makeRectangle(Object object)
    {
        if(object == null)
            return null;
        return new Rectangle(HostGraphicsConverters.Rectangle_x(object), HostGraphicsConverters.Rectangle_y(object),
                HostGraphicsConverters.Rectangle_width(object), HostGraphicsConverters.Rectangle_height(object));
    }

    /**
     * Sets rectangle to the host rectangle's bounds and returns it; a null or unknown host object
     * leaves it unchanged. Passing complete as false trips an assertion.
     */
    public static final Rectangle2D.Float updateRectangle2D_Float(boolean complete, Rectangle2D.Float rectangle, Object object)
    {
        if(object == null || rectangle == null)
            return rectangle;
        if(HostGraphicsConverters.isRectangle2D_Float(object))
            rectangle.setRect(HostGraphicsConverters.Rectangle2D_Float_x(object), HostGraphicsConverters.Rectangle2D_Float_y(object),
                    HostGraphicsConverters.Rectangle2D_Float_width(object), HostGraphicsConverters.Rectangle2D_Float_height(object));
        else
        {
            Rectangle2D bounds = makeRectangle2D(object);
            if(bounds != null)
                rectangle.setRect(bounds);
        }
        if(!complete)
            VMLog.__assert(false, "not implemented yet");
        return rectangle;
    }

    ////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// points /////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * A Point2D.Float becomes a host Point2D.Float, any other point a host Point2D.Double.
     */
    public static final Pair lookupPoint2D(Point2D point, boolean mutationExpected)
    {
        if(point instanceof Point2D.Float)
            return lookupPoint2D_Float(false, (Point2D.Float) point, mutationExpected);
        if(point == null)
            return nullPair;
        Pair pair = lookupCached(shapeCache, point);
        if(!mutationExpected && pair != null)
            return pair;
        final Object object = HostGraphicsConverters.newPoint2D_Double(pair, point.getX(), point.getY());
        return pair != null ? pair : insert(shapeCache, point, object);
    }

    /**
     * Unless bootstrap is set, a subclass of Point2D.Float is converted through a plain copy.
     */
    public static final Pair lookupPoint2D_Float(boolean bootstrap, Point2D.Float point, boolean mutationExpected)
    {
        if(point == null)
            return nullPair;
        if(!bootstrap && point.getClass() != Point2D.Float.class)
        {
            point = new Point2D.Float(point.x, point.y);
            mutationExpected = true;
        }
        Pair pair = lookupCached(shapeCache, point);
        if(!mutationExpected && pair != null)
            return pair;
        final Object object = HostGraphicsConverters.newPoint2D_Float(pair, point.x, point.y);
        return pair != null ? pair : insert(shapeCache, point, object);
    }

    /**
     * A host Point gives a Point, a host Point2D.Float a Point2D.Float, any other host point a
     * Point2D.Double.
     */
    public static final Point2D makePoint2D(Object object)
    {
        if(object == null)
            return null;
        if(HostGraphicsConverters.isPoint(object))
            return new Point((int) HostGraphicsConverters.Point2D_x(object), (int) HostGraphicsConverters.Point2D_y(object));
        if(HostGraphicsConverters.isPoint2D_Float(object))
            return new Point2D.Float(HostGraphicsConverters.Point2D_Float_x(object), HostGraphicsConverters.Point2D_Float_y(object));
        return new Point2D.Double(HostGraphicsConverters.Point2D_x(object), HostGraphicsConverters.Point2D_y(object));
    }

    /**
     * Moves point to the host point's location; a null point or host point changes nothing.
     */
    public static final void updatePoint2D(Point2D point, Object object)
    {
        if(object == null || point == null)
            return;
        point.setLocation(HostGraphicsConverters.Point2D_x(object), HostGraphicsConverters.Point2D_y(object));
    }

    /**
     * As updatePoint2D; passing complete as false trips an assertion.
     */
    public static final void updatePoint2D_Float(boolean complete, Point2D.Float point, Object object)
    {
        updatePoint2D(point, object);
        if(!complete)
            VMLog.__assert(false, "not implemented yet");
    }

    ////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// transforms ///////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * The host converter always builds a new transform, so transforms are not cached: every
     * lookup gives a new host transform, whatever mutationExpected says.
     */
    public static final Pair lookupAffineTransform(AffineTransform transform, boolean mutationExpected)
    {
        if(transform == null)
            return nullPair;
        return new Pair(transform, HostGraphicsConverters.newAffineTransform(null, transform.getScaleX(), transform.getShearY(),
                transform.getShearX(), transform.getScaleY(), transform.getTranslateX(), transform.getTranslateY()));
    }

    public static final AffineTransform makeAffineTransform(Object object)
    {
        if(object == null)
            return null;
        return updateAffineTransform(true, new AffineTransform(), object);
    }

    /**
     * Sets transform to the host transform's matrix and returns it; a null host object leaves it
     * unchanged. Passing complete as false trips an assertion.
     */
    public static final AffineTransform updateAffineTransform(boolean complete, AffineTransform transform, Object object)
    {
        if(object == null || transform == null)
            return transform;
        transform.setTransform(HostGraphicsConverters.AffineTransform_m00(object), HostGraphicsConverters.AffineTransform_m10(object),
                HostGraphicsConverters.AffineTransform_m01(object), HostGraphicsConverters.AffineTransform_m11(object),
                HostGraphicsConverters.AffineTransform_m02(object), HostGraphicsConverters.AffineTransform_m12(object));
        if(!complete)
            VMLog.__assert(false, "not implemented yet");
        return transform;
    }

    ////////////////////////////////////////////////////////////////////////////////
    /////////////////////////// paints, strokes, fonts /////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Paints are immutable, so a cached host paint is always reused. Colors of any class become
     * host Colors (a SystemColor the host SystemColor of the same index) and a GradientPaint a
     * host GradientPaint; other paints are left to lookupPaintSupplement.
     */
    public static final Pair lookupPaint(Paint paint)
    {
        if(paint == null)
            return nullPair;
        Pair pair = lookupCached(paintCache, paint);
        if(pair != null)
            return pair;

        final Object object;
        if(paint instanceof SystemColor)
            object = HostGraphicsConverters.newSystemColor(PrivilegedAccessor.getIndex((SystemColor) paint));
        else if(paint instanceof Color)
            object = HostGraphicsConverters.newColor(((Color) paint).getRGB());
        else if(paint.getClass() == GradientPaint.class)
        {
            GradientPaint g = (GradientPaint) paint;
            object = HostGraphicsConverters.newGradientPaint(
                    HostGraphicsConverters.newPoint2D_Double(null, g.getPoint1().getX(), g.getPoint1().getY()), lookupPaint(g.getColor1()).valueRef,
                    HostGraphicsConverters.newPoint2D_Double(null, g.getPoint2().getX(), g.getPoint2().getY()), lookupPaint(g.getColor2()).valueRef,
                    g.isCyclic());
        }
        else
            return converters.lookupPaintSupplement(paint);
        return insert(paintCache, paint, object);
    }

    /**
     * A paint with no host form: the host gets no paint (null), after a self-test failure if the
     * self-test is enabled.
     */
    protected static final Pair lookupUnknownPaint(Paint paint)
    {
        BuiltInSelfTest.AWT.failIfEnabled("Unknown paint type '" + paint.getClass() + "'");
        return new Pair(paint, null);
    }

    /**
     * A new host stroke of the same width, cap, join, miter limit and dashes on every call.
     */
    public static final Pair lookupBasicStroke(BasicStroke stroke)
    {
        if(stroke == null)
            return nullPair;
        return new Pair(stroke, HostGraphicsConverters.newBasicStroke(stroke.getLineWidth(), stroke.getEndCap(), stroke.getLineJoin(),
                stroke.getMiterLimit(), stroke.getDashArray(), stroke.getDashPhase()));
    }

    /**
     * Where the font hooks run (Java 4), the host font is the one behind the font's backend;
     * elsewhere a new host font of the same name, style and size.
     */
    public static final Pair lookupFont(Font font)
    {
        if(font == null)
            return nullPair;
        if(LookupFontJava4.instance != null)
            return LookupFontJava4.instance.lookupFont(font);
        return new Pair(font, HostGraphicsConverters.newFont(false, font.getName(), font.getStyle(), font.getSize()));
    }

    ////////////////////////////////////////////////////////////////////////////////
    /////////////////////// what the JRE version's subclass adds ///////////////////
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * No JDK shape class beyond those of lookupShape is known here: null, after a self-test
     * failure if the self-test is enabled.
     */
    protected Pair lookupBootstrapShapeSupplement(Class cls, Shape shape, boolean mutationExpected)
    {
        if(BuiltInSelfTest.AWT.isEnabled())
            BuiltInSelfTest.AWT.fail("Unknown bootstrap shape type '" + cls + "'");
        return null;
    }

    /**
     * Any other shape is flattened into a new GeneralPath. The copy has no cache entry yet, so
     * mutationExpected is always passed as true.
     */
    protected Pair lookupUnknownShape(Shape shape, boolean mutationExpected)
    {
        if(shape == null)
            return nullPair;
        return lookupGeneralPath(new GeneralPath(shape), true);
    }

    protected Pair lookupAreaSupplement(Area area, boolean mutationExpected)
    {
        return lookupGeneralPath(new GeneralPath(area), true);
    }

    /**
     * Without Path2D in the guest, any host path becomes a GeneralPath.
     */
    protected Shape makePath2DSupplement(Object object)
    {
        return updateGeneralPath(new GeneralPath(), object);
    }

    protected Pair lookupPaintSupplement(Paint paint)
    {
        return lookupUnknownPaint(paint);
    }

    /**
     * Reads the SystemColor index, which the host SystemColor of the same constant has too.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
    {
        static int getIndex(final SystemColor color)
        {
            return color.index;
        }
    }
}
