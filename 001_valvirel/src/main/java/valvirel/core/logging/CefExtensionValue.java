package valvirel.core.logging;

import sylara.unsafe.Inaccessible;

/**
 * Pairs a CEF extension key with its value.
 */
@Inaccessible
public final class CefExtensionValue {

    /** extension key */
    public final String extension;

    /** value to map to */
    public final String value;

    /**
     * Nothing is checked, and either field may hold null as passed.
     */
    public CefExtensionValue(final String extension, final String value) {
        this.extension = extension;
        this.value = value;
    }
}
