/*
 * Wraps a host sun.font.Font2D and classifies it as composite or physical at construction.
 * getStrike builds a FontStrikeDesc from two transforms and hint values, asks the host font for a
 * strike and wraps the result. getMapper picks a mapper wrapper by the host mapper's class. When a
 * created java.awt.Font is supplied, the instance keeps it for deriveFont and also gets a small
 * LRU cache.
 */
package valvirel.host.awt.font;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Font;
import java.awt.geom.AffineTransform;

import valvirel.core.cache.LRUCache;
import valvirel.core.cache.Pair;
import valvirel.core.cache.PairCache;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.host.awt.FontStrikeBackend;

import sun.font.CharToGlyphMapper;
import sun.font.CompositeFont;
import sun.font.CompositeGlyphMapper;
import sun.font.Font2D;
import sun.font.FontStrike;
import sun.font.FontStrikeDesc;
import sun.font.PhysicalFont;
import sun.font.TrueTypeGlyphMapper;
import sun.font.Type1GlyphMapper;

/**
 * @see sun.font.Font2D
 *
 */
@SuppressWarnings({"JavadocReference"})
@Inaccessible
public class Font2DBackend {
    public enum FontType {COMPOSITE, PHYSICAL, TYPE1, TRUE_TYPE, NATIVE}

    // Loaded once in the static block; null when the runtime has no sun.font.NativeGlyphMapper,
    // which disables the native branch of getMapper.
    private static final Class nativeGlyphMapper;

    // Capacity 16; called only from the constructor and only for created fonts.
    private PairCache newCreatedCache() {
        return new LRUCache(16);
    }

    Font2D hostFont;
    Font createdFont;
    // Non-null exactly when isCreatedFont is true, so callers must check that flag first.
    public final PairCache createdFontCache;
    public final boolean isCreatedFont;
    public final valvirel.host.awt.font.Font2DBackend.FontType type;


    Font2DBackend(Font2D hostFont, Font createdFont) {
        this.hostFont = hostFont;
        this.isCreatedFont = createdFont != null;
        if (isCreatedFont) {
            this.createdFont = createdFont;
            createdFontCache = newCreatedCache();
        } else {
            this.createdFontCache = null;
        }

        // Only COMPOSITE or PHYSICAL is chosen here; any other Font2D subclass fails the assertion
        // and leaves type null.
        valvirel.host.awt.font.Font2DBackend.FontType type;
        if (hostFont instanceof CompositeFont) type = valvirel.host.awt.font.Font2DBackend.FontType.COMPOSITE;
        else if (hostFont instanceof PhysicalFont) type = valvirel.host.awt.font.Font2DBackend.FontType.PHYSICAL;
        else {
            VMLog.__assert(false, "unknown font type=" + hostFont.getClass());
            type = null;
        }
        this.type = type;
    }

    // Both Pairs must hold an AffineTransform in valueRef; each call returns a new
    // FontStrikeBackend around the host strike.
    public FontStrikeBackend getStrike(Pair devTransform, Pair glyphTransform, int style, int aaHint, int fmHint, boolean copy) {
        final FontStrike hostStrike = PrivilegedAccessor.getStrike(hostFont, new FontStrikeDesc((AffineTransform) devTransform.valueRef, (AffineTransform) glyphTransform.valueRef, style, aaHint, fmHint), copy);
        return new FontStrikeBackend(hostStrike);
    }

    public CharToGlyphMapperBackend getMapper() {
        CharToGlyphMapper hostBackend = PrivilegedAccessor.getMapper(hostFont);
        if (hostBackend == null) return null;

        // The native class is matched through the Class loaded by name at startup rather than by
        // instanceof. The method returns null for a null host mapper or an unrecognized class.
        if (hostBackend instanceof TrueTypeGlyphMapper) {
            return TrueTypeGlyphMapperBackend.make(hostBackend);
        } else if (hostBackend instanceof CompositeGlyphMapper) {
            return CompositeGlyphMapperBackend.make(hostBackend);
        } else if (hostBackend instanceof Type1GlyphMapper) {
            return Type1GlyphMapperBackend.make(hostBackend);
        } else if (nativeGlyphMapper != null && nativeGlyphMapper.isAssignableFrom(hostBackend.getClass())) {
            return NativeGlyphMapperBackend.make(hostBackend);
        } else {
            BuiltInSelfTest.AWT.failIfEnabled("unknown host CharToGlyphMapper type=" + hostBackend);
            return null;
        }
    }

    // Only meaningful for created fonts; for any other font the assertion fires and null is
    // returned.
    public final Object deriveFont(int style, float size) {
        final Font derivee = createdFont;
        if (derivee != null) {
            return derivee.deriveFont(style, size);
        } else {
            VMLog.__assert(false, "should not be called");
            return null;
        }
    }

    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        final static FontStrike getStrike(Font2D font, FontStrikeDesc desc, boolean copy) {
            return font.getStrike(desc, copy);
        }

        final static CharToGlyphMapper getMapper(Font2D font) {
            return font.getMapper();
        }
    }

    static {
        // Passing initialize=false loads the class without running its static initializers, and
        // the null loader resolves it through the bootstrap class loader.
        Class fromName = null;
        try {
            fromName = Class.forName("sun.font.NativeGlyphMapper", false, null);
        } catch (ClassNotFoundException ignore) {
        }
        nativeGlyphMapper = fromName;
    }
}
