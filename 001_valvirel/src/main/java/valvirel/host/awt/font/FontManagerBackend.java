package valvirel.host.awt.font;

import sylara.unsafe.Inaccessible;

import sun.font.SunFontManager;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

/**
 * Host side of the guest font manager: forwards to the host SunFontManager.
 *
 * @see sun.font.SunFontManager
 */
@Inaccessible
public final class FontManagerBackend {

    private static final MethodAccess<String> GET_FONT_PATH =
            new MethodAccess<String>(BuiltInSelfTest.AWT, "sun/font/SunFontManager.getFontPath(Z)Ljava/lang/String;");
    private static final MethodAccess<String[]> GET_DEFAULT_PLATFORM_FONT =
            new MethodAccess<String[]>(BuiltInSelfTest.AWT, "sun/font/SunFontManager.getDefaultPlatformFont()[Ljava/lang/String;");
    private static final MethodAccess<Void> GET_GLYPH_CACHE_DESCRIPTION =
            new MethodAccess<Void>(BuiltInSelfTest.AWT, "sun/font/StrikeCache.getGlyphCacheDescription([J)V");

    private final SunFontManager hostManager;

    private FontManagerBackend(SunFontManager hostManager) {
        this.hostManager = hostManager;
    }

    public static FontManagerBackend attachToGuest() {
        return new FontManagerBackend(SunFontManager.getInstance());
    }

    public static String[] getDefaultPlatformFont() {
        return GET_DEFAULT_PLATFORM_FONT.invoke(SunFontManager.getInstance());
    }

    /**
     * The host fills cacheInfo in place.
     */
    public static void getGlyphCacheDescription(long[] cacheInfo) {
        GET_GLYPH_CACHE_DESCRIPTION.invokeStatic((Object) cacheInfo);
    }

    public void preferLocaleFonts() {
        hostManager.preferLocaleFonts();
    }

    public void preferProportionalFonts() {
        hostManager.preferProportionalFonts();
    }

    public String getFontPath(boolean noType1Fonts) {
        return GET_FONT_PATH.invoke(hostManager, noType1Fonts);
    }
}
