package obnonex.connectivity;

import com.obnonex.json.simple.JSONObject;
import com.obnonex.json.simple.JSONValue;
import com.obnonex.json.simple.parser.JSONParser;
import com.obnonex.json.simple.parser.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import obnonex.controller.messages.RequestMessage;
import obnonex.controller.messages.ResponseMessage;
import obnonex.safezone.Logger;

/**
 * Provides common utility functions which are useful for all technologies mapping the Message Types to and from
 * the Controller communication format, JSON.
 */
public abstract class JsonMessagesTranslator {
    private static final Logger logger = Logger.getInstance();

    /**
     * Converts a RequestMessage, one of the JSON Mapped Message Types, to a byte array of the Json encoded message.
     * @param requestMessage the RequestMessage to convert
     * @param <Q> the RequestMessage Type which must extend RequestMessage
     * @return the Json encoded message as a byte array
     */
    public static <Q extends RequestMessage> byte[] mapRequestMessageToJsonAsBytes(final Q requestMessage) {
        // Encodes as UTF-8, the charset named in the request's Charset header.
        return JSONValue.toJSONString(requestMessage).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Converts the returned byte-stream of a Response Message to the ResponseMessage Type and populates it from the
     * Json encoded message.
     * @param jsonResponseSource the InputStream source of the Json encoded message
     * @param responseMessage the ResponseMessage to convert
     * @param <S> the ResponseMessage Type which must extend ResponseMessage
     * @return the typed ResponseMessage
     */
    static <S extends ResponseMessage> S mapJsonToResponseMessage(final InputStream jsonResponseSource, final S responseMessage) throws IOException {
        // available() is only an estimate and does not consume the stream.
        logger.debug("JsonMessageTranslator.mapJsonToResponseMessage() received aproximately ["+jsonResponseSource.available()+"] bytes");
        final JSONParser parser = new JSONParser();
        try {
            // A top-level JSON array or scalar fails this cast with ClassCastException, not
            // ParseException.
            final JSONObject jsonObject = (JSONObject) parser.parse(read(jsonResponseSource));
            responseMessage.set(jsonObject);
        } catch (ParseException e) {
            logger.severe("JSON decoding failed. " + e.getMessage());
            throw new IOException("JSON decoding failed. " + e.getMessage(), e);
        }
        logger.debug("JsonMessageTranslator.mapJsonToResponseMessage() = " + responseMessage);
        return responseMessage;
    }

    private static String read(InputStream is) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        // Reads to end of stream in 1024-byte chunks; the stream is not closed here.
        while ((length = is.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        // Decodes the bytes with the platform default charset.
        return result.toString();
    }
}
