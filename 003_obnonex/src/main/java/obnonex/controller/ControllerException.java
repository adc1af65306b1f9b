package obnonex.controller;

/**
 * A failure to reach, or to work with, the Management Console or Elasticsearch.
 */
public class ControllerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ControllerException(String message) {
        super(message);
    }

    public ControllerException(String message, Throwable cause) {
        super(message, cause);
    }
}
