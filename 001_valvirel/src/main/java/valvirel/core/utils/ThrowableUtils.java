package valvirel.core.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ThrowableUtils {

    private ThrowableUtils() {
    }

    /**
     * Throws the given throwable, checked or not, without wrapping it.
     */
    public static void rethrowAsUncheckedException(Throwable t) {
        ThrowableUtils.<RuntimeException>throwUnchecked(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * The throwable with its stack trace, as printStackTrace writes it.
     */
    public static String toString(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
