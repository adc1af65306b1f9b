package obnonex.controller.messages;

import java.net.HttpURLConnection;

import com.obnonex.json.simple.JSONObject;

/**
 * A response body, filled from the parsed JSON by set. The HTTP response code stays 200 unless
 * the transporter records another one.
 */
public abstract class ResponseMessage {

	protected int connectionResponseCode = HttpURLConnection.HTTP_OK;

	public abstract void set(JSONObject responseObj);

	public int getConnectionResponseCode() {
		return connectionResponseCode;
	}

	public void setConnectionResponseCode(final int connectionResponseCode) {
		this.connectionResponseCode = connectionResponseCode;
	}
}
