package obnonex.connectivity;

/**
 * The returned string is used as the Authorization header value.
 */
public interface BasicAuthentication {

    /**
     * Format any authentication credentials to a Basic auth HTTP header
     * @return the formatted header
     */
    String basicAuthFormat();
}
