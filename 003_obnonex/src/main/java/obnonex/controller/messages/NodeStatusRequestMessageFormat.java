package obnonex.controller.messages;

/**
 * Which optional sections a status request carries.
 */
public enum NodeStatusRequestMessageFormat {
	MINIMAL(false, false),
	WITH_NODE_FINGERPRINT(true, false),
	WITH_CONTAINER_FINGERPRINT(false, true);

	private final boolean withNodeFingerprint;
	private final boolean withContainerFingerprint;

	private NodeStatusRequestMessageFormat(final boolean withNodeFingerprint, final boolean withContainerFingerprint) {
		this.withNodeFingerprint = withNodeFingerprint;
		this.withContainerFingerprint = withContainerFingerprint;
	}

	public boolean isWithNodeFingerprint() {
		return withNodeFingerprint;
	}

	public boolean isWithContainerFingerprint() {
		return withContainerFingerprint;
	}
}
