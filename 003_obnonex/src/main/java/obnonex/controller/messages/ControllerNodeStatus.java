package obnonex.controller.messages;

/**
 * Node status as named by the Management Console in the "status" field of a status answer.
 */
public enum ControllerNodeStatus {
	UNKNOWN_STATUS, NOT_ACKNOWLEDGED, UNASSIGNED, RULES_UPDATE_PENDING, RULES_IN_SYNC;

	/**
	 * Null or an unknown name gives UNKNOWN_STATUS.
	 */
	public static ControllerNodeStatus valueOfOrDefault(final String status) {
		for (ControllerNodeStatus value : values()) {
			if (value.name().equals(status)) {
				return value;
			}
		}
		return UNKNOWN_STATUS;
	}
}
