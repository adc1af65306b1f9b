package valvirel.core.logging;

/**
 * Severity of a CEF event; the label is written into the CEF header and matches the severity
 * names of ARMR actions ("Low", "Medium", "High", "Very-High").
 */
public enum CefSeverity {
    LOW("Low"),
    MEDIUM("Medium"),
    HIGH("High"),
    VERY_HIGH("Very-High"),
    UNKNOWN("Unknown");

    private final String label;

    CefSeverity(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Maps a CEF label, case ignored, to its severity; any other name gives UNKNOWN.
     */
    public static CefSeverity fromString(String label) {
        for (CefSeverity severity : values()) {
            if (severity.label.equalsIgnoreCase(label)) {
                return severity;
            }
        }
        return UNKNOWN;
    }

    /**
     * Maps a numeric CEF severity: 0-3 LOW, 4-6 MEDIUM, 7-8 HIGH, 9-10 VERY_HIGH, else UNKNOWN.
     */
    public static CefSeverity fromInt(int severity) {
        if (severity < 0 || severity > 10) return UNKNOWN;
        if (severity <= 3) return LOW;
        if (severity <= 6) return MEDIUM;
        if (severity <= 8) return HIGH;
        return VERY_HIGH;
    }
}
