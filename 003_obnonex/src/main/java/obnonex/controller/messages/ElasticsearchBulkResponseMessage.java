package obnonex.controller.messages;

import com.obnonex.json.simple.JSONArray;
import com.obnonex.json.simple.JSONObject;

/**
 * Bulk answer; its "items" are in the order of the actions sent.
 */
public final class ElasticsearchBulkResponseMessage extends ResponseMessage {

	private ElasticsearchBulkResponseIndex[] items = new ElasticsearchBulkResponseIndex[0];
	private boolean errors;

	public ElasticsearchBulkResponseIndex[] getItems() {
		return items;
	}

	@Override
	public void set(final JSONObject responseObj) {
		errors = Boolean.TRUE.equals(responseObj.get("errors"));
		final JSONArray array = (JSONArray) responseObj.get("items");
		if (array == null) {
			return;
		}
		items = new ElasticsearchBulkResponseIndex[array.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = new ElasticsearchBulkResponseIndex((JSONObject) array.get(i));
		}
	}

	@Override
	public String toString() {
		return "responseCode : " + connectionResponseCode + ", errors : " + errors + ", items : " + items.length;
	}
}
