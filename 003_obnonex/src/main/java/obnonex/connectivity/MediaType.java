package obnonex.connectivity;

/**
 * Content types of the request bodies sent.
 */
public enum MediaType {
    APPLICATION_JSON("application/json"),
    APPLICATION_X_NDJSON("application/x-ndjson");

    private final String contentType;

    private MediaType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
