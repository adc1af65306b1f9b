/*
 * Node status response from the controller, adding a status string and poll interval to the
 * registration response fields it inherits. The HTTP code marks the error cases: 401, 403 and 404
 * are accepted errors that callers tell apart with isUnAuthorized, isForbidden and isNotFound,
 * while getNodeStatus maps the status string to a ControllerNodeStatus through valueOfOrDefault.
 */
package obnonex.controller.messages;

import com.obnonex.json.simple.JSONObject;

import java.net.HttpURLConnection;

public final class NodeStatusResponseMessage extends RegisterNodeResponseMessage {

	private String status;
	private long pollInterval;

	public static boolean isAcceptedErrorResponseCode(final int responseCode) {
		switch (responseCode) {
			case HttpURLConnection.HTTP_UNAUTHORIZED:
			case HttpURLConnection.HTTP_FORBIDDEN:
			case HttpURLConnection.HTTP_NOT_FOUND:
				return true;
			default:
				return false;
		}
	}

	public NodeStatusResponseMessage() {
		super();
	}

	/**
	 * Carries only the HTTP code; status stays null and pollInterval stays 0.
	 */
	public NodeStatusResponseMessage(final int responseCode) {
		super();
		this.setConnectionResponseCode(responseCode);
	}

	public ControllerNodeStatus getNodeStatus() {
		return ControllerNodeStatus.valueOfOrDefault(this.status);
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	public long getPollInterval() {
		return pollInterval;
	}

	public void setPollInterval(final Long pollInterval) {
		// A missing pollInterval becomes 0 instead of failing on unboxing a null Long.
		this.pollInterval = pollInterval != null ? pollInterval : 0L;
	}

	public boolean isNotFound() {
		return connectionResponseCode == HttpURLConnection.HTTP_NOT_FOUND;
	}

	public boolean isUnAuthorized() {
		return connectionResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED;
	}

	public boolean isForbidden() {
		return connectionResponseCode == HttpURLConnection.HTTP_FORBIDDEN;
	}

	@Override
	public void set(final JSONObject responseObj) {
		super.set(responseObj);
		// The casts assume the parser gives a String and a Long; any other JSON type there raises
		// ClassCastException.
		setStatus((String) responseObj.get("status"));
		setPollInterval((Long) responseObj.get("pollInterval"));

	}

	@Override
	public String toString() {
		return super.toString() + ", status : " + status + ", pollInterval : " + pollInterval;
	}
}
