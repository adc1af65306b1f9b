package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.Path2D;

import valvirel.host.awt.font.GlyphVectorBackend;

/**
 * Host side of a guest Graphics2D: wraps the host Graphics2D that does the drawing.
 */
@Inaccessible
public final class Graphics2DBackend {

	/**
	 * Host class of a Path2D.Double clip, against which the guest dispatches clip supplements.
	 */
	public static final Class Path2D_Double_class = Path2D.Double.class;

	Graphics2DBackend(Graphics2D hostGraphics, GraphicsEnvironmentBackend envBackend) {
		this.hostGraphics = hostGraphics;
		this.envBackend = envBackend;
	}

	/**
	 * The host Graphics2D, held by the guest as an opaque reference.
	 */
	public Object getHostGraphics2D() {
	    return hostGraphics;
    }

	public GraphicsEnvironmentBackend getGraphicsEnvironmentBackend() {
	    return envBackend;
    }

	public void drawGlyphVector(GlyphVectorBackend glyphVector, float x, float y) {
	    hostGraphics.drawGlyphVector((GlyphVector) glyphVector.getHostVector(), x, y);
    }

    private final Graphics2D hostGraphics;
    private final GraphicsEnvironmentBackend envBackend;
}
