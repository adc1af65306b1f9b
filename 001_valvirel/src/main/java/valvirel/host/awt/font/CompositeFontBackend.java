/*
 * Exposes internal fields of a host sun.font.CompositeFont: its full name, component file and font
 * names, metrics slot count, exclusion ranges and max indices. The public getters delegate to the
 * nested PrivilegedAccessor, which reads the fields directly. The constructor also hands the font
 * to Font2DBackend, so the strike and mapper paths there work on the same host font.
 */
package valvirel.host.awt.font;

import sylara.unsafe.Inaccessible;

import java.awt.Font;

import sun.font.CompositeFont;

/**
 * @see sun.font.CompositeFont
 * 
 */
@SuppressWarnings({"JavadocReference"})
@Inaccessible
public final class CompositeFontBackend extends Font2DBackend {
    // Same object the superclass holds as hostFont, kept here with its concrete type so the
    // accessor needs no cast.
    CompositeFont compositeFont;

    CompositeFontBackend(CompositeFont font, Font hostDerivedFont) {
        super(font, hostDerivedFont);
        this.compositeFont = font;
    }

    public final String getName() {
        return PrivilegedAccessor.getName(compositeFont);
    }

    // Returns the host font's own array rather than a copy, so writing into it changes the font's
    // state; the same holds for the other array getters.
    public final String[] getCompFileNames() {
        return PrivilegedAccessor.getCompFileNames(compositeFont);
    }

    public final String[] getCompNames() {
        return PrivilegedAccessor.getCompNames(compositeFont);
    }

    public final int getMetricsSlotCnt() {
        return PrivilegedAccessor.getMetricsSlotCnt(compositeFont);
    }

    public final int[] getExclRanges() {
        return PrivilegedAccessor.getExclRanges(compositeFont);
    }

    public final int[] getMaxIndexes() {
        return PrivilegedAccessor.getMaxIndexes(compositeFont);
    }

    // Each method reads one CompositeFont field straight off the object; nothing is cached, so
    // every call sees the field's current value.
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        final static String getName(CompositeFont composite) {
            return composite.fullName;
        }

        final static String[] getCompFileNames(CompositeFont composite) {
            return composite.componentFileNames;
        }

        final static String[] getCompNames(CompositeFont composite) {
            return composite.componentNames;
        }

        final static int getMetricsSlotCnt(CompositeFont composite) {
            return composite.numMetricsSlots;
        }

        final static int[] getExclRanges(CompositeFont composite) {
            return composite.exclusionRanges;
        }

        final static int[] getMaxIndexes(CompositeFont composite) {
            return composite.maxIndices;
        }
    }
}
