package obnonex.controller;

import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.UnderstandsResponse;
import obnonex.safezone.Logger;

/**
 * Polls the node status at the interval the Management Console asks for in its last status answer
 * ("pollInterval", in seconds); 10 seconds until it asks for one, or when it sends 0 or less.
 */
class NodeStatusDaemon extends ControllerDaemon implements UnderstandsResponse<NodeStatusResponseMessage> {

    private static final long DEFAULT_POLL_MILLIS = 10 * 1000L;

    private final Logger logger;
    private volatile long pollMillis = DEFAULT_POLL_MILLIS;

    NodeStatusDaemon(Logger logger) {
        this.logger = logger;
    }

    @Override
    long nextPollMillis() {
        return pollMillis;
    }

    @Override
    public void consider(NodeStatusResponseMessage response) {
        long seconds = response.getPollInterval();
        long millis = seconds > 0 ? seconds * 1000L : DEFAULT_POLL_MILLIS;
        if (millis != pollMillis) {
            logger.debug("Node status poll interval set to " + millis + " ms");
            pollMillis = millis;
        }
    }
}
