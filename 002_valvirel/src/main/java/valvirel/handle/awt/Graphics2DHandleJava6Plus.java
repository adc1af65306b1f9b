/*
 * Graphics2DHandle variant that relies on java.awt.geom.Path2D. It rebuilds backend clip shapes of
 * the Path2D.Double kind as guest Path2D.Double objects. It draws a glyph vector by passing the
 * backend of a GlyphVectorHooks straight to the attached graphics backend.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.Path2D;

import valvirel.host.awt.Graphics2DBackend;

public class Graphics2DHandleJava6Plus extends Graphics2DHandle {

    @Inaccessible
    protected Graphics2DHandleJava6Plus(Graphics2DBackend __attached_backend, Graphics2DHandle parent) {
        super(__attached_backend, parent);
    }

    @Override
    protected Shape getClipSupplement(Class clazz, Object source) {
        // Only the Path2D.Double class token is handled; any other class is logged and yields
        // null.
        if(clazz == Graphics2DBackend.Path2D_Double_class)
            return GuestGraphicsConvertersJava6Plus.updatePath2D_Double(true, new Path2D.Double(), source);
        VMLog.__assert(false, "unknown type="+clazz);
        return null;
    }

    @Override
    public void drawGlyphVector(GlyphVector g, float x, float y) {
        if(g instanceof GlyphVectorHooks)
            __attached_backend.drawGlyphVector(((GlyphVectorHooks)g).backend, x, y);
        else VMLog.__assert(false, "not implemented yet");
    }
    
}
