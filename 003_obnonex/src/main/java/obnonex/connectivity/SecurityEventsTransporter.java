/*
 * Narrows transport to a single post call whose result type comes from the caller;
 * MessageTransporter implements it.
 */
package obnonex.connectivity;

import java.io.IOException;

import obnonex.controller.messages.ResponseMessage;
import obnonex.controller.messages.SerializableToByteArray;

public interface SecurityEventsTransporter {

    <T extends ResponseMessage> T post(String authorization, String destination, SerializableToByteArray requestMessage, T responseMessageType) throws IOException;
}
