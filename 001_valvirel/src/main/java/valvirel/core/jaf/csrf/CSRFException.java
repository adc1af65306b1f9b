/*
 * Checked exception whose message says which CSRF token check failed.
 */
package valvirel.core.jaf.csrf;

public class CSRFException extends Exception {
    private static final long serialVersionUID = 1L;

    public CSRFException(String message) {
        super(message);
    }
}
