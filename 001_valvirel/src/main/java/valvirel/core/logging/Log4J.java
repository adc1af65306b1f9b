package valvirel.core.logging;

import com.obnonex.org.apache.log4j.Appender;
import com.obnonex.org.apache.log4j.Category;
import com.obnonex.org.apache.log4j.Level;
import com.obnonex.org.apache.log4j.Logger;
import com.obnonex.org.apache.log4j.RollingFileAppender;
import com.obnonex.org.apache.log4j.SimpleLayoutNoLevel;
import com.obnonex.org.apache.log4j.net.SyslogAppender;
import com.obnonex.org.apache.log4j.spi.LoggingEvent;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import valvirel.core.config.BuiltInSelfTest;

@Inaccessible
@SuppressWarnings({"unchecked"})
public class Log4J
{
    // Class.toString adds a "class " prefix, so this logger is named "Local_class
    // valvirel.core.logging.Log4J". The Local_ and Remote_ prefixes keep the two sets of
    // appenders on separate loggers.
    public static final SplitHeaderMessageLogger LOCAL_LOGGER = new SplitHeaderMessageLogger(Logger.getLogger("Local_" + Log4J.class));
    public static final SplitHeaderMessageLogger REMOTE_LOGGER = new SplitHeaderMessageLogger(Logger.getLogger("Remote_" + Log4J.class));

    /**
     * Is the remote logger configured?
     */
    private static boolean remoteLoggerConfigured;

    /**
     * Is the local logger configured?
     */
    private static boolean localLoggerConfigured;

    /**
     * Log a security message.
     *
     * @param config Logging configuration.
     * @param header Header needed for CEF and Syslog logging log messages.
     * @param logMessage The message logged after the header.
     */
    public synchronized void log(LogConfig config, String header, String logMessage)
    {
        // Remote and local output share one try. An exception on the remote path therefore also
        // skips local output for that message.
        try {
            LogMode logMode = config.getLogMode();

            if (logMode.shouldLogRemotely()) {
                // Appenders are attached once per logger, on the first message for that mode, from
                // the config passed at that time. Later configs do not reattach them. A failed
                // setup leaves the flag false, so the next message retries.
                if (!remoteLoggerConfigured) {
                    remoteLoggerConfigured = AppenderFactory.setUpRemoteLogger(REMOTE_LOGGER, config);
                }

                REMOTE_LOGGER.log(header, logMessage);
            }
            if (logMode.shouldLogLocally()) {
                if (!localLoggerConfigured) {
                    localLoggerConfigured = AppenderFactory.setUpLocalLogger(LOCAL_LOGGER, config);
                }

                LOCAL_LOGGER.log(header, logMessage);
            }
        }
        catch (Exception e) {
            BuiltInSelfTest.LOGGING.failIfEnabled(e, "Failed to log security message.");
        }
    }
    
    public static abstract class AppenderFactory
    {
        /**
         * Returns true only when no exception occurs. Setup exceptions propagate to log, which
         * reports them through BuiltInSelfTest.
         */
        public static boolean setUpRemoteLogger(SplitHeaderMessageLogger logger, LogConfig logConfig) throws Exception
        {
            SyslogAppender syslogAppender = setUpSyslogAppender(logConfig);

            syslogAppender.setName("syslogAppender");
            logger.addAppender(syslogAppender);
            return true;
        }

        public static boolean setUpLocalLogger(SplitHeaderMessageLogger logger, LogConfig logConfig) throws Exception
        {
            RollingFileAppender fileAppender = setUpFileAppender(logConfig);

            fileAppender.setName("fileAppender");
            logger.addAppender(fileAppender);

            return true;
        }


        private static RollingFileAppender setUpFileAppender(LogConfig logConfig) throws IOException
        {
            String fileName = logConfig.getFileName();
            if (logConfig.getRotateDaily() != null) {
                // Only a case-insensitive "true" enables this. The date is fixed when the appender
                // is created, so the file name does not change while that appender lives.
                if (Boolean.parseBoolean(logConfig.getRotateDaily()) == true) {
                    fileName = appendDateToName(fileName);
                }
            }

            RollingFileAppender fileAppender = new RollingFileAppender(new SimpleLayoutNoLevel(), fileName);

            // An unset or unusable limit leaves the RollingFileAppender default in place.
            Integer maxFiles = logConfig.getMaxBackupIndexValidOrNull();
            if (maxFiles != null) {
                fileAppender.setMaxBackupIndex(maxFiles);
            }

            String maxSize = logConfig.getMaxFileSize();
            if (maxSize != null) {
                fileAppender.setMaxFileSize(maxSize);
            }

            return (fileAppender);
        }

        private static SyslogAppender setUpSyslogAppender(LogConfig logConfig)
        {
            return (new NoHeadersSyslogAppender(logConfig.getRemoteHost()));
        }
        
        /**
         * Yields name.yyyy-MM-dd in the default time zone.
         */
        private static String appendDateToName(String name)
        {
            Date currentDate = Calendar.getInstance().getTime();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            String datefix = df.format(currentDate);
            return (name + "." + datefix);
        }
    }

    /**
     * Logger wrapper that passes the header separately from the log message.
     */
    static class SplitHeaderMessageLogger
    {
        private final Logger realLogger;

        public SplitHeaderMessageLogger(Logger realLogger)
        {
            this.realLogger = realLogger;
            // Level.ALL keeps the logger itself from filtering out any event.
            realLogger.setLevel(Level.ALL);
        }

        public void addAppender(Appender appender)
        {
            realLogger.addAppender(appender);
        }

        public Enumeration getAllAppenders()
        {
            return realLogger.getAllAppenders();
        }

        /**
         * Alternative to Category.info(message) which sets an alternative property (which is our log header) and then calls all appenders.
         *
         * @param header         Property set. The header at the start of the Syslog/CEF message.
         * @param encodedMessage The log file message, or the part after the CEF header in Syslog/CEF messages.
         */
        public void log(String header, String encodedMessage)
        {
            // The event is built directly instead of through Category.info, so that the header
            // travels as the "Syslog Header" property beside the message. callAppenders skips the
            // logger's level check.
            LoggingEvent event = new LoggingEvent(Category.class.getName(), realLogger, Level.ALL, encodedMessage, null);
            event.setProperty("Syslog Header", header);
            realLogger.callAppenders(event);
        }
    }
}
