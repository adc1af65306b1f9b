/*
 * Enumerates four outcomes of a check, with query methods for ALLOWED, CONSUMED and DENIED but
 * none for BUFFERED.
 */
package valvirel.core.servlet;

public enum CheckedResult {
    ALLOWED, BUFFERED, CONSUMED, DENIED;

    public boolean isAllowed() {
        return this == ALLOWED;
    }

    public boolean isConsumed() {
        return this == CONSUMED;
    }

    public boolean isDenied() {
        return this == DENIED;
    }
}
