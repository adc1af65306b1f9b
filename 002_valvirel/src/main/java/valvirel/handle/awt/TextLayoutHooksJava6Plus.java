/*
 * Gives guest code a java.awt.font.LayoutPath for text layouts whose path is held by a host-side
 * backend. getLayoutPath takes the backend from the layout's tag, and toGuestLayoutPath wraps it.
 * Each point method on the wrapper converts guest points to host values, calls TextLayoutBackend,
 * and then writes the results back.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.font.LayoutPath;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;

import valvirel.core.cache.Pair;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.awt.TextLayoutBackend;

@Inaccessible
public final class TextLayoutHooksJava6Plus
{
    /**
     * A null backend path yields null, so a layout without a path reports none.
     */
    public static LayoutPath toGuestLayoutPath(final Object backend)
    {
        if (backend == null) return null;

        return new LayoutPath() {

            public boolean pointToPath(final Point2D src, final Point2D dstPoint)
            {
                // Host copies of both points are fetched before the call and both are copied back
                // afterwards, so whatever the backend writes into either value reaches the
                // caller's Point2D objects.
                final Pair srcPair = GuestGraphicsConverters.lookupPoint2D(src, true);
                final Pair dstPair = GuestGraphicsConverters.lookupPoint2D(dstPoint, true);
                final boolean result = TextLayoutBackend.pointToPath(backend, srcPair.valueRef, dstPair.valueRef);
                GuestGraphicsConverters.updatePoint2D(src, srcPair.valueRef);
                GuestGraphicsConverters.updatePoint2D(dstPoint, dstPair.valueRef);
                return result;
            }

            public void pathToPoint(final Point2D src, final boolean prefVertical, final Point2D dstPoint)
            {
                final Pair srcPair = GuestGraphicsConverters.lookupPoint2D(src, true);
                final Pair dstPair = GuestGraphicsConverters.lookupPoint2D(dstPoint, true);
                TextLayoutBackend.pathToPoint(backend, srcPair.valueRef, prefVertical, dstPair.valueRef);
                // The copy-back must follow the backend call, or dstPoint would keep its old
                // coordinates.
                GuestGraphicsConverters.updatePoint2D(src, srcPair.valueRef);
                GuestGraphicsConverters.updatePoint2D(dstPoint, dstPair.valueRef);
            }

        };
    }

    /**
     * Replaces TextLayout.getLayoutPath: the path comes from the backend stored for this tag.
     */
    @MethodHookFor(override=false, method="java/awt/font/TextLayout.getLayoutPath()Ljava/awt/font/LayoutPath;")
    public static LayoutPath getLayoutPath(final Tag tag, final TextLayout $this)
    {
        return toGuestLayoutPath(TextLayoutHooks.getBackend(tag).getLayoutPath());
    }
}
