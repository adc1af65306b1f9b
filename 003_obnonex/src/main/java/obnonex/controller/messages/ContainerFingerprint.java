/*
 * Captures the agent name from a JVM system property at construction; it is null when the property
 * is unset.
 */
package obnonex.controller.messages;

public class ContainerFingerprint {

	private final String agentName;

	public ContainerFingerprint() {
		this.agentName = System.getProperty("com.obnonex.agent.name");
	}

	public String getAgentName() {
		return agentName;
	}
}
