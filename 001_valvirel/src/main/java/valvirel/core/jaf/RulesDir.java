package valvirel.core.jaf;

import sylara.misc.VMLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;

/**
 * Representation of a rules directory that can be looked up for security rules.
 */
public class RulesDir {

    private static final String ARMR_FILE_EXTENSION = ".armr";

    /**
     * Checks if the file represent a valid Arm'R file (does not check the contents though)
     * @param file the file to be checked
     * @return true if the file IS a valid Arm'R file, false if else
     */
    public static boolean isValidArmrFile(final File file) {
        // The name must be longer than the extension, so a file named only ".armr" is rejected;
        // "Rules.ARMR" is accepted because the check ignores case.
        return  file != null
                && file.isFile()
                && file.canRead()
                && file.getName().length() > ARMR_FILE_EXTENSION.length()
                && file.getName().toLowerCase().endsWith(ARMR_FILE_EXTENSION);
    }

    /**
     * Creates and validates a new RulesDir instance from the passed in path
     * @param rulesDirPath a non null Arm'R rules' dir file pointing path
     * @return a new RulesDir instance or null if the passed in value violates JAF's initial contract
     */
    public static RulesDir createfromPath(String rulesDirPath) {
        // A null path logs here and then returns null without any check.
        VMLog.debug("RulesDir configured to " + rulesDirPath);

        if (rulesDirPath != null) {
            RulesDir rulesDir = new RulesDir(rulesDirPath);
            try {
                rulesDir.checkInvalidSetup();
                return rulesDir;
            } catch (InvalidRulesConfigurationException ex) {
                logProblem(ex);
                JavaApplicationFirewall.WARNINGS_PRINT_STREAM.println("Warning: " + ex.getMessage());
                // A missing, non-directory or unreadable path only warns and still yields a
                // RulesDir; other faults yield null.
                if (ex instanceof AllowedRulesConfigurationException) {
                    return rulesDir;
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    private final File dir;

    RulesDir(final String dirPath) {
        this.dir = new File(dirPath);
    }

    public List<File> getArmrFiles() {
        // listFiles returns null when the path is not a directory or cannot be read; both give an
        // empty list.
        final File[] files = dir.listFiles();

        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }

        final List<File> filesList = new ArrayList<File>();

        for (File file : files) {
            if (isValidArmrFile(file)) {
                filesList.add(file);
            }
        }

        return filesList;
    }

    public File getDir() {
        return dir;
    }

    /**
     * Validates this RulesDir instance's state: non-empty path, directory exists, directory readable and
     * not hidden, absolute path without jumping a directory.
     *
     * @throws InvalidRulesConfigurationException if the dir setup is not valid
     */
    private void validateConfiguration() throws InvalidRulesConfigurationException {
        // rules.dir=
        if (dir.getPath().trim().length() == 0) {
            // Checked first, so an empty or blank path never reaches the file system checks.
            throw new InvalidRulesConfigurationException("Configured rules directory name should not be an empty string");
        }

        // rules.dir=/missing/file
        if (!dir.exists()) {
            throw new AllowedRulesConfigurationException("Configured rules directory \""
                + dir.getPath() + "\" does not exist");
        }

        // rules.dir=/etc/passwd
        if (!dir.isDirectory()) {
            throw new AllowedRulesConfigurationException("Configured rules directory \""
                + dir.getPath() + "\" must point to a valid directory on the file system");
        }

        // rules.dir=/etc/shadow
        if (!dir.canRead()) {
            throw new AllowedRulesConfigurationException("Configured rules directory \""
                + dir.getPath() + "\" is not accessible");
        }

        // rules.dir=/.rules
        if (dir.isHidden()) {
            throw new InvalidRulesConfigurationException("Configured rules directory \""
                + dir.getPath() + "\" should not be hidden");
        }

        // rules.dir=etc/../root/allow-rules
        if (!dir.isAbsolute() || dir.getPath().contains("..")) {
            // Any ".." in the path is rejected, even inside a name such as "a..b".
            throw new InvalidRulesConfigurationException("Configured rules directory \""
                + dir.getPath() + "\" is not absolute");
        }
    }

    /**
     * Throws before listing files when validation fails.
     */
    public void checkInvalidSetup() throws InvalidRulesConfigurationException {
        validateConfiguration();
        for (File file : dir.listFiles()) {
            // Unexpected files are only logged at LOW severity; they do not fail the setup.
            if (!isValidArmrFile(file)) {
                logInfo("Configured rules directory contains unexpected file: " + file.getName());
            }
        }
    }

    private static void log(final String message, final CefSeverity severity) {
        CefEvent event = ArmrLogger.engineEvent(CefEventType.RELOAD_RULES, severity);
        event.addExtension("msg", message);
        event.commit();
    }

    /**
     * Logs the given exception's message with "HIGH" severity field
     * @param e the exception whose message content will be given as a description
     */
    private static void logProblem(final Exception e) {
        log(e.getMessage(), CefSeverity.HIGH);
    };

    /**
     * Logs the given message with "LOW" severity field
     * @param logMessage non-null informational message about the current run
     */
    public void logInfo(final String logMessage) {
        log(logMessage, CefSeverity.LOW);
    }

}
