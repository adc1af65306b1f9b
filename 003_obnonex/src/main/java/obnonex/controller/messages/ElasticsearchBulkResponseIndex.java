package obnonex.controller.messages;

import com.obnonex.json.simple.JSONObject;

/**
 * One item of a bulk answer: the status of one index action and its error, if any.
 */
public final class ElasticsearchBulkResponseIndex {

	private final Long status;
	private final Object error;

	/**
	 * item is an entry of "items", such as {"index":{"status":201}}. A missing status reads as 0.
	 */
	ElasticsearchBulkResponseIndex(final JSONObject item) {
		final JSONObject action = (JSONObject) item.get("index");
		final Object code = action == null ? null : action.get("status");
		this.status = code instanceof Number ? ((Number) code).longValue() : 0L;
		this.error = action == null ? null : action.get("error");
	}

	public Long getStatus() {
		return status;
	}

	/**
	 * The error as JSON text, or null.
	 */
	public String getError() {
		return error == null ? null : error.toString();
	}
}
