package obnonex.connectivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import obnonex.safezone.Logger;

/**
 * Opens connections with the JVM's own HTTP(S) settings; endpoints are appended to the verified
 * base URL.
 */
class PlainHttpConnection extends HttpConnection {

    private final Logger logger;
    private final VerifiedUrl verifiedUrl;

    PlainHttpConnection(final Logger logger, final VerifiedUrl verifiedUrl) {
        this.logger = logger;
        this.verifiedUrl = verifiedUrl;
    }

    @Override
    public String getUrl() {
        return verifiedUrl.getUrl();
    }

    @Override
    URL absoluteURL(final String endpoint) throws MalformedURLException {
        return new URL(verifiedUrl.getUrl() + endpoint);
    }

    @Override
    HttpURLConnection openConnection(final HttpRequestMethod method, final String endpoint) throws IOException {
        final URL url = absoluteURL(endpoint);
        logger.debug(method + " " + url);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method.name());
        return connection;
    }
}
