package obnonex.controller.messages;

import obnonex.connectivity.MediaType;

/**
 * A request body: its bytes and the media type they are sent as.
 */
public interface SerializableToByteArray {

    byte[] getBytes();

    MediaType getMediaType();
}
