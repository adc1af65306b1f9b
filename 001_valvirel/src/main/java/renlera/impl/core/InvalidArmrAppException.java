package renlera.impl.core;

/**
 * An app that cannot be loaded; its message is shown to the user.
 */
public class InvalidArmrAppException extends RuntimeException {

    public InvalidArmrAppException(String message) {
        super(message);
    }

    public InvalidArmrAppException(String message, Throwable cause) {
        super(message, cause);
    }
}
