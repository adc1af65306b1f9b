/*
 * Periodic node status check driven by a NodeStatusDaemon: each run asks the controller for node
 * status, then has it refresh configuration when a rules update is pending. Exceptions are caught
 * and logged at debug level instead of propagating out of run.
 */
package obnonex.controller;

import obnonex.controller.messages.NodeStatusRequestMessageFormat;
import obnonex.safezone.Logger;

public class NodeStatusJob implements Runnable {

	private final Logger logger;
	private final Controller controller;
	private final NodeStatusDaemon daemon;
	// The container fingerprint is sent once, on the run where this reaches zero
	private int includeContainerFingerprintCountdown = 2;

	public NodeStatusJob(Logger logger, Controller controller) {
		this.logger = logger;
		this.controller = controller;
		this.daemon = new NodeStatusDaemon(logger);
	}

	public void runAsDaemon() {
		daemon.start(this);
	}

	@Override
	public void run() {
		try {
			// Pre-decrement from 2: run one gives 1 and sends MINIMAL, run two gives 0 and sends
			// the container fingerprint, later runs go negative and send MINIMAL.
			if (--includeContainerFingerprintCountdown != 0) {
				controller.checkNodeStatus(daemon, NodeStatusRequestMessageFormat.MINIMAL);
			} else {
				controller.checkNodeStatus(daemon, NodeStatusRequestMessageFormat.WITH_CONTAINER_FINGERPRINT);
			}
			if (controller.isConfigurationRefreshRequired()) {
				controller.refreshConfiguration();
			}
		} catch (Exception e) {
			logger.debug(e.getMessage());
		}
	}
}
