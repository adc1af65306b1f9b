/*
 * Adapts a sun.font.TrueTypeGlyphMapper to CharToGlyphMapperBackend by casting the stored mapper
 * back to that type in each method. Both charToGlyph overloads call it directly, and only the
 * supplementary-character query goes through the nested PrivilegedAccessor.
 */
package valvirel.host.awt.font;

import sylara.unsafe.Inaccessible;

import sun.font.CharToGlyphMapper;
import sun.font.TrueTypeGlyphMapper;

@Inaccessible
@SuppressWarnings("unchecked")
public class TrueTypeGlyphMapperBackend extends CharToGlyphMapperBackend {

    private TrueTypeGlyphMapperBackend(CharToGlyphMapper notTyped) {
        super(notTyped, TrueTypeGlyphMapper.class);
    }

    public static CharToGlyphMapperBackend make(CharToGlyphMapper notTyped) {
        return new TrueTypeGlyphMapperBackend(notTyped);
    }

    public int charToGlyph(char unicode) {
        // The cast throws ClassCastException if the mapper given to make is not a
        // TrueTypeGlyphMapper.
        return ((TrueTypeGlyphMapper) charToGlyphMapper).charToGlyph(unicode);
    }

    public int charToGlyph(int unicode) {
        return ((TrueTypeGlyphMapper) charToGlyphMapper).charToGlyph(unicode);
    }

    public boolean hasSupplementaryChars() {
        return PrivilegedAccessor.hasSupplementaryChars(((TrueTypeGlyphMapper) charToGlyphMapper));
    }

    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        static boolean hasSupplementaryChars(TrueTypeGlyphMapper m) {
            return m.hasSupplementaryChars();
        }
    }
}
