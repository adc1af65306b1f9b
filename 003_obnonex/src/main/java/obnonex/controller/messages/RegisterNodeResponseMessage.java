package obnonex.controller.messages;

import com.obnonex.json.simple.JSONObject;

/**
 * Registration answer: the node id given by the Management Console and the node password.
 */
public class RegisterNodeResponseMessage extends ResponseMessage {

	private Long nodeId;
	private String password;

	public boolean isNodeIdSet() {
		return nodeId != null;
	}

	/**
	 * Null when no node id was received.
	 */
	public String getNodeIdString() {
		return nodeId == null ? null : nodeId.toString();
	}

	public String getPassword() {
		return password;
	}

	@Override
	public void set(final JSONObject responseObj) {
		// json-simple parses whole numbers as Long; a node id sent as text is parsed here.
		final Object id = responseObj.get("nodeId");
		nodeId = id == null ? null : Long.valueOf(id.toString());
		password = (String) responseObj.get("password");
	}

	@Override
	public String toString() {
		// The password is left out, so printing the message does not show it.
		return "responseCode : " + connectionResponseCode + ", nodeId : " + nodeId;
	}
}
