/*
 * Specializes the mapper wrapper for sun.font.CompositeGlyphMapper. It exposes composite glyph
 * codes and single-character lookups by casting the stored mapper on every call.
 */
package valvirel.host.awt.font;

import sylara.unsafe.Inaccessible;

import sun.font.CharToGlyphMapper;
import sun.font.CompositeGlyphMapper;

/**
 * @see sun.font.CompositeGlyphMapper
 */
@SuppressWarnings({"JavadocReference"})
@Inaccessible
public class CompositeGlyphMapperBackend extends CharToGlyphMapperBackend {
    // Private so instances come only from make; passing CompositeGlyphMapper.class makes the
    // superclass check the mapper's type.
    private CompositeGlyphMapperBackend(CharToGlyphMapper mapper) {
        super(mapper, CompositeGlyphMapper.class);
    }

    // Returns the base type so Font2DBackend.getMapper can treat every mapper wrapper alike.
    public static CharToGlyphMapperBackend make(CharToGlyphMapper mapper) {
        return new CompositeGlyphMapperBackend(mapper);
    }

    public int compositeGlyphCode(int i, int ii) {
        return ((CompositeGlyphMapper)charToGlyphMapper).compositeGlyphCode(i, ii);
    }

    public int charToGlyph(int i) {
        return((CompositeGlyphMapper)charToGlyphMapper).charToGlyph(i);
    }

    public int charToGlyph(int i, int ii) {
        return ((CompositeGlyphMapper)charToGlyphMapper).charToGlyph(i, ii);
    }

    public int charToGlyph(char c) {
        return ((CompositeGlyphMapper)charToGlyphMapper).charToGlyph(c);
    }
}
