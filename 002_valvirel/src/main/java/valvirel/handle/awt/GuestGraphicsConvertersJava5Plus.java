/*
 * Extends GuestGraphicsConverters so that bootstrap-shape lookups handle sun.font.DelegatingShape.
 * Such a shape is unwrapped through its delegate field, the inner shape is looked up, and the
 * result is rewrapped as a host delegating shape paired with the original.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Shape;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.FieldAccess;
import valvirel.host.awt.HostGraphicsConverters;

import sun.font.DelegatingShape;

@Inaccessible
public class GuestGraphicsConvertersJava5Plus extends GuestGraphicsConverters
{
    protected static final Class DelegatingShape_class = DelegatingShape.class;

    protected GuestGraphicsConvertersJava5Plus() { }

    @Override
    protected Pair lookupBootstrapShapeSupplement(Class cls, Shape shape, boolean useAttachedBackendContext)
    {
        // The match is on the exact class, so a subclass of DelegatingShape falls through. An
        // unknown type fails only when the AWT self-test is enabled; otherwise the result is null.
        if(cls == DelegatingShape_class)
            return lookupDelegatingShape((DelegatingShape)shape, useAttachedBackendContext);
        if(BuiltInSelfTest.AWT.isEnabled())
            BuiltInSelfTest.AWT.fail("Unknown bootstrap shape type '" + cls + "'");
        return null;
    }

    private static FieldAccess delegate;

    protected static final Pair lookupDelegatingShape(DelegatingShape cs, boolean useAttachedBackendContext)
    {
        if (delegate == null)
            delegate = new FieldAccess("sun/font/DelegatingShape.delegate");

        // A null lookup for the delegate is passed on as null; otherwise the new pair maps the
        // original shape to a host shape wrapping the converted delegate's valueRef.
        Pair sub = lookupShape((Shape)delegate.getObject(cs), /*replace*/true);
        if(sub != null)
            sub = new Pair(cs, HostGraphicsConverters.newDelegatingShape(sub.valueRef));
        return sub;
    }
}
