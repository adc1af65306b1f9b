package obnonex.connectivity;

/**
 * The servers an instance talks to; the label names them in messages.
 */
public enum HttpDestination {
    MANAGEMENT_CONSOLE("Management Console"),
    ELASTICSEARCH("Elasticsearch"),
    RELAY("Controller Relay");

    private final String label;

    private HttpDestination(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
