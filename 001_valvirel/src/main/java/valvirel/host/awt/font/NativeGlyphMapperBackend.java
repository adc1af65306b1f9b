/*
 * Adapts a sun.font.NativeGlyphMapper to the CharToGlyphMapperBackend interface, with that class
 * looked up by name when this class loads instead of linked at compile time. Both charToGlyph
 * overloads reach it through MethodAccess handles that are built on first use and then kept in
 * static fields shared by every instance.
 */
package valvirel.host.awt.font;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

import sun.font.CharToGlyphMapper;

@Inaccessible
@SuppressWarnings("unchecked")
public class NativeGlyphMapperBackend extends CharToGlyphMapperBackend {

    /**
     * Stays null when the lookup fails; the constructor still builds the backend in that case and
     * passes null on to the superclass as the class.
     */
    private static final Class nativeGlyphMapper;

    static {
        Class c = null;
        try {
            // A null loader means the bootstrap loader, and initialize is false, so no static
            // initializer of the looked-up class runs here.
            c = Class.forName("sun.font.NativeGlyphMapper", false, null);
        } catch (ClassNotFoundException e) {}
        nativeGlyphMapper = c;
    }

    private NativeGlyphMapperBackend(CharToGlyphMapper notTyped) {
        super(notTyped, nativeGlyphMapper);

        if (nativeGlyphMapper == null) {
            BuiltInSelfTest.AWT.failIfEnabled("NativeGlyphMapper is not found");
        }
    }

    public static CharToGlyphMapperBackend make(CharToGlyphMapper notTyped) {
        return new NativeGlyphMapperBackend(notTyped);
    }

    private static MethodAccess charToGlyphChar;

    public int charToGlyph(char unicode) {
        if (charToGlyphChar == null) {
            charToGlyphChar = new MethodAccess("sun/font/NativeGlyphMapper.charToGlyph(C)I");
        }
        return (Integer) charToGlyphChar.invoke(charToGlyphMapper, unicode);
    }

    private static MethodAccess charToGlyphInt;

    public int charToGlyph(int unicode) {
        if (charToGlyphInt == null) {
            charToGlyphInt = new MethodAccess("sun/font/NativeGlyphMapper.charToGlyph(I)I");
        }
        return (Integer) charToGlyphInt.invoke(charToGlyphMapper, unicode);
    }
}
