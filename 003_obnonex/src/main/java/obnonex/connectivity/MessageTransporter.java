/*
 * Sends requests to the management console over connections opened by the injected HttpConnection,
 * and returns replies mapped from JSON or streams a download into a local file. The get, send and
 * fetchToFile methods follow the same order: open the connection, relax certificate checks if the
 * static setup chose to, set Authorization when given, connect, reject any status other than 200,
 * read the body, and disconnect in finally. The static initializer reads the configuration once at
 * class load and fills the two trust-all fields that disableSSLCertificateValidation later applies
 * to each connection. A handshake failure is logged with a fixed hint and rethrown.
 */
package obnonex.connectivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import obnonex.controller.messages.NodeStatusRequestMessage;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.ResponseMessage;
import obnonex.controller.messages.SerializableToByteArray;
import obnonex.localfs.FileOperations;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

public class MessageTransporter implements SecurityEventsTransporter {

    /**
     * Logged at severe by get, send and fetchToFile when an SSLHandshakeException occurs, just
     * before the exception is rethrown unchanged.
     */
    public static final String HANDSHAKE_EXCEPTION_MESSAGE = "\"Agent is unable to contact Management Console. This might be caused by an old Java version lacking required encryption algorithm.";

    /**
     * Header set by each request method only when the caller passes a non-null authorization
     * value.
     */
    static final String HTTP_REQUEST_HEADER_AUTHORIZATION = "Authorization";

    /**
     * Passed as the size limit to FileOperations.transferContent for downloads: 64 * 1024 * 1024 =
     * 67,108,864 bytes.
     */
    private static final int MAX_DOWNLOAD_SIZE = 64 * 1024 * 1024; // 64 mb

    /** Set when controller certificate validation is turned off; applied to this transporter's connections only. */
    private static HostnameVerifier trustAllHostnameVerifier;
    /**
     * Stays null when validation is not disabled or when makeTrustAllSSLSocketFactory failed; in
     * the latter case only the hostname check is relaxed.
     */
    private static SSLSocketFactory trustAllSSLSocketFactory;

    static {
        // Evaluated once when the class loads, so configuration read later does not change these
        // fields.
        if (shouldDisableSSLCertificateValidation()) {
            trustAllHostnameVerifier = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
            // A null factory leaves only the hostname verifier in place and is reported at severe
            // level.
            SSLSocketFactory factory = makeTrustAllSSLSocketFactory();
            if (factory != null) {
                trustAllSSLSocketFactory = factory;
            } else {
                Logger.getInstance().severe("Unable to disable ControllerSSLCertificateValidation.");
            }
        }
    }

    /**
     * Certificate validation is only disabled for a direct secure controller
     * connection that was explicitly configured not to validate certificates.
     */
    private static boolean shouldDisableSSLCertificateValidation() {
        // Example: ControllerPresent=true, ControllerSecure unset (true),
        // ControllerSSLCertificateValidation=false, ControllerRelay unset (false) gives true;
        // setting ControllerRelay=true gives false, and the relay is handed the validation setting
        // through its own launch arguments.
        boolean isControllerPresent = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("ControllerPresent");
        boolean usesSSL = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ControllerSecure");
        boolean validateSSLCertificate = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ControllerSSLCertificateValidation");
        boolean usesRelay = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("ControllerRelay");
        return isControllerPresent && usesSSL && !validateSSLCertificate && !usesRelay;
    }

    /**
     * Turns the checks off on this controller connection alone; a connection that already has
     * the socket factory of a custom trust store keeps it.
     */
    private static void disableSSLCertificateValidation(HttpURLConnection connection) {
        // A null verifier means the static check decided against disabling, so the connection is
        // untouched; plain http connections are skipped too.
        if (trustAllHostnameVerifier != null && connection instanceof HttpsURLConnection) {
            HttpsURLConnection secureConnection = (HttpsURLConnection) connection;
            secureConnection.setHostnameVerifier(trustAllHostnameVerifier);
            // Identity comparison with the JVM default factory, so any replacement factory is
            // detected regardless of equals.
            if (trustAllSSLSocketFactory != null && secureConnection.getSSLSocketFactory() == HttpsURLConnection.getDefaultSSLSocketFactory()) {
                secureConnection.setSSLSocketFactory(trustAllSSLSocketFactory);
            }
        }
    }

    /**
     * Builds a socket factory that accepts any server certificate.
     * Returns null if the SSL context cannot be prepared.
     */
    public static SSLSocketFactory makeTrustAllSSLSocketFactory() {
        // The empty check methods never throw, so every client and server chain is accepted, and
        // no issuers are advertised.
        try {
            // Create a trust manager that does not validate certificate chains
            TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }

                        public void checkClientTrusted(
                                java.security.cert.X509Certificate[] certs, String authType) {
                        }

                        public void checkServerTrusted(
                                java.security.cert.X509Certificate[] certs, String authType) {
                        }
                    }
            };

            // Install the all-trusting trust manager
            SSLContext sc = SSLContext.getInstance("SSL");
            // Null key managers mean no client certificate is presented; the SecureRandom seeds
            // the context.
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            return sc.getSocketFactory();
        } catch (KeyManagementException e) {
            Logger.getInstance().severe("Error while preparing SSLSocketFactory. " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Logger.getInstance().severe("Error while preparing SSLSocketFactory. " + e.getMessage());
        }
        // Reached only after one of the two exceptions has been logged.
        return null;
    }

    private final Logger logger;
    private final HttpConnection httpConnection;

    /**
     * Both collaborators are stored as given, without null checks.
     */
    public MessageTransporter(Logger logger, HttpConnection httpConnection) {
        this.logger = logger;
        this.httpConnection = httpConnection;
    }

    /**
     * Issues a GET asking for JSON; responseMessageType tells the mapper which message type to
     * fill. A non-200 reply becomes an IOException such as "ManagementConsole connection response
     * code [404] for URL[...] - Not Found".
     */
    public <T extends ResponseMessage> T get(String authorization, String destination, T responseMessageType) throws IOException {

        HttpURLConnection connection = httpConnection.openConnection(HttpRequestMethod.GET, destination);
        disableSSLCertificateValidation(connection);
        if (authorization != null) {
            connection.setRequestProperty(HTTP_REQUEST_HEADER_AUTHORIZATION, authorization);
        }
        connection.addRequestProperty("Accept", "application/json");
        try {
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String errorMessage = "ManagementConsole connection response code [" + responseCode + "] for URL[" + connection.getURL().toString() + "]" + " - " + connection.getResponseMessage();
                throw new IOException(errorMessage);
            }
            return JsonMessagesTranslator.mapJsonToResponseMessage(connection.getInputStream(), responseMessageType);
        } catch (SSLHandshakeException e) {
            logger.severe(HANDSHAKE_EXCEPTION_MESSAGE);
            throw e;
        } finally {
            // Runs on success, on status errors and on handshake failures alike, so no path leaves
            // the connection open.
            connection.disconnect();
        }
    }

    /**
     * Same flow as post, differing only in the HTTP method handed to send.
     */
    public <T extends ResponseMessage> T put(String authorization, String destination, SerializableToByteArray requestMessage, T responseMessageType) throws IOException {
        return send(authorization, HttpRequestMethod.PUT, destination, requestMessage, responseMessageType);
    }

    public <T extends ResponseMessage> T post(String authorization, String destination, SerializableToByteArray requestMessage, T responseMessageType) throws IOException {
        return send(authorization, HttpRequestMethod.POST, destination, requestMessage, responseMessageType);
    }

    /**
     * The backup call runs on the route file before any network traffic, so it has already
     * happened even when the download then fails.
     */
    public void fetchRouteToRecreatedFile(String authorization, String destination, File localRouteFile) throws IOException {
        FileOperations.makeBackup(localRouteFile);
        fetchToFile(authorization, destination, localRouteFile);
    }

    /**
     * Exposes the connection factory this transporter was built with.
     */
    public HttpConnection getHttpConnection() {
        return this.httpConnection;
    }

    /**
     * Serializes the body first, so a failing getBytes throws before any connection is opened.
     */
    private <T extends ResponseMessage> T send(String authorization, HttpRequestMethod httpRequestMethod, String destination, SerializableToByteArray requestMessage, T responseMessageType) throws IOException {
        byte[] messageAsBytes = requestMessage.getBytes();
        HttpURLConnection connection = httpConnection.openConnection(httpRequestMethod, destination);
        disableSSLCertificateValidation(connection);
        connection.setDoOutput(true);
        // Without redirects a 3xx reply reaches the status check and ends in an IOException
        // instead of being followed.
        connection.setInstanceFollowRedirects(false);
        if (authorization != null) {
            connection.setRequestProperty(HTTP_REQUEST_HEADER_AUTHORIZATION, authorization);
        }
        connection.setRequestProperty("Content-Type", requestMessage.getMediaType().getContentType());
        connection.setRequestProperty("Charset", "UTF-8");
        // Length is the byte count of the serialized body, matching exactly what is written.
        connection.setRequestProperty("Content-Length", Integer.toString(messageAsBytes.length));
        connection.setUseCaches(false);
        try {
            // Opening the output stream already sends the request; the later connect() is ignored
            // by HttpURLConnection once connected.
            OutputStream outputStream = connection.getOutputStream();
            try {
                outputStream.write(messageAsBytes);
            } finally {
                outputStream.close();
            }
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Node status requests accept certain non-200 codes and build the result from the code
            // alone without reading a body; the cast is unchecked, so the caller's T must accept a
            // NodeStatusResponseMessage.
            if (requestMessage instanceof NodeStatusRequestMessage && NodeStatusResponseMessage.isAcceptedErrorResponseCode(responseCode)) {
                return (T) new NodeStatusResponseMessage(responseCode);
            } else if (responseCode != HttpURLConnection.HTTP_OK) {
                String errorMessage = "ManagementConsole connection response code [" + responseCode + "] for URL[" + connection.getURL().toString() + "]" + " - " + connection.getResponseMessage();
                throw new IOException(errorMessage);
            }
            return JsonMessagesTranslator.mapJsonToResponseMessage(connection.getInputStream(), responseMessageType);
        } catch (SSLHandshakeException e) {
            logger.severe(HANDSHAKE_EXCEPTION_MESSAGE);
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Downloads raw bytes (octet-stream) straight into destinationFile under the MAX_DOWNLOAD_SIZE
     * limit, with the same status and handshake handling as get.
     */
    private void fetchToFile(String authorization, String destination, File destinationFile) throws IOException {
        HttpURLConnection connection = httpConnection.openConnection(HttpRequestMethod.GET, destination);
        disableSSLCertificateValidation(connection);
        if (authorization != null) {
            connection.setRequestProperty(HTTP_REQUEST_HEADER_AUTHORIZATION, authorization);
        }
        connection.addRequestProperty("Accept", "application/octet-stream");
        try {
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String errorMessage = "ManagementConsole connection response code [" + responseCode + "] for URL[" + connection.getURL().toString() + "]" + " - " + connection.getResponseMessage();
                throw new IOException(errorMessage);
            }
            FileOperations.transferContent(connection.getInputStream(), destinationFile, MAX_DOWNLOAD_SIZE);
        } catch (SSLHandshakeException e) {
            logger.severe(HANDSHAKE_EXCEPTION_MESSAGE);
            throw e;
        } finally {
            connection.disconnect();
        }
    }
}
