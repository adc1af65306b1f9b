/*
 * Backs the guest java.awt.font.TextLayout with a host-side TextLayoutBackend kept in each
 * instance's Tag. The constructor hooks validate their arguments, convert strings, fonts,
 * attributed text and the FontRenderContext into host objects, and store the new backend in
 * tag.reference. The query and drawing hooks read that backend back through getBackend or
 * tag.reference and forward the call. Arguments crossing to the host, such as TextHitInfo,
 * Rectangle2D, AffineTransform and Point2D, are converted on the way in, and host hits, shapes and
 * rectangles are rebuilt as guest objects on the way out. Layouts made by clone and justification
 * are allocated directly and given their backend the same way, so every forwarding hook assumes
 * the tag was filled first.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.font.TransformAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Map;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.handle.lang.ClassHandle;
import valvirel.host.awt.HostGraphicsConverters;
import valvirel.host.awt.TextLayoutBackend;
import valvirel.host.jvc.BootInfo;

import sun.font.DelegatingShape;

/**
 * Implements guest <code>java.awt.font.TextLayout</code> by embedding a backend instance in each TextLayout by tagging fields
 * @see valvirel.core.recompiler.Tag
 */
public final class TextLayoutHooks {
    /**
     * Handles to TextAttribute constants that toHostAttributeValue compares against only after
     * isSupported returns true. Each is read with getObject(null) and then compared by identity
     * with the incoming attribute.
     */
    private static final FieldAccess<TextAttribute> KERNING   = new FieldAccess<TextAttribute>(BuiltInSelfTest.AWT, "java/awt/font/TextAttribute.KERNING");
    private static final FieldAccess<TextAttribute> LIGATURES = new FieldAccess<TextAttribute>(BuiltInSelfTest.AWT, "java/awt/font/TextAttribute.LIGATURES");
    private static final FieldAccess<TextAttribute> TRACKING  = new FieldAccess<TextAttribute>(BuiltInSelfTest.AWT, "java/awt/font/TextAttribute.TRACKING");


    /**
     * Converts a guest <code>AttributedCharacterIterator</code> to an equivalent <code>Object</code> for a host <code>AttributedCharacterIterator</code>
     *
     * @param iterator  a guest <code>AttributedCharacterIterator</code>
     * @return an <code>Object</code> for a host <code>AttributedCharacterIterator</code>, <code>null</code> for a <code>null<code> iterator
     */
    static Object toHostAttributedCharacterIterator(AttributedCharacterIterator iterator) {
        // Builds the host AttributedString first and then asks the backend for an iterator over
        // it. A null string only comes from a null input iterator, so that null is passed straight
        // through.
        Object        attrStringRef = toHostAttributedString(iterator);

        if (attrStringRef == null) {
            return null;
        }

        return TextLayoutBackend.getAttributedCharacterIterator(attrStringRef);
    }

    /**
     * Converts a guest <code>AttributedCharacterIterator</code> to an equivalent <code>Object</code> for a host <code>AttributedString</code>
     *
     * @param iterator  a guest <code>AttributedCharacterIterator</code>
     * @return an <code>Object</code> for a host <code>AttributedString</code>, <code>null</code> for a <code>null<code> iterator
     */
    static Object toHostAttributedString(AttributedCharacterIterator iterator) {
        if (iterator == null) {
            return null;
        }


        // Offsets sent to the host are made relative to beginIndex, because the host string starts
        // at index 0. For an iterator over indices 3 to 8, count is 5.
        int    beginIndex = iterator.getBeginIndex();
        int    count      = iterator.getEndIndex() - beginIndex;


        iterator.first();

        char[] characters = new char[count];

        int    i          = 0;

        // Copies characters from first() until DONE, filling the array in order. If begin equals
        // end, first() returns DONE at once and the host string is empty.
        for (char c = iterator.first(); c != AttributedCharacterIterator.DONE; c = iterator.next()) {
            characters[i++] = c;
        }

        // Repositions at the first character. The runs of each attribute below are walked from
        // this position to the end index.
        iterator.first();


        // The host string holds only the characters. Attributes are added to it run by run in the
        // loop below.
        Object attrStringRef = TextLayoutBackend.newAttributedString(new String(characters));

        // Each attribute key is walked on its own, so runs of different attributes may overlap.
        // getRunStart and getRunLimit are always taken for that single attribute.
        for (AttributedCharacterIterator.Attribute a : iterator.getAllAttributeKeys()) {
            String      key           = a.toString();
            // Starts at first() and jumps to the current run limit on each pass, so each run of a
            // gets exactly one addAttribute call. Runs where a is absent have a null value, and
            // toHostAttributeValue returns null for them.
            for (iterator.first(); iterator.getIndex() < iterator.getEndIndex(); iterator.setIndex(iterator.getRunLimit(a))) {
                // Example: with beginIndex 3 and a run of a covering indices 5 to 7, the host
                // range is start 2, end 4.
                int         start         = iterator.getRunStart(a) - beginIndex;
                int         end           = iterator.getRunLimit(a) - beginIndex;
                Object      hostAttrValue = toHostAttributeValue(a, iterator.getAttribute(a));


                TextLayoutBackend.addAttribute(attrStringRef, start, end, key, hostAttrValue);
            }
        }


        return attrStringRef;
    }

    /**
     * Converts a guest attribute value to an equivalent <code>Object</code> for the host
     *
     * @param attribute     a guest <code>AttributedCharacterIterator.Attribute</code>
     * @param attrValue     the guest value corresponding to <code>attribute<code>
     * @return an <code>Object</code> for the host value of <code>attribute</code>
     */
    public static Object toHostAttributeValue(AttributedCharacterIterator.Attribute attribute, Object attrValue) {
        // A missing value needs no conversion, so it returns null before any attribute is matched.
        if (attrValue == null) {
            return null;
        }

        // Attributes are matched by identity against the TextAttribute constants. Each branch
        // checks the value's class with checkAttributeValue, so a value of the wrong class yields
        // null instead of a ClassCastException.
        if (attribute == TextAttribute.FAMILY) {
            return checkAttributeValue(attrValue, String.class);
        } else if (attribute == TextAttribute.WEIGHT  ||
                   attribute == TextAttribute.WIDTH   ||
                   attribute == TextAttribute.POSTURE ||
                   attribute == TextAttribute.SIZE    ||
                   attribute == TextAttribute.JUSTIFICATION ||
                   (TRACKING.isSupported() && attribute == TRACKING.getObject(null))) {
            // WEIGHT, WIDTH, POSTURE, SIZE, JUSTIFICATION and, where supported, TRACKING accept
            // any Number unchanged. For example, a Float of 2.0 for WEIGHT is passed through as
            // is.
            return checkAttributeValue(attrValue, Number.class);
        } else if (attribute == TextAttribute.TRANSFORM) {
            // checkAttributeValue returns null for a value that is not a TransformAttribute, and
            // the cast of that null is handled just below.
            TransformAttribute transformAttribute = (TransformAttribute)checkAttributeValue(attrValue, TransformAttribute.class);
            if (transformAttribute == null) {
                return null;
            }

            // The guest transform inside the attribute is mapped to a host AffineTransform, and
            // the host reference is returned.
            return GuestGraphicsConverters.lookupAffineTransform(transformAttribute.getTransform(), true).valueRef;
        } else if (attribute == TextAttribute.SUPERSCRIPT ||
                       attribute == TextAttribute.UNDERLINE ||
                       attribute == TextAttribute.BIDI_EMBEDDING ||
                       attribute == TextAttribute.INPUT_METHOD_UNDERLINE ||
                       (KERNING.isSupported()   && attribute == KERNING.getObject(null)) ||
                       (LIGATURES.isSupported() && attribute == LIGATURES.getObject(null))) {
            // These attributes accept only Integer values. Integer 1 passes, while a Float 1.0
            // fails the class check and gives null.
            return checkAttributeValue(attrValue, Integer.class);
        } else if (attribute == TextAttribute.FONT) {
            Font font = (Font)checkAttributeValue(attrValue, Font.class);
            if (font == null) {
                return null;
            }

            // The guest Font is mapped to its host counterpart through the converters.
            return GuestGraphicsConverters.lookupFont(font).valueRef;
        } else if (attribute == TextAttribute.CHAR_REPLACEMENT) {
            VMLog.__assert(false, "not done yet");
        } else if (attribute == TextAttribute.FOREGROUND ||
                   attribute == TextAttribute.BACKGROUND) {
            Paint paint = (Paint)checkAttributeValue(attrValue, Paint.class);
            if (paint == null) {
                return null;
            }

            // Foreground and background paints are both mapped to host paints the same way.
            return GuestGraphicsConverters.lookupPaint(paint).valueRef;
        } else if (attribute == TextAttribute.STRIKETHROUGH ||
                   attribute == TextAttribute.RUN_DIRECTION ||
                   attribute == TextAttribute.SWAP_COLORS) {
            // Only Boolean values pass for these three attributes.
            return checkAttributeValue(attrValue, Boolean.class);
        } else if (attribute == TextAttribute.NUMERIC_SHAPING) {
            VMLog.__assert(false, "not done yet");
        } else if (attribute == TextAttribute.INPUT_METHOD_HIGHLIGHT) {
            VMLog.__assert(false, "not done yet");
        } else {
            // An unmatched attribute is reported only when getClassLoaderSafe finds no class
            // loader for its class and the AWT self test is enabled. Attributes from other loaders
            // fall through silently. Either way the method ends in the final null.
            if (ClassHandle.getClassLoaderSafe(attribute.getClass()) == null &&
                BuiltInSelfTest.AWT.isEnabled()) {
                BuiltInSelfTest.AWT.failIfEnabled("Unsupported text attribute '" + attribute + "' loaded by '" + attribute.getClass().getClassLoader() + "' with value '" + attrValue + "' loaded by '" + attrValue.getClass().getClassLoader() + "'");
            }
        }

        // no conversion implemented for this attribute or the attribute is unknown
        return null;
    }

    /**
     * Returns attributeValue when it is an instance of attributeValueClass, otherwise null.
     * isAssignableFrom on the runtime class accepts subclasses, so an Integer passes a Number
     * check.
     */
    private static Object checkAttributeValue(Object attributeValue, Class attributeValueClass) {
        if (attributeValue == null || !attributeValueClass.isAssignableFrom(attributeValue.getClass())) {
            return null;
        }

        return attributeValue;
    }

    /**
     * Converts a guest <code>FontRenderContext</code> to an equivalent <code>Object</code> for a host <code>FontRenderContext</code>
     *
     * @param frc   a guest <code>FontRenderContext</code>
     * @return an <code>Object</code> for a host <code>FontRenderContext</code>, <code>null</code> for a <code>null</code> <code>frc</code>
     */
    static Object toHostFontRenderContext(FontRenderContext frc) {
        if (frc == null) {
            return null;
        }

        // The transform, anti-aliasing flag and fractional-metrics flag define a
        // FontRenderContext. They are read from the guest and used to rebuild one on the host,
        // with the transform converted first.
        AffineTransform af  = frc.getTransform();
        boolean         aa  = frc.isAntiAliased();
        boolean         ffm = frc.usesFractionalMetrics();

        Object hostAf = GuestGraphicsConverters.lookupAffineTransform(af, true).valueRef;

        return TextLayoutBackend.newFontRenderContext(hostAf, aa, ffm);
    }

    /**
     * Makes a guest <code>TextLayout</code> from a host <code>TextLayout</code>
     *
     * @param layout a host <code>TextLayout</code> backend
     */
    static TextLayout make(TextLayoutBackend layout) {
        // Allocates through UnsafeUtils.allocateInstance and sets the tag directly. The guest
        // object is wired to an existing backend instead of going through a constructor hook that
        // would create a new one.
        TextLayout t = (TextLayout)UnsafeUtils.allocateInstance(TextLayout.class);
        TagAccessor.getTag(t).reference = layout;

        return t;
    }


    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.<init>(Ljava/lang/String;Ljava/awt/Font;Ljava/awt/font/FontRenderContext;)V")
    public static void TextLayout_init(Tag tag, TextLayout __this, String string, Font font, FontRenderContext frc) {
        // Checks run in the order font, null string, empty string, so a call with both font and
        // string null reports the font.
        if (font == null)  {
            throw new IllegalArgumentException("Null font passed to TextLayout constructor.");
        }
        if (string == null) {
            throw new IllegalArgumentException("Null string passed to TextLayout constructor.");
        }
        if (string.length() == 0) {
            throw new IllegalArgumentException("Zero length string passed to TextLayout constructor.");
        }

        // The font is mapped to its host counterpart, and the context goes through
        // toHostFontRenderContext, which turns a null frc into null. The new backend becomes the
        // tag's reference, which every later hook reads.
        tag.reference = TextLayoutBackend.newInstance(string, GuestGraphicsConverters.lookupFont(font).valueRef, toHostFontRenderContext(frc));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.<init>(Ljava/text/AttributedCharacterIterator;Ljava/awt/font/FontRenderContext;)V")
    public static void TextLayout_init(Tag tag, TextLayout __this, AttributedCharacterIterator text, FontRenderContext frc) {
        if (text == null)  {
            throw new IllegalArgumentException("Null iterator passed to TextLayout constructor.");
        }
        // An iterator whose begin equals its end has no characters, for example begin 4 and end 4.
        if (text.getBeginIndex() == text.getEndIndex()) {
            throw new IllegalArgumentException("Zero length iterator passed to TextLayout constructor.");
        }

        // The iterator's text and attribute runs are copied into a host AttributedString that the
        // backend is built from.
        tag.reference = TextLayoutBackend.newInstance(toHostAttributedString(text), toHostFontRenderContext(frc));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.<init>(Ljava/lang/String;Ljava/util/Map;Ljava/awt/font/FontRenderContext;)V")
    public static void TextLayout_init(Tag tag, TextLayout __this, String string, Map font, FontRenderContext frc) {
        // Checks run in the order string, map, empty string.
        if (string == null) {
            throw new IllegalArgumentException("Null string passed to TextLayout constructor.");
        }
        if (font == null) {
            throw new IllegalArgumentException("Null map passed to TextLayout constructor.");
        }
        if (string.length() == 0) {
            throw new IllegalArgumentException("Zero length string passed to TextLayout constructor.");
        }

        // Builds an attribute-free iterator over the string and reuses the iterator constructor
        // hook with the same tag, which sets tag.reference.
        TextLayout_init(tag, __this, new AttributedString(string).getIterator(), frc);

        if (BuiltInSelfTest.AWT.isEnabled()) {
            BuiltInSelfTest.AWT.fail("Map of AttributedCharacterIterator.Attributes ignored");
        }
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.<init>(Ljava/awt/font/TextLine;B[F[F)V")
    public static void TextLayout_init(Tag tag, TextLayout __this, Object textLine, byte baseline, float[] baselineOffsets, float[] values) {
        VMLog.__assert(false, "not done yet");
    }


    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.ensureCache()V")
    public static void ensureCache(Tag tag, TextLayout __this) {
        ((TextLayoutBackend)tag.reference).ensureCache();
    }

    /**
     * Insertion indices from 0 to the character count, inclusive, are accepted. With 5 characters,
     * TextHitInfo.trailing(4) has insertion index 5 and passes, while trailing(5) has 6 and
     * throws. The count comes from the backend, so the tag must already hold one.
     */
    private static void checkTextHit(Tag tag, TextLayout __this, TextHitInfo hit) {
        if (hit == null) {
            throw new IllegalArgumentException("TextHitInfo is null.");
        }
        if (hit.getInsertionIndex() < 0 || hit.getInsertionIndex() > getCharacterCount(tag, __this)) {
            throw new IllegalArgumentException("TextHitInfo is out of range");
        }
    }



    /**
     * Casts the tag reference. A tag never set by a constructor hook, make or makeNew gives null
     * here.
     */
    static TextLayoutBackend getBackend(Tag tag) {
        return (TextLayoutBackend)tag.reference;
    }

    private static void setBackend(Tag tag, TextLayoutBackend backend) {
        tag.reference = backend;
    }


    /**
     * Same wiring as make, used by clone and getJustifiedLayout to give a new guest layout a
     * backend derived from an existing one.
     */
    private static TextLayout makeNew(TextLayoutBackend backend) {
        Object newTextLayout = UnsafeUtils.allocateInstance(TextLayout.class);
        TagAccessor.getTag(newTextLayout).reference = backend;

        return (TextLayout)newTextLayout;
    }

    @MethodHookFor(override = true, method = "java/awt/font/TextLayout.clone()Ljava/lang/Object;")
    public static Object clone(Tag tag, TextLayout __this) {
        // The clone is a fresh guest object whose tag points at the backend returned by makeClone.
        return makeNew(getBackend(tag).makeClone());
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getJustifiedLayout(F)Ljava/awt/font/TextLayout;")
    public static TextLayout getJustifiedLayout(Tag tag, TextLayout __this, float justificationWidth) {
        TextLayoutBackend backend = getBackend(tag).getJustifiedLayout(justificationWidth);

        // The backend signals that justification changed nothing by returning itself. The identity
        // check then returns this layout instead of allocating a new one.
        if (backend == getBackend(tag)) { // nothing changed
            return __this;
        }

        return makeNew(backend);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.handleJustify(F)V")
    public static void handleJustify(Tag tag, TextLayout __this, float justificationWidth) {
        getBackend(tag).handleJustify(justificationWidth);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getBaseline()B")
    public static byte getBaseline(Tag tag, TextLayout __this) {
        return getBackend(tag).getBaseline();
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getBaselineOffsets()[F")
    public static float[] getBaselineOffsets(Tag tag, TextLayout __this) {
        return getBackend(tag).getBaselineOffsets();
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getAdvance()F")
    public static float getAdvance(Tag tag, TextLayout __this) {
        return getBackend(tag).getAdvance();
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getVisibleAdvance()F")
    public static float getVisibleAdvance(Tag tag, TextLayout __this) {
        return getBackend(tag).getVisibleAdvance();
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getAscent()F")
    public static float getAscent(Tag tag, TextLayout __this) {
        return getBackend(tag).getAscent();
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getDescent()F")
    public static float getDescent(Tag tag, TextLayout __this) {
        return getBackend(tag).getDescent();
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getLeading()F")
    public static float getLeading(Tag tag, TextLayout __this) {
        return getBackend(tag).getLeading();
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getBounds()Ljava/awt/geom/Rectangle2D;")
    public static Rectangle2D getBounds(Tag tag, TextLayout __this) {
        // The host Rectangle2D from the backend is rebuilt as a guest Rectangle2D.
        return GuestGraphicsConverters.makeRectangle2D(getBackend(tag).getBounds());
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getPixelBounds(Ljava/awt/font/FontRenderContext;FF)Ljava/awt/Rectangle;")
    public static Rectangle getPixelBounds(Tag tag, TextLayout __this, FontRenderContext frc, float x, float y) {
        // The context is converted first, with a null frc passed on as null. The host Rectangle
        // result is then rebuilt as a guest Rectangle.
        return GuestGraphicsConverters.makeRectangle(getBackend(tag).getPixelBounds(toHostFontRenderContext(frc), x, y));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.isLeftToRight()Z")
    public static boolean isLeftToRight(Tag tag, TextLayout __this) {
        return getBackend(tag).isLeftToRight();
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.isVertical()Z")
    public static boolean isVertical(Tag tag, TextLayout __this) {
        return getBackend(tag).isVertical();
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getCharacterCount()I")
    public static int getCharacterCount(Tag tag, TextLayout __this) {
        return getBackend(tag).getCharacterCount();
    }



    /**
     * Converts a guest TextHitInfo to an equivalent host TextHitInfo
     *
     * @param textHitInfo   a TextHitInfo
     * @return a host TextHitInfo for textHitInfo, <code>null</code> for <code>null</code> textHitInfo
     */
    public static Object toHostTextHitInfo(TextHitInfo textHitInfo) {
        if (textHitInfo == null) {
            return null;
        }

        // Only the character index and the edge are carried over, and these two fully define a
        // TextHitInfo. For example, trailing(2) becomes a host hit with index 2 and isLeadingEdge
        // false.
        int hostCharIndex = textHitInfo.getCharIndex();
        boolean hostIsLeadingEdge = textHitInfo.isLeadingEdge();


        return TextLayoutBackend.newTextHitInfo(hostCharIndex, hostIsLeadingEdge);
    }

    /**
     * Converts a host TextHitInfo to an equivalent guest TextHitInfo
     *
     * @param textHitInfo   a host TextHitInfo
     * @return a guest TextHitInfo for textHitInfo, <code>null</code> for <code>null</code> textHitInfo
     */
    public static TextHitInfo toGuestTextHitInfo(Object textHitInfo) {
        if (textHitInfo == null) {
            return null;
        }

        // The host edge picks the factory. A host leading hit at index 3 becomes
        // TextHitInfo.leading(3), and any other hit becomes trailing at the same index.
        if (TextLayoutBackend.isLeadingEdge(textHitInfo)) {
            return TextHitInfo.leading(TextLayoutBackend.getCharIndex(textHitInfo));
        }

        return TextHitInfo.trailing(TextLayoutBackend.getCharIndex(textHitInfo));
    }





    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getCaretInfo(Ljava/awt/font/TextHitInfo;Ljava/awt/geom/Rectangle2D;)[F")
    public static float[] getCaretInfo(Tag tag, TextLayout __this, TextHitInfo hit, Rectangle2D bounds) {
        // Validation comes before conversion, so an out-of-range hit throws a guest
        // IllegalArgumentException before the host is reached.
        checkTextHit(tag, __this, hit);

        // The bounds rectangle is mapped to a host Rectangle2D for the backend call.
        return getBackend(tag).getCaretInfo(toHostTextHitInfo(hit), GuestGraphicsConverters.lookupRectangle2D(bounds, true));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getCaretInfo(Ljava/awt/font/TextHitInfo;)[F")
    public static float[] getCaretInfo(Tag tag, TextLayout __this, TextHitInfo hit) {
        checkTextHit(tag, __this, hit);

        return getBackend(tag).getCaretInfo(toHostTextHitInfo(hit));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getNextRightHit(Ljava/awt/font/TextHitInfo;)Ljava/awt/font/TextHitInfo;")
    public static TextHitInfo getNextRightHit(Tag tag, TextLayout __this, TextHitInfo hit) {
        checkTextHit(tag, __this, hit);

        return toGuestTextHitInfo(getBackend(tag).getNextRightHit(toHostTextHitInfo(hit)));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getNextRightHit(ILjava/awt/font/TextLayout$CaretPolicy;)Ljava/awt/font/TextHitInfo;")
    public static TextHitInfo getNextRightHit(Tag tag, TextLayout __this, int offset, TextLayout.CaretPolicy policy) {
        // Offsets from 0 to the character count are valid, including the count itself. Offset is
        // checked before policy, so the offset error wins when both arguments are bad.
        if (offset < 0 || offset > getCharacterCount(tag, __this)) {
            throw new IllegalArgumentException("Offset out of bounds in TextLayout.getNextRightHit()");
        }
        if (policy == null) {
            throw new IllegalArgumentException("Null CaretPolicy passed to TextLayout.getNextRightHit()");
        }

        // Once both checks pass, the offset-only hook makes the backend call and converts the
        // returned hit.
        return getNextRightHit(tag, __this, offset);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getNextRightHit(I)Ljava/awt/font/TextHitInfo;")
    public static TextHitInfo getNextRightHit(Tag tag, TextLayout __this, int offset) {
        return toGuestTextHitInfo(getBackend(tag).getNextRightHit(offset));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getNextLeftHit(Ljava/awt/font/TextHitInfo;)Ljava/awt/font/TextHitInfo;")
    public static TextHitInfo getNextLeftHit(Tag tag, TextLayout __this, TextHitInfo hit) {
        checkTextHit(tag, __this, hit);

        return toGuestTextHitInfo(getBackend(tag).getNextLeftHit(toHostTextHitInfo(hit)));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getNextLeftHit(ILjava/awt/font/TextLayout$CaretPolicy;)Ljava/awt/font/TextHitInfo;")
    public static TextHitInfo getNextLeftHit(Tag tag, TextLayout __this, int offset, TextLayout.CaretPolicy policy) {
        // Here policy is checked before offset, the reverse of getNextRightHit, so a null policy
        // is reported first.
        if (policy == null) {
            throw new IllegalArgumentException("Null CaretPolicy passed to TextLayout.getNextLeftHit()");
        }
        if (offset < 0 || offset > getCharacterCount(tag, __this)) {
            throw new IllegalArgumentException("Offset out of bounds in TextLayout.getNextLeftHit()");
        }

        return getNextLeftHit(tag, __this, offset);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getNextLeftHit(I)Ljava/awt/font/TextHitInfo;")
    public static TextHitInfo getNextLeftHit(Tag tag, TextLayout __this, int offset) {
        return toGuestTextHitInfo(getBackend(tag).getNextLeftHit(offset));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getVisualOtherHit(Ljava/awt/font/TextHitInfo;)Ljava/awt/font/TextHitInfo;")
    public static TextHitInfo getVisualOtherHit(Tag tag, TextLayout __this, TextHitInfo hit) {
        checkTextHit(tag, __this, hit);

        return toGuestTextHitInfo(getBackend(tag).getVisualOtherHit(toHostTextHitInfo(hit)));
    }





    /**
     * Converts a host shape to a guest shape
     * @param shape a host <code>Shape</code>
     * @return a guest <code>Shape</code> for <code>shape</code>
     */
    public static Shape toGuestShape(Object shape) {
        // A null host shape maps to null, which the shape hooks return as is.
        if (shape == null) {
            return null;
        }

        boolean delegatingShape = false;

        // On a Java 5 or later host, a DelegatingShape wrapper is unwrapped so its inner shape can
        // be converted. The flag records that the result must be wrapped again.
        if (BootInfo.getJRE().isJava5Plus() &&
            HostGraphicsConverters.isDelegatingShape(shape)) {
            delegatingShape = true;
            shape = HostGraphicsConverters.getDelegatedShape(shape);
        }


        Shape $shape = null;


        // Only Rectangle2D and Path2D host shapes are converted. Any other kind is reported to the
        // AWT self test and yields null.
        if (HostGraphicsConverters.isRectangle2D(shape)) {
            $shape = GuestGraphicsConverters.makeRectangle2D(shape);
        } else if (HostGraphicsConverters.isPath2D(shape)) {
            $shape = GuestGraphicsConverters.makePath2D(shape);
        } else {
            BuiltInSelfTest.AWT.failIfEnabled("Unknown host shape '" + shape.getClass() + "'");
            return null;
        }

        // done shape conversion, now wrap it
        if (BootInfo.getJRE().isJava5Plus() && delegatingShape) {
            // Wraps the converted shape in a guest DelegatingShape, matching the host wrapper that
            // was removed above.
            $shape = new DelegatingShape($shape);
        }

        return $shape;
    }

    /**
     * Converts an array of host shapes to an array of equivalent guest shapes
     * @param hostShapes    an array of host <code>Shape</code>
     * @return an array of guest <code>Shape</code> corresponding to <code>hostShapes</code>
     */
    public static Shape[] toGuestShapes(Object[] hostShapes) {
        if (hostShapes == null) {
            return null;
        }


        // The result has the same length and order as hostShapes. An element that toGuestShape
        // cannot convert becomes null in its place.
        Shape[] shapes = new Shape[hostShapes.length];

        for (int i = 0; i < shapes.length; i++) {
            shapes[i] = toGuestShape(hostShapes[i]);
        }

        return shapes;
    }


    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getCaretShape(Ljava/awt/font/TextHitInfo;Ljava/awt/geom/Rectangle2D;)Ljava/awt/Shape;")
    public static Shape getCaretShape(Tag tag, TextLayout __this, TextHitInfo hit, Rectangle2D bounds) {
        // The hit is validated first, then bounds, so an invalid hit is reported even when bounds
        // is also null.
        checkTextHit(tag, __this, hit);

        if (bounds == null) {
            throw new IllegalArgumentException("Null Rectangle2D passed to TextLayout.getCaret()");
        }

        return toGuestShape(getBackend(tag).getCaretShape(toHostTextHitInfo(hit), GuestGraphicsConverters.lookupRectangle2D(bounds, true)));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getCaretShape(Ljava/awt/font/TextHitInfo;)Ljava/awt/Shape;")
    public static Shape getCaretShape(Tag tag, TextLayout __this, TextHitInfo hit) {
        checkTextHit(tag, __this, hit);

        return toGuestShape(getBackend(tag).getCaretShape(toHostTextHitInfo(hit)));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getCharacterLevel(I)B")
    public static byte getCharacterLevel(Tag tag, TextLayout __this, int offset) {
        return getBackend(tag).getCharacterLevel(offset);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getCaretShapes(ILjava/awt/geom/Rectangle2D;Ljava/awt/font/TextLayout$CaretPolicy;)[Ljava/awt/Shape;")
    public static Shape[] getCaretShapes(Tag tag, TextLayout __this, int offset, Rectangle2D bounds, TextLayout.CaretPolicy policy) {
        // Checks run offset, bounds, policy, so with several bad arguments the offset error wins.
        // The two-argument hook called below repeats the offset and bounds checks.
        if (offset < 0 || offset > getCharacterCount(tag, __this)) {
            throw new IllegalArgumentException("Offset out of bounds in TextLayout.getCaretShapes()");
        }

        if (bounds == null) {
            throw new IllegalArgumentException("Null Rectangle2D passed to TextLayout.getCaret()");
        }

        if (policy == null) {
            throw new IllegalArgumentException("Null CaretPolicy passed to TextLayout.getCaretShapes()");
        }

        return getCaretShapes(tag, __this, offset, bounds);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getCaretShapes(ILjava/awt/geom/Rectangle2D;)[Ljava/awt/Shape;")
    public static Shape[] getCaretShapes(Tag tag, TextLayout __this, int offset, Rectangle2D bounds) {
        if (offset < 0 || offset > getCharacterCount(tag, __this)) {
            throw new IllegalArgumentException("Offset out of bounds in TextLayout.getCaretShapes()");
        }

        if (bounds == null) {
            throw new IllegalArgumentException("Null Rectangle2D passed to TextLayout.getCaret()");
        }

        // The bounds are mapped to a host rectangle, and the returned host array is converted
        // element by element.
        return toGuestShapes(getBackend(tag).getCaretShapes(offset, GuestGraphicsConverters.lookupRectangle2D(bounds, true)));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getCaretShapes(I)[Ljava/awt/Shape;")
    public static Shape[] getCaretShapes(Tag tag, TextLayout __this, int offset) {
        if (offset < 0 || offset > getCharacterCount(tag, __this)) {
            throw new IllegalArgumentException("Offset out of bounds in TextLayout.getCaretShapes()");
        }

        return toGuestShapes(getBackend(tag).getCaretShapes(offset));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getLogicalRangesForVisualSelection(Ljava/awt/font/TextHitInfo;Ljava/awt/font/TextHitInfo;)[I")
    public static int[] getLogicalRangesForVisualSelection(Tag tag, TextLayout __this, TextHitInfo firstEndpoint, TextHitInfo secondEndpoint) {
        // Both endpoints are validated before either is converted, so a bad second endpoint still
        // throws before the backend is touched.
        checkTextHit(tag, __this, firstEndpoint);
        checkTextHit(tag, __this, secondEndpoint);

        return getBackend(tag).getLogicalRangesForVisualSelection(toHostTextHitInfo(firstEndpoint), toHostTextHitInfo(secondEndpoint));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getVisualHighlightShape(Ljava/awt/font/TextHitInfo;Ljava/awt/font/TextHitInfo;Ljava/awt/geom/Rectangle2D;)Ljava/awt/Shape;")
    public static Shape getVisualHighlightShape(Tag tag, TextLayout __this, TextHitInfo firstEndpoint, TextHitInfo secondEndpoint, Rectangle2D bounds) {
        checkTextHit(tag, __this, firstEndpoint);
        checkTextHit(tag, __this, secondEndpoint);

        if (bounds == null) {
            throw new IllegalArgumentException("Null Rectangle2D passed to TextLayout.getVisualHighlightShape()");
        }

        // The bounds check follows the endpoint checks. After that, both hits and the bounds are
        // converted for the host, and the host shape is rebuilt as a guest shape.
        return toGuestShape(getBackend(tag).getVisualHighlightShape(toHostTextHitInfo(firstEndpoint), toHostTextHitInfo(secondEndpoint), GuestGraphicsConverters.lookupRectangle2D(bounds, true)));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getVisualHighlightShape(Ljava/awt/font/TextHitInfo;Ljava/awt/font/TextHitInfo;)Ljava/awt/Shape;")
    public static Shape getVisualHighlightShape(Tag tag, TextLayout __this, TextHitInfo firstEndpoint, TextHitInfo secondEndpoint) {
        checkTextHit(tag, __this, firstEndpoint);
        checkTextHit(tag, __this, secondEndpoint);

        return toGuestShape(getBackend(tag).getVisualHighlightShape(toHostTextHitInfo(firstEndpoint), toHostTextHitInfo(secondEndpoint)));
    }


    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getLogicalHighlightShape(IILjava/awt/geom/Rectangle2D;)Ljava/awt/Shape;")
    public static Shape getLogicalHighlightShape(Tag tag, TextLayout __this, int firstEndpoint, int secondEndpoint, Rectangle2D bounds) {
        if (bounds == null) {
            throw new IllegalArgumentException("Null Rectangle2D passed to TextLayout.getLogicalHighlightShape()");
        }

        // Only bounds is checked here. Both endpoints go to the backend unchanged.
        return toGuestShape(getBackend(tag).getLogicalHighlightShape(firstEndpoint, secondEndpoint, GuestGraphicsConverters.lookupRectangle2D(bounds, true)));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getLogicalHighlightShape(II)Ljava/awt/Shape;")
    public static Shape getLogicalHighlightShape(Tag tag, TextLayout __this, int firstEndpoint, int secondEndpoint) {
        return toGuestShape(getBackend(tag).getLogicalHighlightShape(firstEndpoint, secondEndpoint));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getBlackBoxBounds(II)Ljava/awt/Shape;")
    public static Shape getBlackBoxBounds(Tag tag, TextLayout __this, int firstEndpoint, int secondEndpoint) {
        return toGuestShape(getBackend(tag).getBlackBoxBounds(firstEndpoint, secondEndpoint));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.hitTestChar(FFLjava/awt/geom/Rectangle2D;)Ljava/awt/font/TextHitInfo;")
    public static TextHitInfo hitTestChar(Tag tag, TextLayout __this, float x, float y, Rectangle2D bounds) {
        // The bounds are mapped to a host rectangle, and the host hit is converted back into a
        // guest TextHitInfo.
        return toGuestTextHitInfo(getBackend(tag).hitTestChar(x, y, GuestGraphicsConverters.lookupRectangle2D(bounds, true)));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.hitTestChar(FF)Ljava/awt/font/TextHitInfo;")
    public static TextHitInfo hitTestChar(Tag tag, TextLayout __this, float x, float y) {
        return toGuestTextHitInfo(getBackend(tag).hitTestChar(x, y));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.hashCode()I")
    public static int hashCode(Tag tag, TextLayout __this) {
        // The hash comes from the backend, the same object that equals compares.
        return getBackend(tag).hashCode();
    }

    @MethodHookFor(override = true, method = "java/awt/font/TextLayout.equals(Ljava/lang/Object;)Z")
    public static boolean equals(Tag tag, TextLayout __this, Object comp) {
        // comp instanceof TextLayout is false for null, so null gives false. Two layouts are equal
        // when this layout's backend equals the other's, as decided by the backend's own equals.
        if (comp instanceof TextLayout) {
            return getBackend(tag).equals(getBackend(TagAccessor.getTag(comp)));
        }

        return false;
    }

    @MethodHookFor(override = true, method = "java/awt/font/TextLayout.equals(Ljava/awt/font/TextLayout;)Z")
    public static boolean equals(Tag tag, TextLayout __this, TextLayout comp) {
        // The cast to Object selects the Object overload, so both equals hooks share one rule.
        return equals(tag, __this, (Object)comp);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.toString()Ljava/lang/String;")
    public static String toString(Tag tag, TextLayout __this) {
        return getBackend(tag).toString();
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.draw(Ljava/awt/Graphics2D;FF)V")
    public static void draw(Tag tag, TextLayout __this, Graphics2D g2, float x, float y) {
        if (g2 == null) {
            throw new IllegalArgumentException("Null Graphics2D passed to TextLayout.draw()");
        }

        // A Graphics2DHandle exposes its attached host backend, so the layout draws straight to
        // it. Any other Graphics2D goes through drawToUnknownGraphics with the same coordinates.
        if (g2 instanceof Graphics2DHandle) {
            getBackend(tag).drawDirectToBackend(((Graphics2DHandle)g2).__attached_backend, x, y);
        } else {
            getBackend(tag).drawToUnknownGraphics(g2, x, y);
        }
    }


    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.getOutline(Ljava/awt/geom/AffineTransform;)Ljava/awt/Shape;")
    public static Shape getOutline(Tag tag, TextLayout __this, AffineTransform tx) {
        TextLayoutBackend backend = (TextLayoutBackend)tag.reference;
        Object            af      = null;

        // A null transform stays null on the host side instead of being converted.
        if (tx != null) {
            af = GuestGraphicsConverters.lookupAffineTransform(tx, true).valueRef;
        }

        Object     hostGeneralPath = backend.getOutline(af);
        // A fresh guest GeneralPath is filled from the host path by updateGeneralPath, and that
        // result is returned.
        GeneralPath generalPath     = new GeneralPath();

        return GuestGraphicsConverters.updateGeneralPath(generalPath, hostGeneralPath);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout.hitToPoint(Ljava/awt/font/TextHitInfo;Ljava/awt/geom/Point2D;)V")
    public static void hitToPoint(Tag tag, TextLayout __this, TextHitInfo hit, Point2D point) {
        checkTextHit(tag, __this, hit);

        // The guest point is first mapped to a host point held in the pair, and the backend works
        // on pair.valueRef. updatePoint2D then copies that host point back into point, so it must
        // run after the backend call.
        Pair pair = GuestGraphicsConverters.lookupPoint2D(point, true);
        getBackend(tag).hitToPoint(toHostTextHitInfo(hit), pair.valueRef);
        GuestGraphicsConverters.updatePoint2D(point, pair.valueRef);
    }
}
