package obnonex.controller.messages;

import com.obnonex.json.simple.JSONObject;

/**
 * For requests whose answer carries nothing the instance reads.
 */
public final class EmptyResponseMessage extends ResponseMessage {

	@Override
	public void set(final JSONObject responseObj) {
	}

	@Override
	public String toString() {
		return "responseCode : " + connectionResponseCode;
	}
}
