/*
 * Deprecated wrapper that sends security events as one JSON object whose events key holds an
 * array, each element a SecurityEventRequestMessage.
 */
package obnonex.controller.messages;

import com.obnonex.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

import obnonex.events.SecurityEvent;

@Deprecated
public final class SecurityEventsBatchRequestMessage extends RequestMessage {
	/**
	 * Only the list's initial capacity; the constructor adds every event it receives.
	 */
	public static final int MAX_BATCH_LENGTH = 100;
	private final ArrayList<SecurityEventRequestMessage> eventMessages = new ArrayList<>(MAX_BATCH_LENGTH);
	private final String nodeId;

	public SecurityEventsBatchRequestMessage(final String nodeId, final Collection<SecurityEvent> securityEvents) {
		this.nodeId = nodeId;
		addAll(securityEvents);
	}

	private void addAll(final Collection<SecurityEvent> securityEvents) {
		for (SecurityEvent securityEvent : securityEvents) {
			add(securityEvent);
		}
	}

	private void add(final SecurityEvent securityEvent) {
		eventMessages.add(new SecurityEventRequestMessage(nodeId, securityEvent));
	}

	@SuppressWarnings("unchecked")
	@Override
	public String toJSONString() {
		final JSONObject eventBatchObj = new JSONObject();
		// Each element is JSONAware, so the JSON library writes it with its own toJSONString
		// inside the array.
		eventBatchObj.put("events", eventMessages);
		return eventBatchObj.toJSONString();
	}
}
