package obnonex.connectivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import obnonex.controller.ControllerException;
import obnonex.safezone.Logger;

/**
 * Secure connections that trust the configured trust store first, then the JVM's authorities.
 */
class CustomTrustStoreSSLHttpConnection extends PlainHttpConnection {

    private final SSLSocketFactory sslSocketFactory;

    CustomTrustStoreSSLHttpConnection(final VerifiedUrl verifiedUrl, final String trustStorePath,
                                      final String trustStorePassword) throws ControllerException {
        super(Logger.getInstance(), verifiedUrl);
        try {
            this.sslSocketFactory = new CustomTrustStoreReader(trustStorePath, trustStorePassword).createSslSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new ControllerException(verifiedUrl.getHttpDestination().getLabel()
                    + " trust store could not be used: " + e.getMessage(), e);
        }
    }

    @Override
    HttpURLConnection openConnection(final HttpRequestMethod method, final String endpoint) throws IOException {
        final HttpURLConnection connection = super.openConnection(method, endpoint);
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
        }
        return connection;
    }
}
