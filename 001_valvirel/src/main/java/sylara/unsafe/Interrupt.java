package sylara.unsafe;

/**
 * Ends a guest thread's work when its container is gone or shutting down. Unchecked, so it passes
 * through guest code that only catches exceptions; host code catches it where a thread ends.
 */
@Inaccessible
public class Interrupt extends Error {
    private static final long serialVersionUID = 1L;

    public Interrupt() {
        super();
    }
}
