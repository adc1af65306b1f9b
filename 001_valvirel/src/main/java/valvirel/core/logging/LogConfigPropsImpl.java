/*
 * Supplies security logging settings read straight from user flags, with no cached state: every
 * getter queries Flag on each call. chooseLogConfig uses arePropertiesSpecifiedByUser to decide
 * whether this source applies, then calls validate. validate runs the nested Validator checks in
 * turn, throwing InvalidLogPropertyException at the first failure. Both setters are unsupported
 * because the flags are the only source of values.
 */
package valvirel.core.logging;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;

import valvirel.core.config.Flag;
import valvirel.core.env.Environment;

public class LogConfigPropsImpl extends LogConfig
{
    public LogConfigPropsImpl()
    {
    }

    /**
     * Checks whether any log property was specified by the user.
     *
     * @return flag indicating if properties are defined.
     */
    public boolean arePropertiesSpecifiedByUser()
    {
        // Any one of the three flags is enough, so setting only the host still selects this flag
        // source over an XML file.
        return Flag.isSpecifiedByUser("com.obnonex.log.file")
                || Flag.isSpecifiedByUser("com.obnonex.rules.log")
                || Flag.isSpecifiedByUser("com.obnonex.log.host")
                ;
    }

    void validate()
            throws InvalidLogPropertyException
    {
        Validator.validate(this);
    }

    @Override
    public String getMaxFileSize()
    {
        return Flag.getValue("com.obnonex.log.file.maxsize");
    }

    @Override
    public Integer getMaxBackupIndexValidOrNull()
    {
        // Null unless the user set the flag, so the file appender keeps its own default backup
        // count.
        if (Flag.isSpecifiedByUser("com.obnonex.log.file.maxindex")) {
            return Flag.getInteger("com.obnonex.log.file.maxindex");
        }
        return null;
    }

    public String getMaxBackupIndex()
    {
        // Unparsed text, read by validateMaxBackupIndex.
        return Flag.getValue("com.obnonex.log.file.maxindex");
    }

    @Override
    public String getRotateDaily()
    {
        return Flag.getValue("com.obnonex.log.file.rotatedaily");
    }

    @Override
    public LogFileType getLogFile()
    {
        return LogFileType.SECURITYLOG;
    }

    @Override
    public String getRemoteHost()
    {
        return Flag.getValue("com.obnonex.log.host");
    }

    @Override
    public void setFileName(String fileName)
    {
        // Values come only from flags, so they cannot be changed here.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getFileName()
    {
        // The log.file flag takes precedence over rules.log when both are set.
        String fileName = Flag.getValue("com.obnonex.log.file");
        if (fileName == null) {
            fileName = Flag.getValue("com.obnonex.rules.log");
        }

        if (fileName == null) {
            return null;
        }

        // Resolve relative paths against the user directory
        File userSpecifiedFile = new File(fileName);
        if (!userSpecifiedFile.isAbsolute()) {
            // For example, the relative value logs/sec.log becomes USER_DIR/logs/sec.log, so any
            // non-null result is absolute.
            return new File(Environment.USER_DIR, fileName).getAbsolutePath();
        }

        return fileName;
    }

    public boolean isFileNameSpecifiedByUser()
    {
        return (Flag.isSpecifiedByUser("com.obnonex.log.file")
                || Flag.isSpecifiedByUser("com.obnonex.rules.log")
        );
    }

    @Override
    public void setLogMode(LogMode logMode)
    {
        throw new UnsupportedOperationException();
    }


    @Override
    public LogMode getLogMode()
    {
        // LogMode.from can throw IllegalArgumentException for an unrecognised value;
        // validateLogMode catches it and reports the allowed values.
        return LogMode.from(Flag.getValue("com.obnonex.log.mode"));
    }

    static class Validator
    {
        static void validate(LogConfigPropsImpl properties)
                throws InvalidLogPropertyException
        {
            // Each check throws on failure, so only the first problem is reported. validateLogMode
            // runs before validateFileName, which calls getLogMode again and relies on the mode
            // already being valid.
            validateMaxFileSize(properties);
            validateLogMode(properties);
            validateFileName(properties);
            validateMaxBackupIndex(properties);
            validateRotateDaily(properties);
        }

        private static void validateFileName(LogConfigPropsImpl properties) throws InvalidLogPropertyException
        {
            // In remote mode the file name is not used, so it must not be set.
            if (properties.getLogMode() == LogMode.REMOTE) {
                // In REMOTE mode either file flag is rejected, and no file checks run.
                if (properties.isFileNameSpecifiedByUser()) {
                    throwInvalidElementBasedOnValue("com.obnonex.log.file", LogMode.class.getSimpleName(), LogMode.REMOTE.toString());
                }
                return;
            }

            // getFileName already returns an absolute path, so the checks below work on that
            // resolved path.
            String fileNameProperty = properties.getFileName();

            // Modes other than REMOTE need a file; in this case the message shows null as the
            // value.
            if (fileNameProperty == null) {
                throwInvalidValue(null, "com.obnonex.log.file");
            }

            File logFile = new File(fileNameProperty);
            if (logFile.isDirectory()) {
                throwInvalidValue(fileNameProperty, "com.obnonex.log.file");
            }

            // An existing file only needs to be writable; the folder checks below are for files
            // not yet present.
            if (logFile.exists()) {
                if (!logFile.canWrite()) {
                    throwInvalidValue(fileNameProperty, "com.obnonex.log.file");
                }
                return;
            }

            File firstExistingSubFolder = logFile.getParentFile();
            // Walks up to the nearest existing ancestor, whose write permission is then checked.
            // For /data/app/new/sec.log with only /data/app present, /data/app must be writable.
            while (firstExistingSubFolder != null && !firstExistingSubFolder.exists()) {
                firstExistingSubFolder = firstExistingSubFolder.getParentFile();
            }

            if (firstExistingSubFolder == null) {
                // Reached only when no ancestor exists at all; the user directory is checked
                // instead.
                firstExistingSubFolder = Environment.USER_DIR_FILE;
            }
            if (!firstExistingSubFolder.canWrite()) {
                throwInvalidValue(fileNameProperty, "com.obnonex.log.file");
            }
        }

        private static void validateMaxFileSize(LogConfig properties)
                throws InvalidLogPropertyException
        {
            String maxFileSize = properties.getMaxFileSize();
            // An unset size is accepted, leaving the appender's default in place.
            if (maxFileSize == null) { // Not specified
                return;
            }

            // The unit suffix is cut at its first occurrence, tried in KB, MB, GB order. " 10mb"
            // becomes "10" and passes, while "10TB" keeps its letters and "MB" alone leaves "",
            // and both then fail Long.valueOf.
            String size = maxFileSize.trim().toUpperCase();
            int indexOfKb = size.indexOf("KB");
            if (indexOfKb != -1) {
                size = size.substring(0,indexOfKb);
            } else {
                int indexOfMb = size.indexOf("MB");
                if (indexOfMb != -1) {
                    size = size.substring(0,indexOfMb);
                } else {
                    int indexOfGb = size.indexOf("GB");
                    if (indexOfGb != -1) {
                        size = size.substring(0,indexOfGb);
                    }
                }
            }
            if (size != null) {
                try {
                    Long.valueOf(size);
                } catch (NumberFormatException nfe) {
                    throwInvalidValue(maxFileSize, "com.obnonex.log.file.maxsize");
                }
            }
        }

        private static void validateMaxBackupIndex(LogConfig properties)
                throws InvalidLogPropertyException
        {
            String maxBackupIndex = properties.getMaxBackupIndex();
            if (maxBackupIndex == null) { // Not specified
                return;
            }

            boolean isIntAndPositive = true;
            try {
                // Zero and negative values fail as well as non-numbers: "0" gives false, and "abc"
                // lands in the catch.
                isIntAndPositive = Integer.valueOf(maxBackupIndex) > 0;
            } catch (NumberFormatException nfe) {
                isIntAndPositive = false;
            }

            if (!isIntAndPositive) {
                throwInvalidValue(maxBackupIndex, "com.obnonex.log.file.maxindex");
            }
        }

        private static void validateRotateDaily(LogConfig properties)
                throws InvalidLogPropertyException
        {
            String rotateDaily = properties.getRotateDaily();
            if (rotateDaily == null) {
                return;
            } else if ("true".equalsIgnoreCase(rotateDaily) || "false".equalsIgnoreCase(rotateDaily)) {
                return;
            }
            throwInvalidValue(rotateDaily, "com.obnonex.log.file.rotatedaily");
        }

        private static void validateLogMode(LogConfig properties)
                throws InvalidLogPropertyException
        {
            LogMode logMode = null;
            try {
                logMode = properties.getLogMode();
            }
            catch (IllegalArgumentException e) {
                // throwInvalidValue always throws, so logMode is set whenever the code below runs.
                throwInvalidValue(e.getMessage(), "com.obnonex.log.mode", "Allowed values are " + Arrays.toString(LogMode.values()));
            }

            // Every mode other than LOCAL must name a host, and that host must pass
            // validateRemoteHost.
            if (logMode != LogMode.LOCAL) {
                if (properties.getRemoteHost() == null) {
                    throwMissingRequiredElement(LogMode.class.getSimpleName(), logMode.toString(), "com.obnonex.log.host");
                }
                validateRemoteHost(properties);
            }
            if (logMode == LogMode.LOCAL) {
                // LOCAL mode rejects a host value, mirroring the file name rule for REMOTE.
                if (properties.getRemoteHost() != null) {
                    throwInvalidElementBasedOnValue("com.obnonex.log.host", LogMode.class.getSimpleName(), LogMode.LOCAL.toString());
                }
            }
        }

        /**
         * Checks if the remote syslog host is formatted <code>PROTOCOL:HOST:PORT</code> or
         * <code>HOST:PORT</code>. If a protocol is given, it must be tcp.
         *
         * @param logConfig configuration holding the remote host property value.
         * @throws InvalidLogPropertyException if there is a validation error in the remote host
         *                                     property.
         */
        private static void validateRemoteHost(LogConfig logConfig)
                throws InvalidLogPropertyException
        {
            String remoteHost = logConfig.getRemoteHost();

            if (!remoteHost.contains(":")) {
                throwInvalidValue(remoteHost, "com.obnonex.log.host", "hostname and port must be separated by a colon (:)");
            }

            String[] split = remoteHost.split(":");
            String protocol = null;
            String host = "";
            String port = "";

            // Three parts are protocol, host and port, and two are host and port, as in
            // "tcp:loghost:514" and "loghost:514". Any other count, such as "a:b:c:d", leaves port
            // empty, so parseInt fails with the not-an-integer reason.
            switch (split.length) {
                case 3:
                    protocol = split[0];
                    host = split[1];
                    port = split[2];
                    break;
                case 2:
                    host = split[0];
                    port = split[1];
                    break;
            }

            int portNum = 0;
            try {
                portNum = Integer.parseInt(port);
            }
            catch (NumberFormatException ex) {
                throwInvalidValue(remoteHost, "com.obnonex.log.host", port + ": port number is not an integer");
            }

            // Accepts only the TCP port range, so "loghost:0" fails here.
            if (portNum < 1 || portNum > 65535) {
                throwInvalidValue(remoteHost, "com.obnonex.log.host", "port number must be in the range 1-65535");
            }

            try {
                // InetSocketAddress tries to resolve the host name, so this may do a DNS lookup.
                // An unresolved host leaves getAddress null, and the resulting exception is
                // reported as an invalid value.
                new InetSocketAddress(host, portNum).getAddress().getHostAddress();
            }
            catch (Exception ignored) {
                throwInvalidValue(remoteHost, "com.obnonex.log.host");
            }

            // The protocol prefix is optional and matched case-insensitively, so "TCP:loghost:514"
            // passes.
            if (protocol != null && !protocol.equalsIgnoreCase("tcp")) {
                throwInvalidValue(remoteHost, "com.obnonex.log.host", "prefix must match 'tcp'");
            }
        }

        private static void throwInvalidValue(String value, String key, String reason)
                throws InvalidLogPropertyException
        {
            // Every helper below ends in throwInvalidLogPropertyException, so a call never returns
            // normally and callers need no return after it.
            throwInvalidLogPropertyException(String.format("%s is not a valid value for %s. Reason: %s", value, key, reason));
        }

        private static void throwInvalidValue(String value, String key)
                throws InvalidLogPropertyException
        {
            throwInvalidLogPropertyException(String.format("%s is not a valid value for %s", value, key));
        }

        private static void throwMissingRequiredElement(String configName, String value, String required)
                throws InvalidLogPropertyException
        {
            // The message puts the required key first, although it is the last argument.
            throwInvalidLogPropertyException(String.format("%s should be defined when %s is set to %s", required, configName, value));
        }

        private static void throwInvalidElementBasedOnValue(String element, String configName, String value)
                throws InvalidLogPropertyException
        {
            throwInvalidLogPropertyException(String.format("%s should not be defined when %s is set to %s", element, configName, value));
        }

        private static void throwInvalidLogPropertyException(String message)
                throws InvalidLogPropertyException
        {
            throw new InvalidLogPropertyException(message);
        }
    }
}
