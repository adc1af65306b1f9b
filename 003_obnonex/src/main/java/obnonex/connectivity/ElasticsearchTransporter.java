package obnonex.connectivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.net.ssl.SSLHandshakeException;

import obnonex.controller.ControllerException;
import obnonex.controller.messages.ResponseMessage;
import obnonex.controller.messages.SerializableToByteArray;
import obnonex.safezone.Logger;
import obnonex.utils.StringUtils;

public class ElasticsearchTransporter implements SecurityEventsTransporter {
    public static final String INDEX_NAME_SUFFIX_DATE_PATTERN = "yyyy.MM.dd";
    private static final String DEFAULT_ELASTIC_INDEX = "event";
    public static final String BULK_REQUEST_MARKER = "_bulk";
    private final Logger logger;
    private final HttpConnection httpConnection;
    private final BasicAuthentication basicAuthentication;

    /**
     * If a non-empty index name is passed return it as valid, otherwise return 'event'
     * @param indexFromConfiguration in case of nonempty return as is otherwise return 'event' as default
     * @return the passed value as is or 'event' when it is null or empty
     * @throws ControllerException in case  the passed value contains invalid characters
     */
    public static String getValidIndexName(String indexFromConfiguration) throws ControllerException {
        // Null and "" both give "event"; any other value must pass the JSON safety check.
        String index = DEFAULT_ELASTIC_INDEX;
        if (indexFromConfiguration != null && indexFromConfiguration.length() != 0) {
            // An unsafe name is rejected outright rather than altered.
            if (StringUtils.isNotSafeValueForJSON(indexFromConfiguration)) {
                throw new ControllerException("Configured elasticsearch index name '" + indexFromConfiguration + "' contains invalid characters");
            }
            index = indexFromConfiguration;
        }
        return index;
    }

    /**
     * Sends messages to Elasticsearch through the given connection, authenticating with the given credentials.
     */
    public ElasticsearchTransporter(
            final Logger logger,
            final HttpConnection httpConnection,
            final ElasticsearchCredentials basicAuthentication
    ) {
        this.logger = logger;
        this.httpConnection = httpConnection;
        this.basicAuthentication = basicAuthentication;
    }

    public <T extends ResponseMessage> T post(final String authorization, final String destination,
                                               final SerializableToByteArray request, final T response) throws IOException {
        final byte[] dataToSend = request.getBytes();
        // destination is appended to the base URL, so each call targets that path.
        final HttpURLConnection connection = httpConnection.openConnection(HttpRequestMethod.POST, destination);
        connection.setRequestProperty("Authorization", basicAuthentication.basicAuthFormat());
        connection.setDoOutput(true);
        // Redirects are not followed, so a 3xx response fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Content-Type", request.getMediaType().getContentType());
        connection.setRequestProperty("Charset", "UTF-8");
        // This is the byte length of the encoded body, not a character count.
        connection.setRequestProperty("Content-Length", Integer.toString(dataToSend.length));
        connection.setUseCaches(false);
        // getOutputStream already opens the connection, so the later connect() has no further
        // effect.
        try {
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(dataToSend);
            }
            connection.connect();
            final int responseCode = connection.getResponseCode();
            // Only 200 counts as success; 201 or 204 also throw.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                final String errorMessage =
                        HttpDestination.ELASTICSEARCH + " response code [" + responseCode + "] for URL[" + connection.getURL().toString()
                        + "] - " + connection.getResponseMessage();
                throw new IOException(errorMessage);
            }
            return JsonMessagesTranslator.mapJsonToResponseMessage(connection.getInputStream(), response);
        } catch (final SSLHandshakeException e) {
            // The handshake exception is logged, then rethrown unchanged so the caller still sees
            // it.
            logger.severe("\"Agent is unable to contact Management Console. " +
                    "This might be caused by an old Java version lacking required encryption algorithm.");
            throw e;
        } finally {
            // Runs on success and on every exception raised inside the try.
            connection.disconnect();
        }
    }
}
