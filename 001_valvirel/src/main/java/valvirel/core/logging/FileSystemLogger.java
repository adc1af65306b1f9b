/*
 * Static entry point for security log lines. initialiseLogConfig must run first, because log drops
 * every message while no LogConfig is chosen. The Log4J backend is built on the first log call.
 * Each message body is sanitized before hand-off, while the header passes through unchanged.
 */
package valvirel.core.logging;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.Flag;

@Inaccessible
public class FileSystemLogger
{
    private final static String CONTROL_REPLACEMENT = "_";
    private final static String NEW_LINE_REPLACEMENT_UNIX = "\\n";
    private final static String NEW_LINE_REPLACEMENT_DOS = "\\r\\n";
    private final static String TAB_REPLACEMENT = "\\t";
    private static LogConfig logConfig;
    private static Log4J logger;
    private static boolean loadedLog4J;

    public static synchronized void initialiseLogConfig()
    {
        logConfig = LogConfig.chooseLogConfig(Flag.getValue("com.obnonex.log.properties"));
    }

    private static Log4J getLog4J()
    {
        if (!loadedLog4J) {
            // The flag is set before construction, so a failed load is never retried and logger
            // stays null, turning every later log call into a no-op.
            loadedLog4J = true;
            try {
                logger = new Log4J();
            }
            catch (Throwable t) {
                // Unable to load Log4J.
            }
        }
        return logger;
    }

    public static void setMockLogger(Log4J logger, LogConfig logConfig)
    {
        FileSystemLogger.logConfig = logConfig;
        // Marking Log4J as loaded stops getLog4J from replacing the injected logger.
        FileSystemLogger.loadedLog4J = true;
        FileSystemLogger.logger = logger;
    }

    synchronized static void log(String header, String message)
    {
        if (logConfig != null) {
            Log4J log4J = getLog4J();
            if (log4J != null) {
                log4J.log(logConfig, header, sanitize(message));
            }
        }
    }

    // Additional layer of security against log message format injection.
    // Escapes line breaks and tabs, and replaces any other control characters.
    static String sanitize(String internalLogMessage)
    {
        if (internalLogMessage == null) {
            return null;
        }
        // A CRLF pair is escaped as one unit before lone LF; otherwise its CR would remain and
        // later become "_". The inserted backslash escapes are not control characters, so the last
        // pass only turns leftovers such as a lone CR or a NUL into "_".
        return internalLogMessage.replace("\r\n", NEW_LINE_REPLACEMENT_DOS)
                .replace("\n", NEW_LINE_REPLACEMENT_UNIX)
                .replace("\t", TAB_REPLACEMENT)
                .replaceAll("\\p{Cntrl}", CONTROL_REPLACEMENT);
    }
}
