/*
 * Redirects TextMeasurer to a host TextMeasurerBackend. The constructor hook builds the backend
 * from converted text and render context and stores it under the object's tag, and every other
 * hook fetches it back from that tag and delegates. init must therefore have run for a tag before
 * any other hook reads it. Results that are host objects, such as layouts, are wrapped again for
 * guest code.
 */
package valvirel.handle.awt;

import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.font.TextMeasurer;
import java.text.AttributedCharacterIterator;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.TagAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.awt.font.TextMeasurerBackend;

public final class TextMeasurerHooks
{
    /**
     * Links each tag to its backend; init and clone call setReference, and the other hooks call
     * getReference.
     */
    private static TagAccess<TextMeasurerBackend> access = new TagAccess<TextMeasurerBackend>(TextMeasurerBackend.class);

    @MethodHookFor(override=false, method="java/awt/font/TextMeasurer.<init>(Ljava/text/AttributedCharacterIterator;Ljava/awt/font/FontRenderContext;)V")
    public static void init(final Tag tag, final TextMeasurer $this, final AttributedCharacterIterator text, final FontRenderContext frc)
    {
        // Text and FontRenderContext are converted to host forms first, because the backend is
        // made only from host objects.
        final TextMeasurerBackend tmb =
                TextMeasurerBackend.make(TextLayoutHooks.toHostAttributedString(text),
                                         TextLayoutHooks.toHostFontRenderContext(frc));
        access.setReference(tag, tmb);
    }

    @MethodHookFor(override=false, method="java/awt/font/TextMeasurer.clone()Ljava/lang/Object;")
    public static Object clone(final Tag tag, final Object $this)
    {
        // The copy is allocated through UnsafeUtils and receives the backend's makeClone result
        // rather than the original's backend object, so the two measurers hold separate
        // references.
        final Object $clone = UnsafeUtils.allocateInstance(TextMeasurer.class);
        access.setReference($clone, access.getReference(tag).makeClone());
        return $clone;
    }

    @MethodHookFor(override=false, method="java/awt/font/TextMeasurer.getLineBreakIndex(IF)I")
    public static int getLineBreakIndex(final Tag tag, final Object $this, final int offs, final float maxAdvance)
    {
        // Line-break and advance queries pass offsets straight through, so the backend alone
        // decides how offs, start and limit are checked.
        return access.getReference(tag).getLineBreakIndex(offs, maxAdvance);
    }

    @MethodHookFor(override=false, method="java/awt/font/TextMeasurer.getAdvanceBetween(II)F")
    public static float getAdvanceBetween(final Tag tag, final Object $this, final int start, final int limit)
    {
        return access.getReference(tag).getAdvanceBetween(start, limit);
    }

    @MethodHookFor(override=false, method="java/awt/font/TextMeasurer.getLayout(II)Ljava/awt/font/TextLayout;")
    public static TextLayout getLayout(final Tag tag, final Object $this, final int start, final int limit)
    {
        // The host layout for start..limit is wrapped by TextLayoutHooks.make before it is
        // returned to guest code.
        return TextLayoutHooks.make(access.getReference(tag).getLayout(start, limit));
    }

    @MethodHookFor(override=false, method="java/awt/font/TextMeasurer.insertChar(Ljava/text/AttributedCharacterIterator;I)V")
    public static void insertChar(final Tag tag, final Object $this, final AttributedCharacterIterator newParagraph, final int offset)
    {
        // newParagraph is converted on every call, and offset is passed unchanged for the backend
        // to apply.
        access.getReference(tag).insertChar(TextLayoutHooks.toHostAttributedString(newParagraph), offset);
    }

    @MethodHookFor(override=false, method="java/awt/font/TextMeasurer.deleteChar(Ljava/text/AttributedCharacterIterator;I)V")
    public static void deleteChar(final Tag tag, final Object $this, final AttributedCharacterIterator newParagraph, final int offset)
    {
        access.getReference(tag).deleteChar(TextLayoutHooks.toHostAttributedString(newParagraph), offset);
    }

    @MethodHookFor(override=false, method="java/awt/font/TextMeasurer.getChars()[C")
    public static char[] getChars(final Tag tag, final Object $this)
    {
        // Returns the backend's char array as it is.
        return access.getReference(tag).getChars();
    }
}
