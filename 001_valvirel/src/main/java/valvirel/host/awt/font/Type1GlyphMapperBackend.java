/*
 * Adapts a sun.font.Type1GlyphMapper to CharToGlyphMapperBackend, with every method casting the
 * stored mapper to that type and calling it directly.
 */
package valvirel.host.awt.font;

import sylara.unsafe.Inaccessible;

import sun.font.CharToGlyphMapper;
import sun.font.Type1GlyphMapper;

@Inaccessible
@SuppressWarnings("unchecked")
public class Type1GlyphMapperBackend extends CharToGlyphMapperBackend {

    private Type1GlyphMapperBackend(CharToGlyphMapper notTyped) {
        super(notTyped, Type1GlyphMapper.class);
    }

    /**
     * Nothing here checks the mapper's type. The casts in the methods below throw
     * ClassCastException if it is not a Type1GlyphMapper.
     */
    public static CharToGlyphMapperBackend make(CharToGlyphMapper notTyped) {
        return new Type1GlyphMapperBackend(notTyped);
    }

    public int getMissingGlyphCode() {
        return ((Type1GlyphMapper) charToGlyphMapper).getMissingGlyphCode();
    }

    public boolean canDisplay(char ch) {
        return ((Type1GlyphMapper) charToGlyphMapper).canDisplay(ch);
    }

    public int charToGlyph(char unicode) {
        return ((Type1GlyphMapper) charToGlyphMapper).charToGlyph(unicode);
    }

    public int charToGlyph(int unicode) {
        return ((Type1GlyphMapper) charToGlyphMapper).charToGlyph(unicode);
    }
}
