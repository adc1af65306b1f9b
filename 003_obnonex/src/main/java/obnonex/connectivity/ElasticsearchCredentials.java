/*
 * Credentials built from a fixed identifier and the given instance string.
 */
package obnonex.connectivity;

public final class ElasticsearchCredentials extends Credentials {
    private static final String BASIC_AUTHENTICATION_ID = "instance";

    public ElasticsearchCredentials(String instance) {
        super(BASIC_AUTHENTICATION_ID, instance);
    }
}
