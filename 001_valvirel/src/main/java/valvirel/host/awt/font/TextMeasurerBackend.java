/*
 * Wraps a java.awt.font.TextMeasurer whose inputs arrive as plain Objects and are cast to
 * AttributedString and FontRenderContext. Line-break, advance and layout queries go straight to
 * the wrapped measurer, while cloning and character access go through MethodAccess handles held in
 * static fields.
 */
package valvirel.host.awt.font;

import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.font.TextMeasurer;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import valvirel.core.utils.MethodAccess;
import valvirel.host.awt.TextLayoutBackend;

@SuppressWarnings("unchecked")
public final class TextMeasurerBackend {

    private TextMeasurer impl;

    /**
     * An argument of the wrong type fails with ClassCastException. The measurer reads the text
     * through a fresh iterator taken from the AttributedString.
     */
    public static TextMeasurerBackend make (Object notTypedText, Object notTypedContext) {
        AttributedCharacterIterator ach = ((AttributedString) notTypedText).getIterator();
        FontRenderContext frc = (FontRenderContext) notTypedContext;

        return new TextMeasurerBackend(new TextMeasurer(ach, frc));
    }

    private TextMeasurerBackend(TextMeasurer ref) {
        this.impl = ref;
    }

    private static MethodAccess cloneAccess = new MethodAccess("java/lang/Object.clone()Ljava/lang/Object;");

    /**
     * Object.clone is reached through MethodAccess on the wrapped measurer, and the copy is
     * wrapped in a new backend.
     */
    public TextMeasurerBackend makeClone() {
        return new TextMeasurerBackend((TextMeasurer) cloneAccess.invoke(impl));
    }

    public int getLineBreakIndex(int start, float width) {
        return impl.getLineBreakIndex(start, width);
    }

    public float getAdvanceBetween(int start, int limit) {
        return impl.getAdvanceBetween(start, limit);
    }

    public TextLayoutBackend getLayout(int start, int limit) {
        TextLayout notTypedRet = impl.getLayout(start, limit);
        return new TextLayoutBackend(notTypedRet);
    }

    /**
     * The passed text is the paragraph after the change, already holding the character at
     * insertPos. A new iterator is taken from it on each call, and deleteChar works the same way.
     */
    public void insertChar(Object notTypedNewParagraph, int insertPos) {
        AttributedCharacterIterator newParagraph = ((AttributedString) notTypedNewParagraph).getIterator();
        impl.insertChar(newParagraph, insertPos);
    }

    public void deleteChar(Object notTypedNewParagraph, int deletePos) {
        AttributedCharacterIterator newParagraph = ((AttributedString) notTypedNewParagraph).getIterator();
        impl.deleteChar(newParagraph, deletePos);
    }

    private static MethodAccess<char[]> getCharsAccess = new MethodAccess<char[]>("java/awt/font/TextMeasurer.getChars()[C");

    public char[] getChars() {
        return getCharsAccess.invoke(impl);
    }
}
