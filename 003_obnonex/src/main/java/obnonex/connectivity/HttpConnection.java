package obnonex.connectivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import obnonex.Messages;
import obnonex.controller.ControllerException;
import obnonex.safezone.Logger;

/**
 * The primary interface implemented for the correct establishment of an HttpConnection.
 */
public abstract class HttpConnection {

    /**
     * Create an HttpConnection to a Controller technology. This method will throw Exceptions if these is runtime
     * trouble with establishing an available Connection to the Controller.
     * @param verifiedUrl the HttpDestination and url we seek to use
     * @param trustStorePath the Custom TrustStore URI
     * @param trustStorePassword the Custom TrustStore password
     * @return an initialized HttpConnection to provide a channel for communication
     * @throws ControllerException thrown if there is a configuration fault
     */
    public static HttpConnection makeNetworkConnection(final VerifiedUrl verifiedUrl,
                                                       final String trustStorePath,
                                                       final String trustStorePassword) throws ControllerException {

        // A trust store with a non-secure URL is ignored; an info message is logged and a plain
        // connection follows.
        if (!verifiedUrl.isSecure() && trustStorePath != null) {
            Logger.getInstance().info(
                    Messages.connectionNotConfiguredCorrectly(verifiedUrl.getHttpDestination().getLabel())
            );
        }

        // Custom trust applies only when the URL is secure and a trust store path is given.
        if (verifiedUrl.isSecure() && trustStorePath != null) {
            // Always returns a CustomTrustStoreSSLHttpConnection for Secure URLs and a Custom TrustStore
            return new CustomTrustStoreSSLHttpConnection(verifiedUrl, trustStorePath, trustStorePassword);
        }

        // Only returns a PlainHttpConnection for Insecure URLs or Secure URLs with no Custom Trust Store
        return new PlainHttpConnection(Logger.getInstance(), verifiedUrl);
    }

    /**
     * Create a plain HttpConnection to a Controller technology, without a Custom TrustStore.
     * @param verifiedUrl the HttpDestination and url we seek to use
     * @return an initialized HttpConnection to provide a channel for communication
     */
    public static HttpConnection makeNetworkConnection(final VerifiedUrl verifiedUrl) {
        // Never uses a custom trust store, whatever the URL scheme.
        return new PlainHttpConnection(Logger.getInstance(), verifiedUrl);
    }

    /**
     * Return the URL to which these is connected
     * @return the URL to which these is connected
     */
    public abstract String getUrl();

    abstract URL absoluteURL(final String endpoint) throws MalformedURLException;

    /**
     * Package-private, so only classes in this package open raw connections.
     */
    abstract HttpURLConnection openConnection(final HttpRequestMethod method, final String endpoint) throws IOException;
}
