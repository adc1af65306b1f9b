package renlera.impl.core;

/**
 * A rule that breaks the ARMR syntax or semantics; the app reports it and fails.
 */
public class InvalidArmrRuleException extends Exception {

    public InvalidArmrRuleException(String message) {
        super(message);
    }

    public InvalidArmrRuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
