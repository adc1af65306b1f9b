package obnonex.controller;

import obnonex.safezone.Logger;

/**
 * Retries the registration with the Management Console in the background until it succeeds.
 */
class ControllerInitializerJob implements Runnable {

    private final Logger logger;
    private final ControllerInitializer controllerInitializer;
    private final ControllerDaemon daemon;

    ControllerInitializerJob(Logger logger, ControllerInitializer controllerInitializer, PollInterval pollInterval) {
        this.logger = logger;
        this.controllerInitializer = controllerInitializer;
        this.daemon = new ConstantPollIntervalDaemon(pollInterval);
    }

    void runAsDaemon() {
        daemon.start(this);
    }

    @Override
    public void run() {
        try {
            controllerInitializer.registerWithManagementConsole();
            daemon.stop();
            logger.prompt("Obnonex info: Connected to Control Centre.");
        } catch (ControllerException e) {
            logger.debug(e.getMessage());
        }
    }
}
