package obnonex.connectivity;

/**
 * A simple enum representing the common HTTP(s) Request methods.
 */
enum HttpRequestMethod {
    /**
     * Package-private, so only classes in the connectivity package use these.
     */
    GET, POST, PUT, DELETE, HEAD, PATCH
}
