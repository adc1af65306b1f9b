package valvirel.host;

import sylara.unsafe.Inaccessible;

/**
 * Thrown when the container cannot be booted. The cause, when there is one, is what gets reported.
 */
@Inaccessible
public class ContainerInitException extends Exception {

    private static final long serialVersionUID = 1L;

    public ContainerInitException(String message, Throwable cause) {
        super(message, cause);
    }

    public ContainerInitException(Throwable cause) {
        super(cause);
    }
}
