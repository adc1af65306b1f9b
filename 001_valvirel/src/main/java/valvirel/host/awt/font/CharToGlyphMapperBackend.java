package valvirel.host.awt.font;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;

import sun.font.CharToGlyphMapper;

/**
 * Wraps a host CharToGlyphMapper. Subclasses pin it to one concrete mapper type through the
 * constructor's type check.
 */
@SuppressWarnings({"JavadocReference"})
@Inaccessible
public abstract class CharToGlyphMapperBackend {
    CharToGlyphMapper charToGlyphMapper;

    // The check only reports a problem: on a mismatch it logs an assertion and notifies the AWT
    // self-test, but the mapper is still stored. A null assignableTo skips the check.
    CharToGlyphMapperBackend(final CharToGlyphMapper mapper, Class assignableTo) {
        this.charToGlyphMapper = mapper;
        if (assignableTo != null && !assignableTo.isAssignableFrom(mapper.getClass())) {
            final String msg = "incompatible type, " + mapper + " is not compatible with " + assignableTo;
            VMLog.__assert(false, msg);
            BuiltInSelfTest.AWT.failIfEnabled(msg);
        }
    }

    public void charsToGlyphs(int i, char[] chars, int[] ints) {
        charToGlyphMapper.charsToGlyphs(i, chars, ints);
    }

    public void charsToGlyphs(int i, int[] ints, int[] ints1) {
        charToGlyphMapper.charsToGlyphs(i, ints, ints1);
    }

    public boolean charsToGlyphsNS(int i, char[] chars, int[] ints) {
        return charToGlyphMapper.charsToGlyphsNS(i, chars, ints);
    }

    public int getNumGlyphs() {
        return charToGlyphMapper.getNumGlyphs();
    }

}
