/*
 * Converts AWT shapes and paints for the Java 6+ class set, extending the Java 5 converter with
 * Path2D support. Bootstrap shapes, unknown shapes and Areas all end up in lookupPath2D_Double or
 * lookupPath2D_Float. These copy a Path2D's internal arrays, counts and winding rule into an
 * object built by HostGraphicsConverters, and cache the result in shapeCache under the index
 * stored in the shape's tag. makePath2DSupplement goes the other way: it fills a fresh Path2D from
 * such an object through the update methods. The nested PrivilegedAccessor is the single point
 * that reads and writes Path2D's package fields.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.TagAccessor;
import valvirel.host.awt.HostGraphicsConverters;

import sun.font.DelegatingShape;

@Inaccessible
public class GuestGraphicsConvertersJava6Plus extends GuestGraphicsConvertersJava5Plus {
    protected GuestGraphicsConvertersJava6Plus() {}

    @Override
    protected Pair lookupBootstrapShapeSupplement(Class shapeclass, Shape shape0, boolean mutationExpected) {
        if (shapeclass == Path2D_Double_class)
            return lookupPath2D_Double(true, (Path2D.Double) shape0, mutationExpected);
        if (shapeclass == Path2D_Float_class)
            return lookupPath2D_Float(true, (Path2D.Float) shape0, mutationExpected);
        if (shapeclass == DelegatingShape_class)
            return lookupDelegatingShape((DelegatingShape) shape0, mutationExpected);
        // With the AWT self-test disabled, an unmatched class silently yields null instead of a
        // pair.
        if (BuiltInSelfTest.AWT.isEnabled())
            BuiltInSelfTest.AWT.fail("Unknown bootstrap shape type '" + shapeclass + "'");

        return null;
    }

    @Override
    protected Pair lookupUnknownShape(Shape shape, boolean mutationExpected) {
        // Any other Shape is flattened into a new Path2D.Double through the Path2D.Double(Shape)
        // constructor. Because that copy is brand new, mutationExpected is forced to true and the
        // caller's flag is ignored.
        if (shape == null) return nullPair;
        return lookupPath2D_Double(true, new Path2D.Double(shape), true);
    }

    @Override
    protected Pair lookupAreaSupplement(Area area, boolean mutationExpected) {
        // An Area is converted the same way, by copying its outline into a fresh Path2D.Double, so
        // the caller's mutationExpected is likewise overridden.
        return lookupPath2D_Double(true, new Path2D.Double(area), true);
    }

    @Override
    protected Shape makePath2DSupplement(Object object) {
        // Float is tested before Double. An object that matches neither returns null.
        if (HostGraphicsConverters.isPath2D_Float(object))
            return updatePath2D_Float(true, new Path2D.Float(), object);
        if (HostGraphicsConverters.isPath2D_Double(object))
            return updatePath2D_Double(true, new Path2D.Double(), object);
        return null;
    }

    @Override
    protected Pair lookupPaintSupplement(Paint paint) {
        Class paintclass = paint.getClass();

        // isAssignableFrom lets gradient subclasses match here, unlike the exact-class shape
        // dispatch above.
        if (LinearGradientPaint_class != null && LinearGradientPaint_class.isAssignableFrom(paintclass))
            return lookupLinearGradientPaint((LinearGradientPaint) paint);
        if (RadialGradientPaint_class != null && RadialGradientPaint_class.isAssignableFrom(paintclass))
            return lookupRadialGradientPaint((RadialGradientPaint) paint);
        return lookupUnknownPaint(paint);
    }

    /**
     * Currently delegates to lookupUnknownPaint, so linear gradients get no dedicated conversion.
     */
    private static final Pair lookupLinearGradientPaint(LinearGradientPaint paint) {
        return lookupUnknownPaint(paint);
    }

    /**
     * Like the linear case, radial gradients currently fall through to lookupUnknownPaint.
     */
    private static final Pair lookupRadialGradientPaint(RadialGradientPaint paint) {
        return lookupUnknownPaint(paint);
    }

    /**
     * Overwrites the guest shape's path state with the object's values and returns the same shape.
     * If either argument is null, the shape is returned untouched. The counts are copied as they
     * are, so they still index only the used prefix of arrays that may have spare capacity.
     */
    public static final Path2D.Double updatePath2D_Double(boolean complete, Path2D.Double shape, final Object object) {
        if (object == null || shape == null) return shape;
        byte[] pointTypes = HostGraphicsConverters.Path2D_pointTypes(object);
        int     numTypes = HostGraphicsConverters.Path2D_numTypes(object);
        int      numCoords = HostGraphicsConverters.Path2D_numCoords(object);
        int     windingRule = HostGraphicsConverters.Path2D_windingRule(object);
        double[] doubleCoords = HostGraphicsConverters.Path2D_Double_doubleCoords(object);
        // Cloning keeps the two sides from sharing arrays, so a later append on one path cannot
        // alter the other.
        if (pointTypes != null) pointTypes = pointTypes.clone();
        if (doubleCoords != null) doubleCoords = doubleCoords.clone();
        PrivilegedAccessor.setPointTypes(shape, pointTypes);
        PrivilegedAccessor.setNumTypes(shape, numTypes);
        PrivilegedAccessor.setNumCoords(shape, numCoords);
        PrivilegedAccessor.setWindingRule(shape, windingRule);
        PrivilegedAccessor.setDoubleCoords(shape, doubleCoords);
        if (!complete) {
            VMLog.__assert(false, "not implemented yet");
        }
        return shape;
    }

    /**
     * Float twin of updatePath2D_Double. Within this class it is reached only from
     * makePath2DSupplement.
     */
    private static final Path2D.Float updatePath2D_Float(boolean complete, Path2D.Float shape, final Object object) {
        if (object == null || shape == null) return shape;
        byte[] pointTypes = HostGraphicsConverters.Path2D_pointTypes(object);
        int     numTypes = HostGraphicsConverters.Path2D_numTypes(object);
        int      numCoords = HostGraphicsConverters.Path2D_numCoords(object);
        int     windingRule = HostGraphicsConverters.Path2D_windingRule(object);
        float[] floatCoords = HostGraphicsConverters.Path2D_Float_floatCoords(object);
        if (pointTypes != null) pointTypes = pointTypes.clone();
        if (floatCoords != null) floatCoords = floatCoords.clone();
        PrivilegedAccessor.setPointTypes(shape, pointTypes);
        PrivilegedAccessor.setNumTypes(shape, numTypes);
        PrivilegedAccessor.setNumCoords(shape, numCoords);
        PrivilegedAccessor.setWindingRule(shape, windingRule);
        PrivilegedAccessor.setFloatCoords(shape, floatCoords);
        if (!complete) {
            VMLog.__assert(false, "not implemented yet");
        }
        return shape;
    }

    /**
     * When bootstrap is false, any class other than Path2D.Float or GeneralPath is first copied
     * into a plain Path2D.Float. Such a copy forces a rebuild.
     */
    private static final Pair lookupPath2D_Float(boolean bootstrap, Path2D.Float shape, boolean mutationExpected) {
        if (shape == null) return nullPair;
        if (!bootstrap) {
            final Class shapeclass = shape.getClass();

            // subclasses are converted through a plain copy of their path data
            if (shapeclass != Path2D_Float_class && shapeclass != GeneralPath.class) {
                shape = new Path2D.Float(shape);
                mutationExpected = true;
            }
        }

        // The tag value is the index saved at insert time. For example, on a first visit the
        // lookup misses, an object is built and inserted, and the tag becomes the new index (say
        // 5). A later call then finds the pair under 5.
        Pair pair = shapeCache.lookupPair((int) TagAccessor.getTag(shape).value, shape);

        // On a hit, the existing pair is handed to newPath2D_Float. The returned object is
        // inserted only on a miss, so on a hit the method returns the cached pair.
        if (mutationExpected || pair == null) {
            byte[] pointTypes = PrivilegedAccessor.getPointTypes(shape);
            if (pointTypes != null) pointTypes = pointTypes.clone();
            float[] floatCoords = PrivilegedAccessor.getFloatCoords(shape);
            if (floatCoords != null) floatCoords = floatCoords.clone();
            // Arrays are cloned before the hand-off so the object never aliases the shape's live
            // storage.
            final Object object = HostGraphicsConverters.newPath2D_Float(pair, pointTypes, PrivilegedAccessor.getNumTypes(shape), PrivilegedAccessor.getNumCoords(shape), PrivilegedAccessor.getWindingRule(shape), floatCoords);
            if (pair == null) {
                pair = shapeCache.insert(shape, object);
                // Storing the index on the tag is what lets the next lookup hit without
                // rebuilding.
                TagAccessor.getTag(shape).value = pair.getIndex();
            }
        }
        return pair;
    }

    /**
     * Double twin of lookupPath2D_Float. When bootstrap is false, only exact Path2D.Double
     * instances avoid the copy step.
     */
    private static final Pair lookupPath2D_Double(boolean bootstrap, Path2D.Double shape, boolean mutationExpected) {
        if (shape == null) return nullPair;
        if (!bootstrap) {
            final Class shapeclass = shape.getClass();

            // subclasses are converted through a plain copy of their path data
            if (shapeclass != Path2D_Double_class) {
                shape = new Path2D.Double(shape);
                mutationExpected = true;
            }
        }

        Pair pair = shapeCache.lookupPair((int) TagAccessor.getTag(shape).value, shape);

        if (mutationExpected || pair == null) {
            byte[] pointTypes = PrivilegedAccessor.getPointTypes(shape);
            if (pointTypes != null) pointTypes = pointTypes.clone();
            double[] doubleCoords = PrivilegedAccessor.getDoubleCoords(shape);
            if (doubleCoords != null) doubleCoords = doubleCoords.clone();
            final Object object = HostGraphicsConverters.newPath2D_Double(pair, pointTypes, PrivilegedAccessor.getNumTypes(shape), PrivilegedAccessor.getNumCoords(shape), PrivilegedAccessor.getWindingRule(shape), doubleCoords);
            if (pair == null) {
                pair = shapeCache.insert(shape, object);
                TagAccessor.getTag(shape).value = pair.getIndex();
            }
        }
        return pair;
    }

    /**
     * These cached class objects serve as identity keys in the dispatch methods above.
     */
    private static final Class RadialGradientPaint_class    = RadialGradientPaint.class;
    private static final Class LinearGradientPaint_class    = LinearGradientPaint.class;
    private static final Class Path2D_Double_class          = Path2D.Double.class;
    private static final Class Path2D_Float_class           = Path2D.Float.class;

    /**
     * Gives direct access to Path2D's package-level fields. Getters return the live arrays and
     * setters store references as given, so copying is left to the callers, which clone before
     * sharing.
     */
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static void setPointTypes(final Path2D shape, byte[] pointTypes) {
            shape.pointTypes = pointTypes;
        }

        static void setNumTypes(final Path2D shape, int numTypes) {
            shape.numTypes = numTypes;
        }

        static void setNumCoords(final Path2D shape, int numCoords) {
            shape.numCoords = numCoords;
        }

        static void setWindingRule(final Path2D shape, int windingRule) {
            shape.windingRule = windingRule;
        }

        static void setDoubleCoords(final Path2D.Double shape, double[] coords) {
            shape.doubleCoords = coords;
        }

        static void setFloatCoords(final Path2D.Float shape, float[] coords) {
            shape.floatCoords = coords;
        }

        static double[] getDoubleCoords(final Path2D.Double shape) {
            return (shape.doubleCoords);
        }

        static int getNumCoords(final Path2D shape) {
            return (shape.numCoords);
        }

        static int getWindingRule(final Path2D shape) {
            return (shape.windingRule);
        }

        static float[] getFloatCoords(final Path2D.Float shape) {
            return (shape.floatCoords);
        }

        static int getNumTypes(final Path2D shape) {
            return (shape.numTypes);
        }

        static byte[] getPointTypes(final Path2D shape) {
            return (shape.pointTypes);
        }
    }

}
