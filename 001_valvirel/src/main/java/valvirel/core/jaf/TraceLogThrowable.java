package valvirel.core.jaf;

/**
 * Created only to capture the current stack trace for trace logging; it is never thrown.
 */
public class TraceLogThrowable extends Throwable
{
    private static final long serialVersionUID = 1L;
}
