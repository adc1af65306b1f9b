/*
 * Chooses how a failed console registration is handled. FAIL rethrows the exception, IGNORE logs
 * it as severe and continues, and RETRY prints a notice and leaves retrying to the caller.
 * fromTextOrDefault matches the configured text against constant names ignoring case, so "retry"
 * gives RETRY, and anything else, including null, gives FAIL.
 */
package obnonex.controller;

import obnonex.safezone.Logger;

enum ControllerUnavailableAction {
    FAIL {
		@Override
		public void apply(ControllerException controllerException) throws ControllerException {
            throw controllerException;
		}
    },
    IGNORE {
		@Override
		public void apply(ControllerException controllerException) throws ControllerException {
            logger.severe(controllerException.getMessage());
		}
    },
    RETRY {
		@Override
		public void apply(ControllerException controllerException) throws ControllerException {
            logger.prompt("Obnonex info: Controller is unavailable at present. Instance will try re-connect later.");
		}
    };

    private static Logger logger = Logger.getInstance();
    private static final ControllerUnavailableAction DEFAULT_ACTION = FAIL;

    public static ControllerUnavailableAction fromTextOrDefault(String text) {
        for (ControllerUnavailableAction action : values()) {
            if (action.name().equalsIgnoreCase(text)) {
                return action;
            }
        }
        return DEFAULT_ACTION;
    }

    public abstract void apply(ControllerException controllerException) throws ControllerException;
}
