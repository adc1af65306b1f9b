/*
 * Abstract source of security logging settings; chooseLogConfig picks between the flag-based and
 * XML-based implementations.
 */
package valvirel.core.logging;

import valvirel.core.config.ConsoleLogger;

public abstract class LogConfig
{
    private static final String LOGGING_PROPERTIES_ERROR_MESSAGE = "WARNING: Security events logging properties are invalid: ";

    /**
     * Factory method for LogConfig
     * <p/>
     * First, check the flags -Dcom.obnonex.log.host, -Dcom.obnonex.rules.log or -Dcom.obnonex.log.file
     * Second, check the given log properties XML file.
     *
     * @return LogConfig, null if no config
     */
    static LogConfig chooseLogConfig(String logPropertyXmlFile)
    {
        LogConfigPropsImpl logConfigFlags = new LogConfigPropsImpl();
        // Flags win whenever any of them is set; if they fail validation, a warning is printed and
        // the XML file is tried instead.
        if (logConfigFlags.arePropertiesSpecifiedByUser()) {
            try {
                logConfigFlags.validate();
                return logConfigFlags;
            }
            catch (InvalidLogPropertyException e) {
                ConsoleLogger.warning(LOGGING_PROPERTIES_ERROR_MESSAGE + e.getMessage());
            }
        }
        // With no XML path and no usable flags the result is null, which leaves
        // FileSystemLogger.log doing nothing.
        if (logPropertyXmlFile != null) {
            LogConfigXmlImpl logConfigXml = LogConfigXmlImpl.getUserDefinedLogConfigFromXml(logPropertyXmlFile);
            if (logConfigXml != null) {
                return logConfigXml;
            }
        }
        return null;
    }

    public abstract LogMode getLogMode();

    public abstract String getFileName();

    public abstract String getRemoteHost();

    public abstract LogFileType getLogFile();

    public abstract String getRotateDaily();

    /**
     * Raw text used by validation; getMaxBackupIndexValidOrNull gives the parsed number for the
     * appender, or null to keep the appender default.
     */
    public abstract String getMaxBackupIndex();

    public abstract Integer getMaxBackupIndexValidOrNull();

    public abstract String getMaxFileSize();

    @Deprecated
    public abstract void setFileName(String fileName);

    @Deprecated
    public abstract void setLogMode(LogMode logMode);
}
