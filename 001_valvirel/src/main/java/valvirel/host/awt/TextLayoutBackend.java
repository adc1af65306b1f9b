/*
 * Wraps one java.awt.font.TextLayout behind an API that takes and returns plain Object, so callers
 * pass AWT values (fonts, render contexts, hit infos, transforms, shapes) untyped and the methods
 * cast them to the AWT type before delegating. A table built once at class load maps each public
 * TextAttribute constant's toString() form to the constant, so addAttribute can apply attributes
 * named by string to an AttributedString made by newAttributedString. A backend is built by
 * newInstance from either a string with a font or an AttributedString, and methods that yield
 * another layout (makeClone, getJustifiedLayout) wrap that result in a fresh backend. The
 * non-public TextLayout methods clone, handleJustify and ensureCache are reached through
 * MethodAccess descriptors, and Pair arguments carry a Rectangle2D in valueRef that is used as the
 * layout bounds.
 */
package valvirel.host.awt;

import sylara.misc.VMLog;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.font.FontRenderContext;
import java.awt.font.GraphicAttribute;
import java.awt.font.LayoutPath;
import java.awt.font.NumericShaper;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.font.TransformAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.HashMap;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

public final class TextLayoutBackend {

	/**
	 * Keyed by TextAttribute.toString(), not by the field name, so a lookup string must match that
	 * exact text form; filled only in the static block below and read-only afterwards.
	 */
	private final static HashMap<String, TextAttribute> TEXT_ATTRIBUTES = new HashMap<>();

	static {

		try {
			// initialize TEXT_ATTRIBUTES to fill index per attribute name
			Field[] currentAttributes = TextAttribute.class.getDeclaredFields();

			// Only public static fields whose declared type is exactly TextAttribute are taken,
			// which skips other constants on the class; field.get(null) works because those fields
			// are static.
			for (Field field : currentAttributes) {
				if (Modifier.isStatic(field.getModifiers())
						&& Modifier.isPublic(field.getModifiers())
						&& field.getType() == TextAttribute.class) {
					TextAttribute textAttribute = (TextAttribute) field.get(null);
					TEXT_ATTRIBUTES.put(textAttribute.toString(), textAttribute);
				}
			}
		}
		catch (Exception e) {
			// A reflection failure is reported and then rethrown as an Error, which fails class
			// initialization, so later uses of this class get NoClassDefFoundError instead of
			// running with a partial table.
			VMLog.__assert(false, e);
			throw new InternalError(e.getMessage());
		}
	}

	@SuppressWarnings("unused")
	private static void checkAttributeValueForBIST(TextAttribute key, Object value) {

		if (value == null) {
			return;
		}
		// Each branch fixes the value type accepted for a key, for example SIZE with a Float
		// passes the Number check while SIZE with a String is reported; a null value returns early
		// and is never checked.
		if (key == TextAttribute.FAMILY) {
			checkTypeForBIST(key, value, String.class);
		}
		else if (key == TextAttribute.WEIGHT
				|| key == TextAttribute.WIDTH
				|| key == TextAttribute.POSTURE
				|| key == TextAttribute.SIZE
				|| key == TextAttribute.JUSTIFICATION
				|| key == TextAttribute.TRACKING) {
			checkTypeForBIST(key, value, Number.class);
		}
		else if (key == TextAttribute.TRANSFORM) {
			checkTypeForBIST(key, value, TransformAttribute.class);
		}
		else if (key == TextAttribute.SUPERSCRIPT
				|| key == TextAttribute.UNDERLINE
				|| key == TextAttribute.BIDI_EMBEDDING
				|| key == TextAttribute.INPUT_METHOD_UNDERLINE
				|| key == TextAttribute.KERNING
				|| key == TextAttribute.LIGATURES) {
			checkTypeForBIST(key, value, Integer.class);
		}
		else if (key == TextAttribute.FONT) {
			checkTypeForBIST(key, value, Font.class);
		}
		else if (key == TextAttribute.CHAR_REPLACEMENT) {
			checkTypeForBIST(key, value, GraphicAttribute.class);
		}
		else if (key == TextAttribute.FOREGROUND
				|| key == TextAttribute.BACKGROUND) {
			checkTypeForBIST(key, value, Paint.class);
		}
		else if (key == TextAttribute.STRIKETHROUGH
				|| key == TextAttribute.RUN_DIRECTION
				|| key == TextAttribute.SWAP_COLORS) {
			checkTypeForBIST(key, value, Boolean.class);
		}
		else if (key == TextAttribute.INPUT_METHOD_HIGHLIGHT) {
			VMLog.__assert(false, "not done yet");
		}
		else if (key == TextAttribute.NUMERIC_SHAPING) {
			checkTypeForBIST(key, value, NumericShaper.class);
		}
		else {
			VMLog.__assert(false, "Unsupported text attribute");
		}
	}

	private static void checkTypeForBIST(TextAttribute key, Object value, @SuppressWarnings("rawtypes") Class acceptedType) {

		// isAssignableFrom accepts subclasses, so an Integer value passes a Number check, and a
		// null value is always accepted.
		if (value != null && !acceptedType.isAssignableFrom(value.getClass())) {
			VMLog.__assert(false, "Unsupported text attribute");
		}
	}

	/**
	 * Returns null for a name that is not in the table.
	 */
	public static TextAttribute toTextAttribute(String key) {
		return TEXT_ATTRIBUTES.get(key);
	}

	public static Object getAttributedCharacterIterator(Object host) {
		// Any argument other than an AttributedString yields null, with a self-test failure
		// recorded when AWT self-tests are enabled.
		if (host instanceof AttributedString) {
			return ((AttributedString) host).getIterator();
		}
		else {
			if (BuiltInSelfTest.AWT.isEnabled())
				BuiltInSelfTest.AWT.fail("AttributedString type is invalid '" + host + "'");
			return null;
		}
	}

	public static Object newTextHitInfo(int charIndex, boolean isLeadingEdge) {

		// For example newTextHitInfo(3, false) gives the trailing edge of character 3, and
		// newTextHitInfo(3, true) its leading edge.
		return (isLeadingEdge ? TextHitInfo.leading(charIndex) : TextHitInfo.trailing(charIndex));
	}

	public static boolean isLeadingEdge(Object hitInfo) {
		return ((TextHitInfo) hitInfo).isLeadingEdge();
	}

	public static int getCharIndex(Object hitInfo) {
		return ((TextHitInfo) hitInfo).getCharIndex();
	}

	// backend fields

	private final TextLayout hostLayout;

	/**
	 * The descriptors are static and shared by every instance; clone and handleJustify are
	 * protected on their classes, hence the reflective route.
	 */
	private static MethodAccess cloneAccess = new MethodAccess("java/lang/Object.clone()Ljava/lang/Object;");
	private static MethodAccess handleJustifyAccess = new MethodAccess("java/awt/font/TextLayout.handleJustify(F)V");
	
	/**
	 * Created on the first ensureCache() call, not at class load.
	 */
	private static MethodAccess ensureCache;
	
	public TextLayoutBackend(TextLayout hostLayout) {
		this.hostLayout = hostLayout;
	}

	public static Object newAttributedString(String text) {
		return new AttributedString(text);
	}

	public static void addAttribute(Object attrString, int beginIndex, int endIndex, String key, Object value) {

		TextAttribute textAttribute = toTextAttribute(key);
		// A key with no matching attribute is dropped silently; range checks on beginIndex
		// (inclusive) and endIndex (exclusive) are left to AttributedString.
		if (textAttribute != null) {
			((AttributedString) attrString).addAttribute(textAttribute, value, beginIndex, endIndex);
		}
	}

	public static Object newFontRenderContext(Object transform, boolean aa, boolean fm) {
		return new FontRenderContext((AffineTransform) transform, aa, fm);
	}

	public static TextLayoutBackend newInstance(String string, Object font, Object frc) {

		TextLayout host = new TextLayout(string, (Font) font, (FontRenderContext) frc);
		return new TextLayoutBackend(host);
	}

	public static TextLayoutBackend newInstance(Object iterator, Object frc) {

		// The argument must be an AttributedString, not an iterator; its iterator is taken here.
		AttributedCharacterIterator acIterator = ((AttributedString) iterator).getIterator();
		TextLayout host = new TextLayout(acIterator, (FontRenderContext) frc);
		return new TextLayoutBackend(host);
	}

	public static TextLayoutBackend newInstance(String string, Object font, Pair pfrc, boolean aa, boolean fm) {
		VMLog.__assert(false, "not done yet");
		return null;
	}

	/**
	 * Get layout outline.
	 * 
	 * @param at
	 *            The transform
	 * @return The outline's Shape
	 */
	public Object getOutline(Object at) {

		return hostLayout.getOutline((AffineTransform) at);
	}

	private static TextLayoutBackend newBackend(TextLayout host) {
		// Passing null through as null means a null layout from the host yields null instead of a
		// backend wrapping null.
		if (host == null)
			return null;
		return new TextLayoutBackend(host);
	}

	/**
	 * TextLayout clone method. Not part of the public API
	 * 
	 * @return the TextLayout clone
	 */
	public TextLayoutBackend makeClone() {

		// Object.clone is invoked on the wrapped layout, and the copy gets its own backend; this
		// backend keeps its original layout.
		Object host = cloneAccess.invoke(hostLayout);
		return newBackend((TextLayout) host);
	}

	public TextLayoutBackend getJustifiedLayout(float justificationWidth) {

		// The host returns a new justified layout and leaves this one as it is.
		TextLayout host = hostLayout.getJustifiedLayout(justificationWidth);
		return newBackend(host);
	}

	public void handleJustify(float justificationWidth) {
		// Unlike getJustifiedLayout, this acts on the wrapped layout itself; the width is boxed
		// because the reflective invoke takes objects.
		handleJustifyAccess.invoke(hostLayout, new Float(justificationWidth));
	}

	public byte getBaseline() {
		return hostLayout.getBaseline();
	}

	public float[] getBaselineOffsets() {
		return hostLayout.getBaselineOffsets();
	}

	public float getAdvance() {
		return hostLayout.getAdvance();
	}

	public float getVisibleAdvance() {
		return hostLayout.getVisibleAdvance();
	}

	public float getAscent() {
		return hostLayout.getAscent();
	}

	public float getDescent() {
		return hostLayout.getDescent();
	}

	public float getLeading() {
		return hostLayout.getLeading();
	}

	public Object getBounds() {
		return hostLayout.getBounds();
	}

	public Object getPixelBounds(Object frc, float x, float y) {
		FontRenderContext hostFrc = (FontRenderContext) frc;
		return hostLayout.getPixelBounds(hostFrc, x, y);
	}

	public boolean isLeftToRight() {
		return hostLayout.isLeftToRight();
	}

	public boolean isVertical() {
		return hostLayout.isVertical();
	}

	public int getCharacterCount() {
		return hostLayout.getCharacterCount();
	}

	public float[] getCaretInfo(Object hitInfo, Pair rpbounds) {
		// rpbounds.valueRef must hold a Rectangle2D, else the cast throws ClassCastException; the
		// same holds for every Pair-taking overload below.
		return hostLayout.getCaretInfo((TextHitInfo) hitInfo, (Rectangle2D) rpbounds.valueRef);
	}

	public float[] getCaretInfo(Object hitInfo) {
		return hostLayout.getCaretInfo((TextHitInfo) hitInfo);
	}

	public Object getNextRightHit(Object hitInfo) {
		return hostLayout.getNextRightHit((TextHitInfo) hitInfo);
	}

	public Object getNextRightHit(int offset) {
		return hostLayout.getNextRightHit(offset);
	}

	public Object getNextLeftHit(Object hitInfo) {
		return hostLayout.getNextLeftHit((TextHitInfo) hitInfo);
	}

	public Object getNextLeftHit(int offset) {
		return hostLayout.getNextLeftHit(offset);
	}

	public Object getVisualOtherHit(Object hitInfo) {
		return hostLayout.getVisualOtherHit((TextHitInfo) hitInfo);
	}

	public Object getCaretShape(Object hitInfo, Pair rpbounds) {

		Rectangle2D bounds = (Rectangle2D) rpbounds.valueRef;
		return hostLayout.getCaretShape((TextHitInfo) hitInfo, bounds);
	}

	public Object getCaretShape(Object hitInfo) {
		return hostLayout.getCaretShape((TextHitInfo) hitInfo);
	}

	public byte getCharacterLevel(int offset) {
		return hostLayout.getCharacterLevel(offset);
	}

	public Object[] getCaretShapes(int offset, Pair rpbounds) {

		Rectangle2D bounds = (Rectangle2D) rpbounds.valueRef;
		return hostLayout.getCaretShapes(offset, bounds);
	}

	public Object[] getCaretShapes(int offset) {
		return hostLayout.getCaretShapes(offset);
	}

	public int[] getLogicalRangesForVisualSelection(Object firstEndpoint, Object secondEndpoint) {
		return hostLayout.getLogicalRangesForVisualSelection((TextHitInfo) firstEndpoint,
				(TextHitInfo) secondEndpoint);
	}

	public Object getVisualHighlightShape(Object firstEndpoint, Object secondEndpoint, Pair rpbounds) {

		Rectangle2D bounds = (Rectangle2D) rpbounds.valueRef;
		return hostLayout.getVisualHighlightShape((TextHitInfo) firstEndpoint, (TextHitInfo) secondEndpoint, bounds);
	}

	public Object getVisualHighlightShape(Object firstEndpoint, Object secondEndpoint) {
		return hostLayout.getVisualHighlightShape((TextHitInfo) firstEndpoint, (TextHitInfo) secondEndpoint);
	}

	public Object getLogicalHighlightShape(int firstEndpoint, int secondEndpoint, Pair rpbounds) {

		Rectangle2D bounds = (Rectangle2D) rpbounds.valueRef;
		return hostLayout.getLogicalHighlightShape(firstEndpoint, secondEndpoint, bounds);
	}

	public Object getLogicalHighlightShape(int beginOffset, int endOffset) {
		return hostLayout.getLogicalHighlightShape(beginOffset, endOffset);
	}

	public Object getBlackBoxBounds(int firstEndpoint, int secondEndpoint) {
		return hostLayout.getBlackBoxBounds(firstEndpoint, secondEndpoint);
	}

	public Object hitTestChar(float x, float y, Pair rpbounds) {

		Rectangle2D bounds = (Rectangle2D) rpbounds.valueRef;
		return hostLayout.hitTestChar(x, y, bounds);
	}

	public Object hitTestChar(float x, float y) {
		return hostLayout.hitTestChar(x, y);
	}

	@Override
	public int hashCode() {
		// Hashing and equality both go through the wrapped layout, so two backends over equal
		// layouts are equal and share a hash code.
		return hostLayout.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TextLayoutBackend) {
			return hostLayout.equals(((TextLayoutBackend) obj).hostLayout);
		}
		// A non-backend argument is compared with the layout directly, so a bare TextLayout equal
		// to the wrapped one also matches.
		return hostLayout.equals(obj);
	}

	/**
	 * Chosen at compile time when the argument's static type is TextLayoutBackend; null gives
	 * false.
	 */
	public boolean equals(TextLayoutBackend tlb) {
		if (tlb != null) {
			return hostLayout.equals(tlb.hostLayout);
		}
		return false;
	}

	@Override
	public String toString() {
		return hostLayout.toString();
	}

	/**
	 * Draw the {@link TextLayout} backend.
	 * 
	 * @param g2dBackend
	 *            the graphics object
	 */
	public void drawDirectToBackend(Graphics2DBackend g2dBackend, float x, float y) {
		// x and y are the layout origin, passed unchanged to TextLayout.draw on the host
		// Graphics2D taken from the backend.
		hostLayout.draw((Graphics2D) g2dBackend.getHostGraphics2D(), x, y);
	}

	public void drawToUnknownGraphics(Object graphics, float x, float y) {
		// Draws nothing; the graphics type is only reported through the log and the AWT self-test.
		VMLog.__assert(false, "graphics type not support yet=" + graphics.getClass());
		BuiltInSelfTest.AWT.failIfEnabled("Graphics type not supported yet=" + graphics.getClass());
	}

	public static boolean pointToPath(Object lpath, Object pt, Object cpt) {
		// Static helpers on a LayoutPath; the converted point is written into cpt, which the
		// caller must supply.
		return ((LayoutPath) lpath).pointToPath((Point2D) pt, (Point2D) cpt);
	}

	public static void pathToPoint(Object lpath, Object pt, boolean preceding, Object cpt) {
		((LayoutPath) lpath).pathToPoint((Point2D) pt, preceding, (Point2D) cpt);
	}

	public Object getLayoutPath() {
		return hostLayout.getLayoutPath();
	}

	public void hitToPoint(Object hitInfo, Object cpt) {
		// The location of the hit is written into cpt.
		hostLayout.hitToPoint((TextHitInfo) hitInfo, (Point2D) cpt);
	}

	public void ensureCache() {

		// Looked up with the AWT self-test context on first use, and then invoked only when
		// isSupported() reports true, so otherwise the call does nothing.
		if (ensureCache == null)
			ensureCache = new MethodAccess(BuiltInSelfTest.AWT, "java/awt/font/TextLayout.ensureCache()V");
		if (ensureCache.isSupported())
			ensureCache.invoke(hostLayout);
	}
}
