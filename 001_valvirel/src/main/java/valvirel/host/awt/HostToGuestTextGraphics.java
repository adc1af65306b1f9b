/*
 * A Graphics2D that draws nothing and keeps no state. Almost every drawing, state, transform, clip
 * and image call only logs one stack frame through printCaller and then returns. Getters return
 * null and boolean queries return false. Callers see a working graphics object whose output is a
 * trace of which Graphics methods were invoked. The one exception is drawImage with an
 * AffineTransform, which prints a fixed marker instead of a frame.
 */
package valvirel.host.awt;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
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

import valvirel.host.io.ConsoleBackend;

public final
class	HostToGuestTextGraphics	extends Graphics2D
{
	/**
	 * Frame 0 of the trace is getStackTrace itself and frame 1 is this method, so frame 2 is
	 * normally the method of this class that called printCaller. The logged line therefore names
	 * the Graphics operation that was invoked, not the code that invoked it.
	 */
	private static void printCaller()
	{
		StackTraceElement	stackTrace[]=Thread.currentThread().getStackTrace();

		// A JVM may omit frames from getStackTrace, so the index is checked before use, and
		// "unknown" is printed when frame 2 is absent.
		if(stackTrace.length>2)
			ConsoleBackend.out_println("::: GRAPHICS -- "+stackTrace[2]);
		else
			ConsoleBackend.out_println("::: GRAPHICS -- unknown");
	}

	@Override
	public
	void	draw3DRect(int x, int y, int width, int height, boolean raised)
	{
		// Drawing calls in this class log and return; nothing is rendered and no argument is
		// checked.
		printCaller();
	}

	@Override
	public
	void	fill3DRect(int x, int y, int width, int height, boolean raised)
	{
		printCaller();
	}

	@Override
	public
	void	draw(Shape s)
	{
		printCaller();
	}

	@Override
	public
	boolean	drawImage(Image image,AffineTransform xform, ImageObserver filter)
	{
		// Unlike the other methods, this one skips printCaller, so its log line carries no frame
		// and cannot be told apart by method.
		ConsoleBackend.out_println(":::     ");
		// Under the Graphics contract, false tells the caller that the image is not yet fully
		// drawn.
		return false;
	}

	@Override
	public
	void	drawImage(BufferedImage image, BufferedImageOp filter, int x, int y)
	{
		printCaller();
	}

	@Override
	public
	void	drawRenderedImage(RenderedImage image, AffineTransform xform)
	{
		printCaller();
	}

	@Override
	public
	void	drawRenderableImage(RenderableImage image, AffineTransform xform)
	{
		printCaller();
	}

	@Override
	public
	void	drawString(String str, int x, int y)
	{
		// The string is ignored, including a null one, because only the caller frame is logged.
		printCaller();
	}

	@Override
	public
	void	drawString(String str, float x, float y)
	{
		printCaller();
	}

	@Override
	public
	void	drawString(AttributedCharacterIterator iterator, int x, int y)
	{
		printCaller();
	}

	@Override
	public
	void	drawString(AttributedCharacterIterator iterator, float x, float y)
	{
		printCaller();
	}

	@Override
	public
	void	drawGlyphVector(GlyphVector g, float x, float y)
	{
		printCaller();
	}

	@Override
	public
	void	fill(Shape s)
	{
		printCaller();
	}

	@Override
	public
	boolean	hit(Rectangle rect, Shape s, boolean onStroke)
	{
		printCaller();
		// No shape is ever reported as touching the rectangle.
		return false;
	}

	@Override
	public
	GraphicsConfiguration	getDeviceConfiguration()
	{
		printCaller();
		// Callers that ask for device details get null and must check for it before use.
		return null;
	}

	@Override
	public
	void	setComposite(Composite comp)
	{
		printCaller();
	}

	@Override
	public
	void	setPaint(Paint paint)
	{
		// Setters store nothing, so the matching getter still returns null after a call here.
		printCaller();
	}

	@Override
	public
	void	setStroke(Stroke s)
	{
		printCaller();
	}

	@Override
	public
	void	setRenderingHint(RenderingHints.Key hintKey, Object hintValue)
	{
		printCaller();
	}

	@Override
	public
	Object	getRenderingHint(RenderingHints.Key hintKey)
	{
		printCaller();
		return null;
	}

	@Override
	public
	void	setRenderingHints(Map<?,?> hints)
	{
		printCaller();
	}

	@Override
	public
	void	addRenderingHints(Map<?,?> hints)
	{
		printCaller();
	}

	@Override
	public
	RenderingHints	getRenderingHints()
	{
		printCaller();
		return null;
	}

	@Override
	public
	void	translate(int x, int y)
	{
		// Transform changes are not recorded; later drawing calls get no adjusted coordinates.
		printCaller();
	}

	@Override
	public
	void	translate(double tx, double ty)
	{
		printCaller();
	}

	@Override
	public
	void	rotate(double theta)
	{
		printCaller();
	}

	@Override
	public
	void	rotate(double theta, double x, double y)
	{
		printCaller();
	}

	@Override
	public
	void	scale(double sx, double sy)
	{
		printCaller();
	}

	@Override
	public
	void	shear(double shx, double shy)
	{
		printCaller();
	}

	@Override
	public
	void	transform(AffineTransform t)
	{
		printCaller();
	}

	@Override
	public
	void	setTransform(AffineTransform t)
	{
		printCaller();
	}

	@Override
	public
	AffineTransform	getTransform()
	{
		printCaller();
		// Returns null rather than an identity transform, so code that copies or inverts the
		// result must handle null.
		return null;
	}

	@Override
	public
	Paint	getPaint()
	{
		printCaller();
		return null;
	}

	@Override
	public
	Composite	getComposite()
	{
		printCaller();
		return null;
	}

	@Override
	public
	void	setBackground(Color color)
	{
		printCaller();
	}

	@Override
	public
	Color	getBackground()
	{
		printCaller();
		return null;
	}

	@Override
	public
	Stroke	getStroke()
	{
		printCaller();
		return null;
	}

	@Override
	public
	void	clip(Shape s)
	{
		printCaller();
	}

	@Override
	public
	FontRenderContext	getFontRenderContext()
	{
		printCaller();
		return null;
	}

	@Override
	public
	Graphics	create()
	{
		printCaller();
		// No child graphics is made. A caller that chains calls on the result, such as
		// create().dispose(), receives null here.
		return null;
	}

	@Override
	public
	Graphics	create(int x, int y, int width, int height)
	{
		printCaller();
		return null;
	}

	@Override
	public
	Color	getColor()
	{
		printCaller();
		return null;
	}

	@Override
	public
	void	setColor(Color c)
	{
		printCaller();
	}

	@Override
	public
	void	setPaintMode()
	{
		printCaller();
	}

	@Override
	public
	void	setXORMode(Color c1)
	{
		printCaller();
	}

	@Override
	public
	Font	getFont()
	{
		printCaller();
		// Font state is not kept, so font queries yield null even after setFont.
		return null;
	}

	@Override
	public
	void	setFont(Font font)
	{
		printCaller();
	}

	@Override
	public
	FontMetrics	getFontMetrics()
	{
		printCaller();
		// Text layout code that measures strings through these metrics gets null instead of a
		// metrics object.
		return null;
	}

	@Override
	public
	FontMetrics	getFontMetrics(Font f)
	{
		printCaller();
		return null;
	}

	@Override
	public
	Rectangle	getClipBounds()
	{
		printCaller();
		// A null clip bound is returned whether or not setClip or clipRect was called earlier.
		return null;
	}

	@Override
	public
	void	clipRect(int x, int y, int width, int height)
	{
		printCaller();
	}

	@Override
	public
	void	setClip(int x, int y, int width, int height)
	{
		printCaller();
	}

	@Override
	public
	Shape	getClip()
	{
		printCaller();
		return null;
	}

	@Override
	public
	void	setClip(Shape clip)
	{
		printCaller();
	}

	@Override
	public
	void	copyArea(int x, int y, int width, int height, int dx, int dy)
	{
		printCaller();
	}

	@Override
	public
	void	drawLine(int x1, int y1, int x2, int y2)
	{
		printCaller();
	}

	@Override
	public
	void	fillRect(int x, int y, int width, int height)
	{
		printCaller();
	}

	@Override
	public
	void	drawRect(int x, int y, int width, int height)
	{
		printCaller();
	}

	@Override
	public
	void	clearRect(int x, int y, int width, int height)
	{
		printCaller();
	}

	@Override
	public
	void	drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		printCaller();
	}

	@Override
	public
	void	fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		printCaller();
	}

	@Override
	public
	void	drawOval(int x, int y, int width, int height)
	{
		printCaller();
	}

	@Override
	public
	void	fillOval(int x, int y, int width, int height)
	{
		printCaller();
	}

	@Override
	public
	void	drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		printCaller();
	}

	@Override
	public
	void	fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		printCaller();
	}

	@Override
	public
	void	drawPolyline(int[] xPoints, int[] yPoints, int nPoints)
	{
		printCaller();
	}

	@Override
	public
	void	drawPolygon(int[] xPoints, int[] yPoints, int nPoints)
	{
		printCaller();
	}

	@Override
	public
	void	drawPolygon(Polygon p)
	{
		printCaller();
	}

	@Override
	public
	void	fillPolygon(int[] xPoints, int[] yPoints, int nPoints)
	{
		printCaller();
	}

	@Override
	public
	void	fillPolygon(Polygon p)
	{
		printCaller();
	}

	@Override
	public
	void	drawChars(char data[], int offset, int length, int x, int y)
	{
		printCaller();
	}

	@Override
	public
	void	drawBytes(byte data[], int offset, int length, int x, int y)
	{
		printCaller();
	}

	@Override
	public
	boolean	drawImage(Image img, int x, int y, ImageObserver observer)
	{
		printCaller();
		return false;
	}

	@Override
	public
	boolean	drawImage(Image img, int x, int y, int width, int height, ImageObserver observer)
	{
		printCaller();
		return false;
	}

	@Override
	public
	boolean	drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer)
	{
		printCaller();
		return false;
	}

	@Override
	public
	boolean	drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer)
	{
		printCaller();
		return false;
	}

	@Override
	public
	boolean	drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer)
	{
		printCaller();
		return false;
	}

	@Override
	public
	boolean	drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer)
	{
		printCaller();
		return false;
	}

	@Override
	public
	void	dispose()
	{
		// No resources are held, so dispose only logs.
		printCaller();
	}

	@Override
	public
	void	finalize()
	{
		// Invoked by the garbage collector as well as by direct calls, so log lines from here may
		// appear at unrelated times.
		printCaller();
	}

	@Override
	public
	String	toString()
	{
		printCaller();
		// Calling toString directly returns null, and that call is logged too.
		return null;
	}

	@Override
	public
	Rectangle	getClipRect()
	{
		printCaller();
		return null;
	}

	@Override
	public
	boolean	hitClip(int x, int y, int width, int height)
	{
		printCaller();
		// Painting code that uses hitClip to skip areas outside the clip treats every area as
		// outside.
		return false;
	}

	@Override
	public
	Rectangle	getClipBounds(Rectangle r)
	{
		printCaller();
		return null;
	}
}
