/*
 * Builds an Elasticsearch bulk request body in newline-delimited JSON from a collection of
 * security events. Each event becomes a SecurityEventRequestMessage, and toString emits, per
 * event, an index action line naming a daily index followed by the event document, each line
 * ending in a newline as the bulk format requires. getBytes encodes that text as UTF-8, sent with
 * the NDJSON media type.
 */
package obnonex.controller.messages;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import obnonex.connectivity.MediaType;
import obnonex.events.SecurityEvent;

public final class ElasticsearchBulkRequestMessage implements SerializableToByteArray {
	/**
	 * Used only as the list's initial capacity; addAll adds every event it is given regardless of
	 * this size.
	 */
	public static final int MAX_BULK_SIZE = 1000;
	private final String indexName;
	private final String nodeId;
	private final ArrayList<SecurityEventRequestMessage> eventMessages = new ArrayList<>(MAX_BULK_SIZE);

	public ElasticsearchBulkRequestMessage(final String indexName, final String nodeId, final Collection<SecurityEvent> securityEvents) {
		this.indexName = indexName;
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

	@Override
	public MediaType getMediaType() {
		return MediaType.APPLICATION_X_NDJSON;
	}

	@Override
	public String toString() {
		StringBuffer ndNodeJsons = new StringBuffer();
		for (SecurityEventRequestMessage eventMessage : eventMessages) {
			ndNodeJsons.append(defineCompleteIndexOperationJson(eventMessage.getTime()));
			ndNodeJsons.append('\n');
			ndNodeJsons.append(eventMessage.toJSONString());
			ndNodeJsons.append('\n');
		}
		return ndNodeJsons.toString();
	}

	@Override
	public byte[] getBytes() {
		// Encodes as UTF-8.
		return this.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The action line pins the document type to _doc and leaves the id unset, so Elasticsearch
	 * assigns one.
	 */
	private String defineCompleteIndexOperationJson(final long time) {
		return new StringBuilder()
				.append("{\"index\":{\"_index\": \"")
				.append(getIndexValue(time))
				.append("\", \"_type\" : \"_doc\"}")
				.append("}")
				.toString();
	}

	String getIndexValue(final long eventTime) {
		// The suffix is the event's day as yyyy.MM.dd in the JVM default time zone, so one bulk
		// request can target several daily indexes when its events span midnight.
		return indexName + "-" + formatAsIndexNameSuffixDate(eventTime);
	}

	private static String formatAsIndexNameSuffixDate(final long eventTime) {
		// A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
		return new SimpleDateFormat("yyyy.MM.dd").format(new Date(eventTime));
	}
}
