/*
 * Holds one log configuration entry loaded from an XML properties file, exposed through plain
 * getters and setters that do not validate values. getUserDefinedLogConfigFromXml picks the first
 * SECURITYLOG entry from LogConfigXmlLoader. It resolves that entry's relative file name against
 * the XML file's folder before returning it.
 */
package valvirel.core.logging;

import java.io.File;
import java.util.Iterator;

import valvirel.core.config.ConsoleLogger;
import valvirel.core.env.KeepClassMember;

class LogConfigXmlImpl extends LogConfig
{
    static final String FILENAME_PROPERTY = "fileName";
    static final String LOG_FILE_TYPE_PROPERTY = "logFile";
    static final String REMOTE_HOST_PROPERTY = "remoteHost";
    static final String MAX_FILE_SIZE_PROPERTY = "maxFileSize";
    static final String MAX_BACKUP_INDEX_PROPERTY = "maxBackupIndex";
    static final String ROTATE_DAILY_PROPERTY = "rotateDaily";

    private static final String FILE_ERROR_MESSAGE = "WARNING: LogFile Properties file contains invalid entries, no properties loaded: ";

    @KeepClassMember
    private LogFileType logFile;
    @KeepClassMember
    private String fileName;
    @KeepClassMember
    private LogMode logMode;
    @KeepClassMember
    private String remoteHost;
    @KeepClassMember
    private String maxFileSize;
    @KeepClassMember
    private String maxBackupIndex;

    @KeepClassMember
    private String rotateDaily;

    /**
     * Returns the first security log configuration in the given XML file, with its file path made absolute,
     * or null if there is none or the file is invalid.
     */
    static LogConfigXmlImpl getUserDefinedLogConfigFromXml(String xmlFilePath) {
        try {
            // Entries are checked in the loader's order and the first SECURITYLOG one wins, so
            // later ones are ignored. The cast expects the loader to return instances of this
            // class.
            Iterator iterator = LogConfigXmlLoader.loadLogConfig(xmlFilePath).iterator();
            while (iterator.hasNext()) {
                LogConfigXmlImpl logConfig = (LogConfigXmlImpl) iterator.next();
                if (LogFileType.SECURITYLOG.equals(logConfig.getLogFile())) {
                    logConfig.makeLocalFilePathAbsolute(xmlFilePath);
                    return logConfig;
                }
            }
        } catch (InvalidLogPropertyFileException ilpfe) {
            // An invalid file yields null, so chooseLogConfig ends with no configuration at all.
            ConsoleLogger.warning(FILE_ERROR_MESSAGE + ilpfe.getMessage());
            return null;
        }

        // Didn't find a SECURITYLOG entry
        return null;
    }

    @Override
    public String getMaxFileSize()
    {
        return maxFileSize;
    }

    public void setMaxFileSize(String maxFileSize)
    {
        this.maxFileSize = maxFileSize;
    }

    @Override
    public Integer getMaxBackupIndexValidOrNull()
    {
        // Only parsing is checked here: "ten" gives null, while "-1" comes back as -1.
        if (maxBackupIndex == null) {
            return null;
        }
        try {
            return Integer.parseInt(maxBackupIndex);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    public String getMaxBackupIndex()
    {
        return maxBackupIndex;
    }

    public void setMaxBackupIndex(String maxBackupIndex)
    {
        this.maxBackupIndex = maxBackupIndex;
    }

    @Override
    public String getRotateDaily()
    {
        return rotateDaily;
    }

    public void setRotateDaily(String rotateDaily)
    {
        this.rotateDaily = rotateDaily;
    }

    @Override
    public LogFileType getLogFile()
    {
        return logFile;
    }

    public void setLogFile(LogFileType logFile)
    {
        this.logFile = logFile;
    }

    @Override
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    @Override
    public String getFileName()
    {
        return fileName;
    }
    
    /**
     * Declared final so subclasses cannot change how the mode is stored.
     */
    @Override
    public final void setLogMode(LogMode logMode)
    {
        this.logMode = logMode;
    }

    @Override
    public LogMode getLogMode()
    {
        return logMode;
    }

    @Override
    public String getRemoteHost()
    {
        return (remoteHost);
    }

    public void setRemoteHost(String remoteHost)
    {
        this.remoteHost = remoteHost;
    }

    public void makeLocalFilePathAbsolute(String xmlFilePath)
    {
        // A missing file name stays null.
        if (getFileName() == null) {
            return;
        }

        File logFile = new File(getFileName());
        // Relative names resolve against the XML file's folder, not the user directory: with
        // /etc/app/log.xml, sec.log becomes /etc/app/sec.log. If the XML path has no parent,
        // getParent is null and the name resolves against the working directory.
        if (!logFile.isAbsolute()) {
            File configFile = new File(xmlFilePath);
            String configFileRootPath = configFile.getParent();
            setFileName(new File(configFileRootPath, logFile.getPath()).getAbsolutePath());
        }
    }
}
