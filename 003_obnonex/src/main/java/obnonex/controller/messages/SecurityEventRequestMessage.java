/*
 * One security event as a JSON document for the controller: node id, formatted trigger time and
 * message, with the raw time kept so the bulk message can pick a daily index.
 */
package obnonex.controller.messages;

import com.obnonex.json.simple.JSONAware;
import com.obnonex.json.simple.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import obnonex.events.SecurityEvent;

public final class SecurityEventRequestMessage extends RequestMessage implements JSONAware, SerializableToByteArray {
	private final Long nodeId;
	private final long time;
	private final String triggeredDate;
	private final String message;

	public SecurityEventRequestMessage(final String nodeId, final SecurityEvent securityEvent) {
		// nodeId must be a decimal long; anything else, null included, throws
		// NumberFormatException here.
		this.nodeId = Long.parseLong(nodeId);
		this.time = securityEvent.time;
		this.triggeredDate = formatTimeAsDateTimeText();
		this.message = securityEvent.message;
	}

	private String formatTimeAsDateTimeText() {
		// Formatted in the JVM default time zone with milliseconds and a numeric zone offset.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(new Date(time));
	}

	@SuppressWarnings("unchecked")
	@Override
	public String toJSONString() {
		JSONObject breachObj = new JSONObject();
		breachObj.put("nodeId", nodeId);
		breachObj.put("triggeredDate", triggeredDate);
		breachObj.put("message", message);
		return breachObj.toJSONString();
	}

	long getTime() {
		return time;
	}

}
