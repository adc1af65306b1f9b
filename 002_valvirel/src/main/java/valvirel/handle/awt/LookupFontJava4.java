package valvirel.handle.awt;

import java.awt.Font;

import valvirel.core.cache.Pair;

/**
 * The font lookup of a JRE whose fonts are hooked (FontHooksJava4): the instance made last is the
 * one GuestGraphicsConverters.lookupFont asks for the host font of a guest font. Without one,
 * lookupFont builds the host font from the font's name, style and size.
 */
public abstract class LookupFontJava4
{
    static LookupFontJava4 instance;

    protected LookupFontJava4()
    {
        instance = this;
    }

    /**
     * The pair of the guest font and its host font.
     */
    public abstract Pair lookupFont(Font guest);
}
