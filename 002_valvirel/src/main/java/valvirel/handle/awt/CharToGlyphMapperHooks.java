/*
 * Builds guest sun.font glyph mapper objects whose calls are answered by host-side backends.
 * makeHandle chooses the guest mapper class that matches the backend's kind and allocates an
 * instance with UnsafeUtils.allocateInstance. It then records the backend against that instance in
 * the TagAccess for that kind. Each hooked guest method fetches the backend by the receiver's Tag
 * and forwards its arguments and result unchanged, and it never reads the receiver object itself.
 * The NativeGlyphMapper class is looked up by name once, in init. The TagAccess field for a kind
 * stays null until makeHandle first meets a backend of that kind, so the hooks for that kind
 * depend on that call having happened.
 */
package valvirel.handle.awt;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.TagAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.awt.font.CharToGlyphMapperBackend;
import valvirel.host.awt.font.CompositeGlyphMapperBackend;
import valvirel.host.awt.font.NativeGlyphMapperBackend;
import valvirel.host.awt.font.TrueTypeGlyphMapperBackend;
import valvirel.host.awt.font.Type1GlyphMapperBackend;

import sun.font.CharToGlyphMapper;
import sun.font.CompositeGlyphMapper;
import sun.font.TrueTypeGlyphMapper;
import sun.font.Type1GlyphMapper;

/** GuestGlyphMapper backend. TrueType, Composite, Type1 and Native mappers are forwarded
    to their host-side backends. **/
public final class CharToGlyphMapperHooks {

    ////////////////////////////////////////////////////////////////////////////////
    //////////////////////// CharToGlyphMapper support handling ////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // sun.font.NativeGlyphMapper is looked up at runtime, as it may be missing from the JRE.         //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    private static Class nativeGlyphMapper;
    /**
     * Set only after nativeGlyphMapper has been stored, so a thread that reads ready as true
     * through this volatile field also sees the looked-up class; two threads racing through init
     * both run the same lookup and store its result.
     */
    private static volatile boolean ready;
    /**
     * One TagAccess per backend kind, each created the first time makeHandle meets that kind and
     * kept afterwards; the forwarding hooks for that kind use it to map a receiver's Tag back to
     * its backend.
     */
    private static TagAccess<TrueTypeGlyphMapperBackend> trueTypeAccess;
    private static TagAccess<CompositeGlyphMapperBackend> compositeAccess;
    private static TagAccess<Type1GlyphMapperBackend> type1Access;
    private static TagAccess<NativeGlyphMapperBackend> nativeAccess;

    /**
     * Called on every makeHandle, but it does the lookup only while ready is still false.
     */
    private static void init() {
        if (ready)
            return;

        Class nglyphMapper = null;

        try {
            // Passing false and a null loader asks the bootstrap loader for the class without
            // running its static initializer; if the class is absent, the exception is swallowed
            // and nativeGlyphMapper stays null.
            nglyphMapper = Class.forName("sun.font.NativeGlyphMapper", false, null);
        } catch (ClassNotFoundException e) {}

        nativeGlyphMapper = nglyphMapper;
        ready = true;
    }

    /**
     * Returns null and records nothing for a null backend or one of none of the four known kinds,
     * since instanceof is false in both cases; for example, a TrueTypeGlyphMapperBackend yields a
     * fresh TrueTypeGlyphMapper whose later TTGM_ hook calls reach that same backend.
     */
    public static CharToGlyphMapper makeHandle(CharToGlyphMapperBackend backend) {
        init();
        CharToGlyphMapper handle;

        // The checks run in this order, so a backend that implements several of these interfaces
        // is handled as the first one it matches.
        if (backend instanceof TrueTypeGlyphMapperBackend) {
            if (trueTypeAccess == null)
                trueTypeAccess = new TagAccess(TrueTypeGlyphMapperBackend.class);
            // The new handle reaches its backend only through the setReference call that follows,
            // which records the backend for this handle in trueTypeAccess.
            handle = (CharToGlyphMapper)UnsafeUtils.allocateInstance(TrueTypeGlyphMapper.class);
            trueTypeAccess.setReference(handle, (TrueTypeGlyphMapperBackend)backend);
        }
        else if (backend instanceof CompositeGlyphMapperBackend) {
            if (compositeAccess == null)
                compositeAccess = new TagAccess(CompositeGlyphMapperBackend.class);
            handle = (CharToGlyphMapper)UnsafeUtils.allocateInstance(CompositeGlyphMapper.class);
            compositeAccess.setReference(handle, (CompositeGlyphMapperBackend)backend);
        }
        else if (backend instanceof Type1GlyphMapperBackend) {
            if (type1Access == null)
                type1Access = new TagAccess(Type1GlyphMapperBackend.class);
            handle = (CharToGlyphMapper)UnsafeUtils.allocateInstance(Type1GlyphMapper.class);
            type1Access.setReference(handle, (Type1GlyphMapperBackend)backend);
        }
        else if (backend instanceof NativeGlyphMapperBackend) {
            if (nativeAccess == null)
                nativeAccess = new TagAccess(NativeGlyphMapperBackend.class);
            handle = (CharToGlyphMapper)UnsafeUtils.allocateInstance(nativeGlyphMapper);
            nativeAccess.setReference(handle, (NativeGlyphMapperBackend)backend);
        }
        else
            return null;

        return handle;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //////////////////// Forwarded NativeGlyphMapper methods ///////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    @MethodHookFor(
            override=true,
            method="sun/font/NativeGlyphMapper.charToGlyph(C)I")
    public static int Native_charToGlyph(Tag thizTag, Object nativeGlyphMapper, char c) {
        // The receiver's Tag selects the backend, while the nativeGlyphMapper argument goes
        // unused; a call made before any NativeGlyphMapperBackend has passed through makeHandle
        // finds nativeAccess still null.
        return nativeAccess.getReference(thizTag).charToGlyph(c);
    }

    @MethodHookFor(
            override=true,
            method="sun/font/NativeGlyphMapper.charToGlyph(I)I"
    )
    public static int Native_charToGlyph(Tag thizTag, Object nativeGlyphMapper, int codePoint) {
        // The code point overload sends the int to the backend as is, apart from the char overload
        // above.
        return nativeAccess.getReference(thizTag).charToGlyph(codePoint);
    }

    @MethodHookFor(
            override=true,
            method="sun/font/NativeGlyphMapper.getNumGlyphs()I"
    )
    public static int Native_getNumGlyphs(Tag thizTag, Object nativeGlyphMapper) {
        // The glyph count comes straight from the backend.
        return nativeAccess.getReference(thizTag).getNumGlyphs();
    }

    @MethodHookFor(
            override=true,
            method="sun/font/NativeGlyphMapper.charsToGlyphsNS(I[C[I)Z"
    )
    public static boolean Native_charsToGlyphsNS(Tag thizTag, Object nativeGlyphMapper, int n, char[] x, int[] y) {
        // The boolean result is the backend's own, and n and both arrays are handed over
        // unchanged.
        return nativeAccess.getReference(thizTag).charsToGlyphsNS(n, x, y);
    }

    @MethodHookFor(
            override=true,
            method="sun/font/NativeGlyphMapper.charsToGlyphs(I[C[I)V"
    )
    public static void Native_charsToGlyphs(Tag thizTag, Object nativeGlyphMapper, int n, char[] x, int[] y) {
        // Void form of the char[] mapping; whatever the backend writes into y is what the guest
        // caller sees.
        nativeAccess.getReference(thizTag).charsToGlyphs(n, x, y);
    }

    @MethodHookFor(
            override=true,
            method="sun/font/NativeGlyphMapper.charsToGlyphs(I[I[I)V"
    )
    public static void Native_charsToGlyphs(Tag thizTag, Object nativeGlyphMapper, int n, int[] x, int[] y) {
        // Same as the char[] form but with int code points; the descriptor (I[I[I)V tells the two
        // overloads apart.
        nativeAccess.getReference(thizTag).charsToGlyphs(n, x, y);
    }
    ////////////////////////////////////////////////////////////////////////////////
    /////////////////////////// Forwarded methods //////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    //sun.font.Type1GlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/Type1GlyphMapper.getMissingGlyphCode()I"
    )
    public static int T1_getMissingGlyphCode(Tag thizTag, Object type1GlyphMapper) {
        // Type1 hooks work like the native ones but resolve through type1Access, which makeHandle
        // fills when it first meets a Type1GlyphMapperBackend.
        return type1Access.getReference(thizTag).getMissingGlyphCode();
    }

    //sun.font.Type1GlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/Type1GlyphMapper.canDisplay(C)Z"
    )
    public static boolean T1_canDisplay(Tag thizTag, Object type1GlyphMapper, char c) {
        return type1Access.getReference(thizTag).canDisplay(c);
    }

    //sun.font.Type1GlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/Type1GlyphMapper.charToGlyph(C)I"
    )
    public static int T1_charToGlyph(Tag thizTag, Object type1GlyphMapper, char c) {
        return type1Access.getReference(thizTag).charToGlyph(c);
    }

    //sun.font.Type1GlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/Type1GlyphMapper.charToGlyph(I)I"
    )
    public static int T1_charToGlyph(Tag thizTag, Object type1GlyphMapper, int codePoint) {
        return type1Access.getReference(thizTag).charToGlyph(codePoint);
    }

    //sun.font.Type1GlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/Type1GlyphMapper.getNumGlyphs()I"
    )
    public static int T1_getNumGlyphs(Tag thizTag, Object type1GlyphMapper) {
        return type1Access.getReference(thizTag).getNumGlyphs();
    }

    //sun.font.Type1GlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/Type1GlyphMapper.charsToGlyphsNS(I[C[I)Z"
    )
    public static boolean T1_charsToGlyphsNS(Tag thizTag, Object type1GlyphMapper, int n, char[] x, int[] y) {
        return type1Access.getReference(thizTag).charsToGlyphsNS(n, x, y);
    }

    //sun.font.Type1GlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/Type1GlyphMapper.charsToGlyphs(I[C[I)V"
    )
    public static void T1_charsToGlyphs(Tag thizTag, Object type1GlyphMapper, int n, char[] x, int[] y) {
        // Same arrays and count as the guest caller passed, with nothing returned.
        type1Access.getReference(thizTag).charsToGlyphs(n, x, y);
    }

    //sun.font.Type1GlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/Type1GlyphMapper.charsToGlyphs(I[I[I)V"
    )
    public static void T1_charsToGlyphs(Tag thizTag, Object type1GlyphMapper, int n, int[] x, int[] y) {
        type1Access.getReference(thizTag).charsToGlyphs(n, x, y);
    }

    //sun.font.CompositeGlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/CompositeGlyphMapper.compositeGlyphCode(II)I"
    )
    public static int compositeGlyphCode(Tag thizTag, Object compositeGlyphMapper, int slot, int code) {
        // Composite hooks have no name prefix and are told apart only by their parameter types;
        // slot and code are forwarded as given, and the backend supplies the composite glyph code.
        return compositeAccess.getReference(thizTag).compositeGlyphCode(slot, code);
    }

    //sun.font.CompositeGlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/CompositeGlyphMapper.getNumGlyphs()I"
    )
    public static int getNumGlyphs(Tag thizTag, Object compositeGlyphMapper) {
        // The composite glyph count comes from the backend, not from the guest object.
        return compositeAccess.getReference(thizTag).getNumGlyphs();
    }

    //sun.font.CompositeGlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/CompositeGlyphMapper.charToGlyph(I)I"
    )
    public static int charToGlyph(Tag thizTag, Object compositeGlyphMapper, int unicode) {
        return compositeAccess.getReference(thizTag).charToGlyph(unicode);
    }

    //sun.font.CompositeGlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/CompositeGlyphMapper.charToGlyph(II)I"
    )
    public static int charToGlyph(Tag thizTag, Object compositeGlyphMapper, int unicode, int vs) {
        return compositeAccess.getReference(thizTag).charToGlyph(unicode, vs);
    }

    //sun.font.CompositeGlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/CompositeGlyphMapper.charToGlyph(C)I"
    )
    public static int charToGlyph(Tag thizTag, Object compositeGlyphMapper, char unicode) {
        return compositeAccess.getReference(thizTag).charToGlyph(unicode);
    }

    //sun.font.CompositeGlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/CompositeGlyphMapper.charsToGlyphsNS(I[C[I)Z"
    )
    public static boolean charsToGlyphsNS(Tag thizTag, Object compositeGlyphMapper, int n, char[] x, int[] y) {
        // The backend's boolean result goes straight back to the guest caller.
        return compositeAccess.getReference(thizTag).charsToGlyphsNS(n, x, y);
    }

    //sun.font.CompositeGlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/CompositeGlyphMapper.charsToGlyphs(I[C[I)V"
    )
    public static void charsToGlyphs(Tag thizTag, Object compositeGlyphMapper, int n, char[] x, int[] y) {
        compositeAccess.getReference(thizTag).charsToGlyphs(n, x, y);
    }

    //sun.font.CompositeGlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/CompositeGlyphMapper.charsToGlyphs(I[I[I)V"
    )
    public static void charsToGlyphs(Tag thizTag, Object compositeGlyphMapper, int n, int[] x, int[] y) {
        compositeAccess.getReference(thizTag).charsToGlyphs(n, x, y);
    }

    //sun.font.TrueTypeGlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/TrueTypeGlyphMapper.getNumGlyphs()I"
    )
    public static int TTGM_getNumGlyphs(Tag thizTag, Object trueTypeGlyphMapper) {
        // TrueType hooks resolve through trueTypeAccess, which is set up when makeHandle first
        // handles a TrueTypeGlyphMapperBackend.
        return ((TrueTypeGlyphMapperBackend)trueTypeAccess.getReference(thizTag)).getNumGlyphs();
    }

    //sun.font.TrueTypeGlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/TrueTypeGlyphMapper.charToGlyph(I)I"
    )
    public static int TTGM_charToGlyph(Tag thizTag, Object trueTypeGlyphMapper, int unicode) {
        return ((TrueTypeGlyphMapperBackend)trueTypeAccess.getReference(thizTag)).charToGlyph(unicode);
    }

    //sun.font.TrueTypeGlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/TrueTypeGlyphMapper.charToGlyph(C)I"
    )
    public static int TTGM_charToGlyph(Tag thizTag, Object trueTypeGlyphMapper, char unicode) {
        return ((TrueTypeGlyphMapperBackend)trueTypeAccess.getReference(thizTag)).charToGlyph(unicode);
    }

    //sun.font.TrueTypeGlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/TrueTypeGlyphMapper.charsToGlyphsNS(I[C[I)Z"
    )
    public static boolean TTGM_charsToGlyphsNS(Tag thizTag, Object trueTypeGlyphMapper, int n, char[] x, int[] y) {
        // n and both arrays are forwarded, and the boolean comes from the backend.
        return ((TrueTypeGlyphMapperBackend)trueTypeAccess.getReference(thizTag)).charsToGlyphsNS(n, x, y);
    }

    //sun.font.TrueTypeGlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/TrueTypeGlyphMapper.charsToGlyphs(I[C[I)V"
    )
    public static void TTGM_charsToGlyphs(Tag thizTag, Object trueTypeGlyphMapper, int n, char[] x, int[] y) {
        ((TrueTypeGlyphMapperBackend)trueTypeAccess.getReference(thizTag)).charsToGlyphs(n, x, y);
    }

    //sun.font.TrueTypeGlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/TrueTypeGlyphMapper.charsToGlyphs(I[I[I)V"
    )
    public static void TTGM_charsToGlyphs(Tag thizTag, Object trueTypeGlyphMapper, int n, int[] x, int[] y) {
        ((TrueTypeGlyphMapperBackend)trueTypeAccess.getReference(thizTag)).charsToGlyphs(n, x, y);
    }

    //sun.font.TrueTypeGlyphMapper
    @MethodHookFor(
            override=true,
            method="sun/font/TrueTypeGlyphMapper.hasSupplementaryChars()Z"
    )
    public static boolean TTGM_hasSupplementaryChars(Tag thizTag, Object trueTypeGlyphMapper) {
        // hasSupplementaryChars is answered by the backend alone, so the guest object's fields
        // play no part.
        return ((TrueTypeGlyphMapperBackend)trueTypeAccess.getReference(thizTag)).hasSupplementaryChars();
    }

}
