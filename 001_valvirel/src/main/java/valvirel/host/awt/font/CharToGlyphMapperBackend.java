/*
 * Wraps a host sun.font.CharToGlyphMapper and forwards glyph lookups and the glyph count to it.
 * Subclasses add typed operations by casting the stored mapper to the class they named in the
 * constructor.
 */
package valvirel.host.awt.font;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;

import sun.font.CharToGlyphMapper;

@SuppressWarnings({"JavadocReference"})
@Inaccessible
public abstract class CharToGlyphMapperBackend {
    // Set once by the constructor; subclasses cast it to their expected mapper class on each call.
    CharToGlyphMapper charToGlyphMapper;

    // When assignableTo is non-null and the mapper's class is neither that class nor a subtype,
    // the mismatch goes to VMLog.__assert and BuiltInSelfTest.AWT.failIfEnabled. The mapper is
    // still stored either way, so later casts in subclass methods would then throw
    // ClassCastException.
    CharToGlyphMapperBackend(final CharToGlyphMapper mapper, Class assignableTo) {
        this.charToGlyphMapper = mapper;
        if (assignableTo != null && !assignableTo.isAssignableFrom(mapper.getClass())) {
            final String msg = "incompatible type, " + mapper + " is not compatible with " + assignableTo;
            VMLog.__assert(false, msg);
            BuiltInSelfTest.AWT.failIfEnabled(msg);
        }
    }

    // Fills the first count entries of glyphs from the first count entries of unicodes.
    public void charsToGlyphs(int count, char[] unicodes, int[] glyphs) {
        charToGlyphMapper.charsToGlyphs(count, unicodes, glyphs);
    }

    public void charsToGlyphs(int count, int[] unicodes, int[] glyphs) {
        charToGlyphMapper.charsToGlyphs(count, unicodes, glyphs);
    }

    public boolean charsToGlyphsNS(int count, char[] unicodes, int[] glyphs) {
        return charToGlyphMapper.charsToGlyphsNS(count, unicodes, glyphs);
    }

    public int getNumGlyphs() {
        return charToGlyphMapper.getNumGlyphs();
    }

}
