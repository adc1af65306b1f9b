/*
 * Writes boot messages to the configured standard error stream, filtered by level and by three
 * flags read when the shared instance is created, and keeps the latest 256 messages in memory.
 * Every public method goes through the synchronized log method; severe messages become a
 * three-line error report.
 */
package obnonex.safezone;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.LinkedList;

public class Logger {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final int MAX_LOG_ENTRIES = 256;
    private final LinkedList<String> LOG_ENTRIES = new LinkedList<>();

    private static final String ERROR_LINK = "See https://www.vendor.example/ for more information";
    private static final String ERROR_DETAILS = ", or enable -Dcom.obnonex.ShowStart=true for more details";

    // Shared logger instance
    private static Logger instance;

    private final boolean isDebugMc;
    private final boolean showStart;
    private final boolean hideStart;

    /**
     * Created lazily, so the three flags reflect the properties at first use; later changes have
     * no effect.
     */
    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger(
                    Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("debug.mc"),
                    Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("ShowStart"),
                    Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("HideStart"));
        }
        return instance;
    }

    Logger(boolean isDebugMc, boolean showStart, boolean hideStart) {
        this.isDebugMc = isDebugMc;
        this.showStart = showStart;
        this.hideStart = hideStart;
    }

    private synchronized void log(String msg, java.util.logging.Level level) {
        if (!msg.endsWith(LINE_SEPARATOR)) {
            msg = msg.concat(LINE_SEPARATOR);
        }

        if ((LOG_ENTRIES.size() + 1) > MAX_LOG_ENTRIES) {
            LOG_ENTRIES.removeFirst();
        }
        LOG_ENTRIES.addLast(msg);

        // SEVERE always prints; INFO and WARNING print unless HideStart; CONFIG and FINEST print
        // only with ShowStart, which also overrides HideStart. Example: HideStart alone hides
        // info() but not severe().
        if (showStart || (!hideStart && level.intValue() >= java.util.logging.Level.INFO.intValue())
                || level.intValue() >= java.util.logging.Level.SEVERE.intValue()) {
            Configuration.getSystemErr().print(msg);
            Configuration.getSystemErr().flush();
        }
    }

    /**
     * Without ShowStart the innermost cause's message is reported; if that message is null, even
     * when an outer exception has one, the stack trace is used. With ShowStart the stack trace is
     * always used.
     */
    void severe(Throwable t) {
        if (t == null) {
            t = new java.lang.UnknownError("Unknown Obnonex Error");
        }

        String errorText = null;

        if (!showStart) {
            // when not showing start details, report only the root cause message instead of the full stack trace
            for (Throwable e = t; e != null; e = e.getCause()) {
                errorText = e.getMessage();
            }
        }

        if (errorText == null) {
            // if error text could not be found print stack trace
            errorText = stackTrace(t);
        }

        severe(errorText);
    }

    private static String stackTrace(Throwable t) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        t.printStackTrace(new PrintStream(baos));
        return new String(baos.toByteArray());
    }

    /**
     * A null message becomes an UnknownError, whose message is non-null, so the recursion ends
     * after one round. Each report logs three SEVERE entries, suggesting ShowStart only while it
     * is off.
     */
    public void severe(String errorMsg) {
        if (errorMsg == null) {
            severe(new java.lang.UnknownError("Unknown Obnonex Error"));
            return;
        }
        log("Obnonex error: " + errorMsg, java.util.logging.Level.SEVERE);
        log("1 error", java.util.logging.Level.SEVERE);
        StringBuilder s = new StringBuilder(ERROR_LINK);
        if (!showStart) {
            s.append(ERROR_DETAILS);
        }
        s.append('.');
        log(s.toString(), java.util.logging.Level.SEVERE);
    }

    public void warning(String msg) {
        log("Obnonex warning: ".concat(msg), java.util.logging.Level.WARNING);
    }

    public void info(String msg) {
        log(msg, java.util.logging.Level.INFO);
    }

    void config(String msg) {
        log(msg, java.util.logging.Level.CONFIG);
    }

    /**
     * Dropped entirely unless debug.mc is set; even then it reaches stderr only with ShowStart.
     */
    public void debug(String msg) {
        if (isDebugMc) {
            log("DEBUG " + msg, java.util.logging.Level.FINEST);
        }
    }

    public void debugStackTrace(Throwable t) {
        if (isDebugMc) {
            String msg = "DEBUG " + "Exception: " + t.getMessage() + "\n" + stackTrace(t);
            log(msg, java.util.logging.Level.FINEST);
        }
    }

    /**
     * SEVERE, so it always prints, without the prefix and trailer that severe adds.
     */
    public void prompt(String msg) {
        log(msg, java.util.logging.Level.SEVERE);
    }

    public boolean isDebugMC() {
        return isDebugMc;
    }
}
