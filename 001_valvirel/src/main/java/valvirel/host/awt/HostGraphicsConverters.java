/*
 * Builds AWT geometry, paint, stroke, color and font objects from plain numbers and arrays, and
 * reads those numbers back out of such objects. The `new*` factories either refill the object held
 * in a `Pair`'s `valueRef` in place or build a fresh one when the `Pair` is null. The `is*` tests
 * let a caller check an object's exact type before calling the matching field getter. Fields that
 * AWT does not expose publicly are read and written only through the nested `PrivilegedAccessor`.
 * The one piece of mutable static state is the `delegate` field accessor, which is created on
 * first use by `getDelegatedShape`.
 */
package valvirel.host.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import valvirel.core.cache.Pair;
import valvirel.core.utils.FieldAccess;
import valvirel.host.BootstrapClassLoader;

import sun.font.DelegatingShape;

/**
 * Every member is static, so callers use the class only through its static methods and never need
 * an instance.
 */
@Inaccessible
public final class HostGraphicsConverters {

    // colors
    public static final int COLOR_BLACK = 0xFF000000;
    /**
     * Like `COLOR_BLACK`, each constant is a packed ARGB int with alpha `0xFF` in the top byte,
     * equal to the value of the `java.awt.Color` constant of the same name, and `newColor` uses
     * them as switch labels.
     */
    public static final int COLOR_BLUE = 0xFF0000FF;
    public static final int COLOR_GREEN = 0xFF00FF00;
    public static final int COLOR_CYAN = 0xFF00FFFF;
    public static final int COLOR_DARK_GRAY = 0xFF404040;
    public static final int COLOR_GRAY = 0xFF808080;
    public static final int COLOR_LIGHT_GRAY = 0xFFC0C0C0;
    public static final int COLOR_RED = 0xFFFF0000;
    public static final int COLOR_MAGENTA = 0xFFFF00FF;
    public static final int COLOR_PINK = 0xFFFFAFAF;
    /**
     * As an example of the packing, orange here is alpha 255, red 255, green `0xC8` = 200 and blue
     * 0, the same as `Color.ORANGE`.
     */
    public static final int COLOR_ORANGE = 0xFFFFC800;
    public static final int COLOR_YELLOW = 0xFFFFFF00;
    public static final int COLOR_WHITE = 0xFFFFFFFF;

    private static final Rectangle2D.Double DUMMY_RECTANGLE2D_DOUBLE = new Rectangle2D.Double(1.0D, 1.0D, 1.0D, 1.0D);

    // accessor for DelegatingShape.delegate, created lazily
    private static FieldAccess delegate;

    /**
     * A class whose loader is null is not an instance of anything, so it returns false here. Only
     * loaders that are a `BootstrapClassLoader` or a subclass of it give true.
     */
    public static final boolean isBootstrapClass(Class c) {

        return c.getClassLoader() instanceof BootstrapClassLoader;
    }

    /**
     * With a non-null `pair`, the object in `valueRef` must already be a `Polygon`, or the cast
     * throws `ClassCastException`. That object is overwritten in place and the caller's arrays are
     * stored as given. With a null `pair`, the `Polygon` constructor copies the first `npoints`
     * entries and throws if `npoints` is negative or longer than either array.
     */
    public static final Object newPolygon(Pair pair, int[] xpoints, int[] ypoints, int npoints) {

        if (pair != null) {
            Polygon polygon = (Polygon) pair.valueRef;
            polygon.xpoints = xpoints;
            polygon.ypoints = ypoints;
            polygon.npoints = npoints;
            return polygon;
        }
        return new Polygon(xpoints, ypoints, npoints);
    }

    /**
     * Follows the same reuse-or-create rule as `newPolygon`, writing the four public int fields
     * directly, so negative sizes are stored unchanged.
     */
    public static final Object newRectangle(Pair pair, int x, int y, int width, int height) {

        if (pair != null) {
            Rectangle rectangle = (Rectangle) pair.valueRef;
            rectangle.x = x;
            rectangle.y = y;
            rectangle.width = width;
            rectangle.height = height;
            return rectangle;
        }
        return new Rectangle(x, y, width, height);
    }

    /**
     * This is the float variant of the reuse-or-create pattern, and `valueRef` must hold a
     * `Rectangle2D.Float`.
     */
    private static final Object newRectangle2D_Float(Pair pair, float x, float y, float width, float height) {

        if (pair != null) {
            Rectangle2D.Float rectangle = (Rectangle2D.Float) pair.valueRef;
            rectangle.x = x;
            rectangle.y = y;
            rectangle.width = width;
            rectangle.height = height;
            return rectangle;
        }
        return new Rectangle2D.Float(x, y, width, height);
    }

    /**
     * Reuses a `Rectangle2D.Double` from `pair.valueRef` when one is given, otherwise allocates
     * one with the same four values.
     */
    public static final Object newRectangle2D_Double(Pair pair, double x, double y, double width, double height) {

        if (pair != null) {
            Rectangle2D.Double rectangle = (Rectangle2D.Double) pair.valueRef;
            rectangle.x = x;
            rectangle.y = y;
            rectangle.width = width;
            rectangle.height = height;
            return rectangle;
        }
        return new Rectangle2D.Double(x, y, width, height);
    }

    /**
     * Endpoints are written in the order (`x1`, `y1`) then (`x2`, `y2`), matching the
     * constructor's argument order.
     */
    public static final Object newLine2D_Double(Pair pair, double x1, double y1, double x2, double y2) {

        if (pair != null) {
            Line2D.Double line = (Line2D.Double) pair.valueRef;
            line.x1 = x1;
            line.y1 = y1;
            line.x2 = x2;
            line.y2 = y2;
            return line;
        }
        return new Line2D.Double(x1, y1, x2, y2);
    }

    /**
     * Argument order follows the `CubicCurve2D.Double` constructor: start point, first control
     * point, second control point, end point.
     */
    public static final Object newCubicCurve2D_Double(Pair pair, double x1, double y1, double ctrlx1, double ctrly1, double ctrlx2, double ctrly2, double x2, double y2) {

        if (pair != null) {
            CubicCurve2D.Double curve = (CubicCurve2D.Double) pair.valueRef;
            curve.x1 = x1;
            curve.y1 = y1;
            curve.ctrlx1 = ctrlx1;
            curve.ctrly1 = ctrly1;
            curve.ctrlx2 = ctrlx2;
            curve.ctrly2 = ctrly2;
            curve.x2 = x2;
            curve.y2 = y2;
            return curve;

        }
        return new CubicCurve2D.Double(x1, y1, ctrlx1, ctrly1, ctrlx2, ctrly2, x2, y2);
    }

    /**
     * Argument order is start point, the single control point, then end point, the same order the
     * constructor takes.
     */
    public static final Object newQuadCurve2D_Double(Pair pair, double x1, double y1, double ctrlx, double ctrly, double x2, double y2) {

        if (pair != null) {
            QuadCurve2D.Double curve = (QuadCurve2D.Double) pair.valueRef;
            curve.x1 = x1;
            curve.y1 = y1;
            curve.ctrlx = ctrlx;
            curve.ctrly = ctrly;
            curve.x2 = x2;
            curve.y2 = y2;
            return curve;
        }
        return new QuadCurve2D.Double(x1, y1, ctrlx, ctrly, x2, y2);
    }

    /**
     * A fresh path is made with winding rule 0 and capacity 0 only as a shell. `initGeneralPath`
     * then replaces its arrays, counts and winding rule with the given ones, by reference and
     * without checking that the counts fit the array lengths.
     */
    public static final Object newGeneralPath(Pair pair, byte[] pointTypes, int numTypes, int numCoords, int windingRule, float[] floatCoords) {

        GeneralPath path;
        if (pair != null)
            path = (GeneralPath) pair.valueRef;
        else
            path = new GeneralPath(0, 0);

        PrivilegedAccessor.initGeneralPath(path, pointTypes, numTypes, numCoords, windingRule, floatCoords);

        return path;
    }

    /**
     * The shell `Path2D.Float(0, 0)` is filled the same way as in `newGeneralPath`, through the
     * float overload of `initPoint`.
     */
    public static final Object newPath2D_Float(Pair pair, byte[] pointTypes, int numTypes, int numCoords, int windingRule, float[] floatCoords) {

        Path2D.Float path;
        if (pair != null)
            path = (Path2D.Float) pair.valueRef;
        else
            path = new Path2D.Float(0, 0);
        PrivilegedAccessor.initPoint(path, pointTypes, numTypes, numCoords, windingRule, floatCoords);
        return path;
    }

    /**
     * The double overload of `initPoint` is chosen here because `path` is statically a
     * `Path2D.Double`, so `doubleCoords` is set rather than `floatCoords`.
     */
    public static final Object newPath2D_Double(Pair pair, byte[] pointTypes, int numTypes, int numCoords, int windingRule, double[] doubleCoords) {

        Path2D.Double path;
        if (pair != null)
            path = (Path2D.Double) pair.valueRef;
        else
            path = new Path2D.Double(0, 0);
        PrivilegedAccessor.initPoint(path, pointTypes, numTypes, numCoords, windingRule, doubleCoords);

        return path;
    }

    /**
     * The arc sizes are written straight into the public fields, and the reuse branch does no
     * range check on them.
     */
    public static final Object newRoundRectangle2D_Double(Pair pair, double x, double y, double width, double height, double arcwidth, double archeight) {

        if (pair != null) {
            RoundRectangle2D.Double rectangle = (RoundRectangle2D.Double) pair.valueRef;
            rectangle.x = x;
            rectangle.y = y;
            rectangle.width = width;
            rectangle.height = height;
            rectangle.arcwidth = arcwidth;
            rectangle.archeight = archeight;
            return rectangle;
        }

        return new RoundRectangle2D.Double(x, y, width, height, arcwidth, archeight);
    }

    /**
     * `type` is not a public field, so the reuse branch sets it through
     * `PrivilegedAccessor.setType` with no check. The constructor branch passes it to `Arc2D`,
     * which throws `IllegalArgumentException` for a type outside `OPEN`..`PIE`.
     */
    public static final Object newArc2D_Double(Pair pair, double x, double y, double width, double height, double start, double extent, int type) {

        if (pair != null) {
            Arc2D.Double arc = (Arc2D.Double) pair.valueRef;
            arc.x = x;
            arc.y = y;
            arc.width = width;
            arc.height = height;
            arc.start = start;
            arc.extent = extent;
            PrivilegedAccessor.setType(arc, type);
            return arc;
        }

        return new Arc2D.Double(x, y, width, height, start, extent, type);
    }


    /**
     * Uses the same reuse-or-create rule as the rectangles, for `Ellipse2D.Double`.
     */
    public static final Object newEllipse2D_Double(Pair pair, double x, double y, double width, double height) {

        if (pair != null) {
            Ellipse2D.Double ellipse = (Ellipse2D.Double) pair.valueRef;
            ellipse.x = x;
            ellipse.y = y;
            ellipse.width = width;
            ellipse.height = height;
            return ellipse;
        }
        return new Ellipse2D.Double(x, y, width, height);
    }

    /**
     * `valueRef` must hold a `Point2D.Double`. A `java.awt.Point` there would fail the cast even
     * though it is also a `Point2D`.
     */
    public static final Object newPoint2D_Double(Pair pair, double x, double y) {

        if (pair != null) {
            Point2D.Double point = (Point2D.Double) pair.valueRef;
            point.x = x;
            point.y = y;
            return point;
        }
        return new Point2D.Double(x, y);
    }

    /**
     * This is the float counterpart of `newPoint2D_Double`.
     */
    public static final Object newPoint2D_Float(Pair pair, float x, float y) {

        if (pair != null) {
            Point2D.Float point = (Point2D.Float) pair.valueRef;
            point.x = x;
            point.y = y;
            return point;
        }
        return new Point2D.Float(x, y);
    }

    /**
     * Always builds a new stroke. `BasicStroke` throws `IllegalArgumentException` for a negative
     * width, an unknown cap or join, a miter limit below 1 with `JOIN_MITER`, or an invalid dash
     * array.
     */
    public static final Object newBasicStroke(float width, int cap, int join, float miterlimit, float[] dash, float dash_phase) {

        return new BasicStroke(width, cap, join, miterlimit, dash, dash_phase);
    }


    /**
     * The 13 known ARGB values return the shared `Color` constants instead of new objects. For
     * example, `0xFFFF0000` returns `Color.RED`.
     */
    public static final Object newColor(int rgba) {

        switch (rgba) {
            case COLOR_BLACK:
                return Color.BLACK;
            case COLOR_BLUE:
                return Color.BLUE;
            case COLOR_GREEN:
                return Color.GREEN;
            case COLOR_CYAN:
                return Color.CYAN;
            case COLOR_DARK_GRAY:
                return Color.DARK_GRAY;
            case COLOR_GRAY:
                return Color.GRAY;
            case COLOR_LIGHT_GRAY:
                return Color.LIGHT_GRAY;
            case COLOR_RED:
                return Color.RED;
            case COLOR_MAGENTA:
                return Color.MAGENTA;
            case COLOR_PINK:
                return Color.PINK;
            case COLOR_ORANGE:
                return Color.ORANGE;
            case COLOR_YELLOW:
                return Color.YELLOW;
            case COLOR_WHITE:
                return Color.WHITE;
        }
        // Any other value becomes a new `Color` with `hasalpha` true, so the top byte is kept as
        // alpha. For example, `0x80FF0000` gives red with alpha 128, and `0x00000000` gives
        // transparent black rather than `Color.BLACK`.
        return new Color(rgba, true);
    }

    /**
     * Ids 0 to 25 map in order to the 26 `SystemColor` constants, from `desktop` at 0 to
     * `infoText` at 25.
     */
    public static final Object newSystemColor(int id) {

        switch (id) {
            case 0:
                return SystemColor.desktop;
            case 1:
                return SystemColor.activeCaption;
            case 2:
                return SystemColor.activeCaptionText;
            case 3:
                return SystemColor.activeCaptionBorder;
            case 4:
                return SystemColor.inactiveCaption;
            case 5:
                return SystemColor.inactiveCaptionText;
            case 6:
                return SystemColor.inactiveCaptionBorder;
            case 7:
                return SystemColor.window;
            case 8:
                return SystemColor.windowBorder;
            case 9:
                return SystemColor.windowText;
            case 10:
                return SystemColor.menu;
            case 11:
                return SystemColor.menuText;
            case 12:
                return SystemColor.text;
            case 13:
                return SystemColor.textText;
            case 14:
                return SystemColor.textHighlight;
            case 15:
                return SystemColor.textHighlightText;
            case 16:
                return SystemColor.textInactiveText;
            case 17:
                return SystemColor.control;
            case 18:
                return SystemColor.controlText;
            case 19:
                return SystemColor.controlHighlight;
            case 20:
                return SystemColor.controlLtHighlight;
            case 21:
                return SystemColor.controlShadow;
            case 22:
                return SystemColor.controlDkShadow;
            case 23:
                return SystemColor.scrollbar;
            case 24:
                return SystemColor.info;
            case 25:
                return SystemColor.infoText;
        }
        // For any id outside 0 to 25, the failure is reported through `VMLog.__assert`, and if
        // execution continues the method returns null.
        VMLog.__assert(false, "should not happen");
        return null;
    }

    /**
     * The four objects are cast to `Point2D` and `Color`, so arguments of other types throw
     * `ClassCastException` before any paint is built.
     */
    public static final Object newGradientPaint(Object p1, Object c1, Object p2, Object c2, boolean cyclic) {

        return new GradientPaint((Point2D) p1, (Color) c1, (Point2D) p2, (Color) c2, cyclic);
    }

    /**
     * The four doubles become the anchor rectangle that `TexturePaint` tiles the image across.
     */
    public static final Object newTexturePaint(Object bi, double x, double y, double width, double height) {

        return new TexturePaint((BufferedImage) bi, new Rectangle2D.Double(x, y, width, height));
    }

    public static Object newDelegatingShape(Object o) {

        return new DelegatingShape((Shape) o);
    }

    /**
     * A non-delegating object is returned unchanged. For a `DelegatingShape`, the first call
     * creates the `FieldAccess` for its `delegate` field, and every later call reuses that
     * accessor to read the wrapped shape.
     */
    public static Object getDelegatedShape(Object o) {

        if (o instanceof DelegatingShape) {
            if (delegate == null)
                delegate = new FieldAccess("sun/font/DelegatingShape.delegate");
            return delegate.getObject(o);
        }
        return o;
    }

    public static final boolean isDelegatingShape(Object o) {

        return o instanceof DelegatingShape;
    }

    /**
     * `GeneralPath` extends `Path2D.Float`, so this test and `isPath2D_Float` are both true for a
     * `GeneralPath`. A caller that needs to tell them apart must call `isGeneralPath` first.
     */
    public static final boolean isPath2D(Object o) {

        return o instanceof Path2D;
    }

    public static final boolean isPath2D_Float(Object o) {

        return o instanceof Path2D.Float;
    }

    public static final boolean isPath2D_Double(Object o) {

        return o instanceof Path2D.Double;
    }

    public static final boolean isRectangle(Object o) {

        return o instanceof Rectangle;
    }

    /**
     * `Rectangle` extends `Rectangle2D`, so this is also true for integer rectangles, and
     * `isRectangle` must be checked first to pick the int getters.
     */
    public static final boolean isRectangle2D(Object o) {

        return o instanceof Rectangle2D;
    }

    public static final boolean isGeneralPath(Object o) {

        return o instanceof GeneralPath;
    }

    /**
     * Like the other `Rectangle_*` getters, this throws `ClassCastException` unless `isRectangle`
     * holds.
     */
    public static final int Rectangle_x(Object o) {

        return ((Rectangle) o).x;
    }

    public static final int Rectangle_y(Object o) {

        return ((Rectangle) o).y;
    }

    public static final int Rectangle_width(Object o) {

        return ((Rectangle) o).width;
    }

    public static final int Rectangle_height(Object o) {

        return ((Rectangle) o).height;
    }

    public static boolean isRectangle2D_Double(Object o) {

        return o instanceof Rectangle2D.Double;
    }

    public static boolean isRectangle2D_Float(Object o) {

        return o instanceof Rectangle2D.Float;
    }

    /**
     * Each `Rectangle2D_Double_*` getter requires `isRectangle2D_Double` to be true, and each
     * `Rectangle2D_Float_*` getter below requires `isRectangle2D_Float`.
     */
    public static final double Rectangle2D_Double_x(Object o) {

        return ((Rectangle2D.Double) o).x;
    }

    public static final double Rectangle2D_Double_y(Object o) {

        return ((Rectangle2D.Double) o).y;
    }

    public static final double Rectangle2D_Double_width(Object o) {

        return ((Rectangle2D.Double) o).width;
    }

    public static final double Rectangle2D_Double_height(Object o) {

        return ((Rectangle2D.Double) o).height;
    }

    public static final float Rectangle2D_Float_x(Object o) {

        return ((Rectangle2D.Float) o).x;
    }

    public static final float Rectangle2D_Float_y(Object o) {

        return ((Rectangle2D.Float) o).y;
    }

    public static final float Rectangle2D_Float_width(Object o) {

        return ((Rectangle2D.Float) o).width;
    }

    public static final float Rectangle2D_Float_height(Object o) {

        return ((Rectangle2D.Float) o).height;
    }

    /**
     * `java.awt.Point` extends `Point2D` but neither `Point2D.Float` nor `Point2D.Double`, so it
     * needs its own test.
     */
    public static final boolean isPoint(Object o) {

        return o instanceof Point;
    }

    public static final boolean isPoint2D_Float(Object o) {

        return o instanceof Point2D.Float;
    }

    public static final boolean isPoint2D_Double(Object o) {

        return o instanceof Point2D.Double;
    }

    /**
     * Reads the public float field directly and requires `isPoint2D_Float`.
     */
    public static final float Point2D_Float_x(Object o) {

        return ((Point2D.Float) o).x;
    }

    public static final float Point2D_Float_y(Object o) {

        return ((Point2D.Float) o).y;
    }

    /**
     * Goes through `getX()` rather than a field, so it works for `Point`, `Point2D.Float` and
     * `Point2D.Double` alike.
     */
    public static final double Point2D_x(Object o) {

        return ((Point2D) o).getX();
    }

    public static final double Point2D_y(Object o) {

        return ((Point2D) o).getY();
    }

    /**
     * The returned array is the path's own storage and may be longer than `Path2D_numTypes`. Only
     * that many leading entries describe segments.
     */
    public static final byte[] Path2D_pointTypes(Object o) {

        return PrivilegedAccessor.getPointTypes((Path2D) o);
    }

    public static final int Path2D_numTypes(Object o) {

        return PrivilegedAccessor.getNumTypes((Path2D) o);
    }

    /**
     * Counts used entries in the coordinate array, which is the float or double array depending on
     * the subclass. For example, a path of one `moveTo` and one `lineTo` has 2 types and 4
     * coordinates.
     */
    public static final int Path2D_numCoords(Object o) {

        return PrivilegedAccessor.getNumCoords((Path2D) o);
    }

    public static final int Path2D_windingRule(Object o) {

        return PrivilegedAccessor.getWindingRule((Path2D) o);
    }

    /**
     * Requires a `Path2D.Double`, and like `Path2D_Float_floatCoords` it returns the live array
     * rather than a copy.
     */
    public static final double[] Path2D_Double_doubleCoords(Object o) {

        return PrivilegedAccessor.getDoubleCoords((Path2D.Double) o);
    }

    public static final float[] Path2D_Float_floatCoords(Object o) {

        return PrivilegedAccessor.getFloatCoords((Path2D.Float) o);
    }

    public static final int Dimension_width(Object o) {

        return ((Dimension) o).width;
    }

    public static final int Dimension_height(Object o) {

        return ((Dimension) o).height;
    }

    /**
     * Both arguments are `Pair`s whose `valueRef` must hold a `BasicStroke` and a `Shape`. The
     * outline comes from `BasicStroke.createStrokedShape`.
     */
    public static Object createStrokedShape(Pair strokeRef, Pair shapeRef) {

        return ((BasicStroke) strokeRef.valueRef).createStrokedShape(((Shape) shapeRef.valueRef));
    }

    public static final boolean isAffineTransform(Object o) {

        return o instanceof AffineTransform;
    }

    /**
     * The six matrix getters read the fields directly. `m02` and `m12` hold the translation.
     */
    public static final double AffineTransform_m00(Object o) {

        return PrivilegedAccessor.getM00((AffineTransform) o);
    }

    public static final double AffineTransform_m10(Object o) {

        return PrivilegedAccessor.getM10((AffineTransform) o);
    }

    public static final double AffineTransform_m01(Object o) {

        return PrivilegedAccessor.getM01((AffineTransform) o);
    }

    public static final double AffineTransform_m11(Object o) {

        return PrivilegedAccessor.getM11((AffineTransform) o);
    }

    public static final double AffineTransform_m02(Object o) {

        return PrivilegedAccessor.getM02((AffineTransform) o);
    }

    public static final double AffineTransform_m12(Object o) {

        return PrivilegedAccessor.getM12((AffineTransform) o);
    }

    /**
     * Returns the raw stored `state` field rather than anything recomputed.
     */
    public static final int AffineTransform_state(Object o) {

        return PrivilegedAccessor.getState((AffineTransform) o);
    }

    /**
     * Reads the stored `type` field directly instead of calling `getType()`, so it returns
     * whatever value the transform currently holds in that field.
     */
    public static final int AffineTransform_type(Object o) {

        return PrivilegedAccessor.getType((AffineTransform) o);
    }

    /**
     * The argument order `m00`, `m10`, `m01`, `m11`, `m02`, `m12` is the column order the
     * `AffineTransform` constructor expects, matching the getter names above.
     */
    public static final Object newAffineTransform(Pair pair, double m00, double m10, double m01, double m11, double m02, double m12) {

        return new AffineTransform(m00, m10, m01, m11, m02, m12);
    }


    /**
     * Returns the packed ARGB int stored in the `Color`. Passing it back to `newColor` gives an
     * equal color, or the same shared constant for the 13 named values.
     */
    public static final int Color_value(Object o) {

        return PrivilegedAccessor.getValue((Color) o);
    }

    public static final boolean SystemColor_instanceof(Object o) {

        return o instanceof SystemColor;
    }

    /**
     * `style` is the `Font` style bit set and `size` the point size, both passed straight to the
     * `Font` constructor.
     */
    public static Object newFont(boolean embedded, String name, int style, int size) {

        return new Font(name, style, size);
    }

    /**
     * Gathers every direct read and write of non-public fields of `Path2D`, `GeneralPath`,
     * `Arc2D`, `AffineTransform`, `Color` and `TexturePaint` that the outer class relies on.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        /**
         * `GeneralPath` is a `Path2D.Float`, so it has the same fields as the float `initPoint`
         * overload. None of the values are checked against each other.
         */
        static void initGeneralPath(GeneralPath path, byte[] pointTypes, int numTypes, int numCoords, int windingRule, float[] floatCoords) {

            path.pointTypes = pointTypes;
            path.numTypes = numTypes;
            path.numCoords = numCoords;
            path.windingRule = windingRule;
            path.floatCoords = floatCoords;
        }

        static void initPoint(Path2D.Float path, byte[] pointTypes, int numTypes, int numCoords, int windingRule, float[] floatCoords) {

            path.pointTypes = pointTypes;
            path.numTypes = numTypes;
            path.numCoords = numCoords;
            path.windingRule = windingRule;
            path.floatCoords = floatCoords;
        }

        /**
         * Sets `doubleCoords` rather than `floatCoords`. `numCoords` should not exceed its length,
         * since nothing here enforces that.
         */
        static void initPoint(Path2D.Double path, byte[] pointTypes, int numTypes, int numCoords, int windingRule, double[] doubleCoords) {

            path.pointTypes = pointTypes;
            path.numTypes = numTypes;
            path.numCoords = numCoords;
            path.windingRule = windingRule;
            path.doubleCoords = doubleCoords;
        }

        /**
         * Stores the arc type without the range check that `setArcType` would apply.
         */
        static void setType(Arc2D.Double arc, int type) {

            arc.type = type;
        }

        /**
         * These getters return the internal arrays and counts that the `Path2D_*` methods of the
         * outer class expose.
         */
        static byte[] getPointTypes(Path2D path) {

            return path.pointTypes;
        }

        static int getNumTypes(Path2D path) {

            return path.numTypes;
        }

        static int getNumCoords(Path2D path) {

            return path.numCoords;
        }

        static int getWindingRule(Path2D path) {

            return path.windingRule;
        }

        static double[] getDoubleCoords(Path2D.Double path) {

            return path.doubleCoords;
        }

        static float[] getFloatCoords(Path2D.Float path) {

            return path.floatCoords;
        }

        /**
         * Returns the field exactly as stored in the transform, with no copy or recomputation.
         */
        static double getM00(AffineTransform t) {

            return t.m00;
        }

        static double getM10(AffineTransform t) {

            return t.m10;
        }

        static double getM01(AffineTransform t) {

            return t.m01;
        }

        static double getM11(AffineTransform t) {

            return t.m11;
        }

        static double getM02(AffineTransform t) {

            return t.m02;
        }

        static double getM12(AffineTransform t) {

            return t.m12;
        }

        static int getState(AffineTransform t) {

            return t.state;
        }

        static int getType(AffineTransform t) {

            return t.type;
        }

        /**
         * `value` is the packed ARGB int that the `Color` holds.
         */
        static int getValue(Color c) {

            return c.value;
        }

        static void setTx(TexturePaint t, double tx) {

            t.tx = tx;
        }

        static void setTy(TexturePaint t, double ty) {

            t.ty = ty;
        }

        static void setSx(TexturePaint t, double sx) {

            t.sx = sx;
        }

        static void setSy(TexturePaint t, double sy) {

            t.sy = sy;
        }
    }
}
