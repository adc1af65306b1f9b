package valvirel.core.logging;

/** 
 * In ArcSight CEF
 * an event represents an incident in a device.
 * There can be different kinds of such incidents in devices.
 * Thusly there can be different kinds of events to
 *  represent such occurrences
 */
public class CefEventType {

    public static final CefEventType LOAD_RULE = new CefEventType("Load Rule");
    public static final CefEventType LINK_RULE = new CefEventType("Link Rule");
    public static final CefEventType EXECUTE_RULE = new CefEventType("Execute Rule");
    public static final CefEventType UNLINK_RULE = new CefEventType("Unlink Rule");
    public static final CefEventType UNLOAD_RULE = new CefEventType("Unload Rule");
    public static final CefEventType RELOAD_RULES = new CefEventType("Reload Rules");
    public static final CefEventType SYNTAX_ERROR = new CefEventType("Syntax Error");

    /**
     * Only these names map to the shared constants. Any other name yields a new custom type.
     */
    private static final CefEventType[] NON_CUSTOM_TYPES = new CefEventType[]{LOAD_RULE, LINK_RULE, EXECUTE_RULE,
        UNLINK_RULE, UNLOAD_RULE, SYNTAX_ERROR, RELOAD_RULES};

    public static CefEventType fromString(final String eventTypeName) {
        if (eventTypeName == null) {
            // Null gives null here, whereas the constructor throws for null.
            return null;
        }
        for (CefEventType eventType : NON_CUSTOM_TYPES) {
            if (eventTypeName.equals(eventType.name)) {
                return eventType;
            }
        }
        // Equality is by name, so two fromString calls with the same custom name are equal but
        // distinct objects. Compare with equals, not ==.
        return new CefEventType(eventTypeName);
    }

    private final String name;

    private CefEventType(final String name) {
        if (name == null) {
            throw new NullPointerException("name of CEF event type cannot be null");
        }
        this.name = name;
    }

    /**
     * Name of event.
     * For example "Load Rule" or "Execute Rule"
     * @return name of event
     */
    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof CefEventType)) {
            return false;
        }
        final CefEventType other = (CefEventType) o;
        return name.equals(other.name);
    }
}
