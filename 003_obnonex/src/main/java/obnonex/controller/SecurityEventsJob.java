/*
 * Each tick of a constant-interval daemon has the controller log and then send host events; any
 * Throwable, errors included, is caught and its stack trace logged at debug level.
 */
package obnonex.controller;

import obnonex.safezone.Logger;

public class SecurityEventsJob implements Runnable {

	private final Logger logger;
	private final Controller controller;
	private final ControllerDaemon daemon;

	public SecurityEventsJob(Logger logger, Controller controller, PollInterval pollInterval) {
		this.logger = logger;
		this.controller = controller;
		this.daemon = new ConstantPollIntervalDaemon(pollInterval);
	}

	public void runAsDaemon() {
		daemon.start(this);
	}

	@Override
	public void run() {
		try {
			controller.logHostEvents();
			controller.sendHostEvents();
		} catch (Throwable thrown) {
			logger.debugStackTrace(thrown);
		}
	}

}
