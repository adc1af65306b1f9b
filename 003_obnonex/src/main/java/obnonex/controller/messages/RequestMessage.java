/*
 * Base for JSON request payloads: serialisation goes through JsonMessagesTranslator and the media
 * type is application/json unless a subclass overrides it.
 */
package obnonex.controller.messages;

import com.obnonex.json.simple.JSONAware;

import obnonex.connectivity.JsonMessagesTranslator;
import obnonex.connectivity.MediaType;

public abstract class RequestMessage implements JSONAware, SerializableToByteArray {

	public byte[] getBytes() {
		return JsonMessagesTranslator.mapRequestMessageToJsonAsBytes(this);
	}

	public MediaType getMediaType() {
		return MediaType.APPLICATION_JSON;
	}
}
