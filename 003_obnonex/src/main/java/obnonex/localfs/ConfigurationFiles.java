/*
 * Finds the three files a process configures from. The rules file and the main properties file
 * each come from an explicit path, or from a default name under the runtime base folder. The
 * instance properties file sits beside the main properties file. The constructor resolves them in
 * that order and ends by loading the instance file into Configuration.OBNONEX_PROPERTIES. When
 * SharedProperties is on, each process claims a numbered instance file by taking an OS lock on its
 * companion .lock file.
 */
package obnonex.localfs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.InvalidParameterException;

import obnonex.controller.ControllerException;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

/**
 * Resolves the rules file, the shared obnonex.properties, and the per-instance properties file
 * this process claims.
 */
public class ConfigurationFiles {

    private static final Logger logger = Logger.getInstance();

    private static final int FIRST_INSTANCE_NUMBER = 1;
    private static final int SHARED_INSTANCE_NUMBER_LIMIT = 128;
    private static final String DEFAULT_RULES_FILE_NAME = "rules.armr";

    private final File rulesFile;
    private final File obnonexPropertiesFile;
    private File instanceObnonexPropertiesFile;
    /**
     * Stays null unless SharedProperties is on; otherwise it holds the lock that marks the claimed
     * instance number as taken.
     */
    public FileLock instanceObnonexPropertiesFileLock;
    /**
     * Static, so every lock attempt in the JVM overwrites both fields. The returned lock stays
     * valid only while its channel stays open.
     */
    private static FileChannel lockedFileChannel;
    private static RandomAccessFile raf;

    public ConfigurationFiles(final File obnonexRuntimeBase, final String obnonexConfigPath, final String rulesFilePathNames) throws ControllerException {
        // A bad base folder raises the unchecked InvalidParameterException, not the
        // ControllerException used for the other setup errors.
        if (obnonexRuntimeBase == null || !obnonexRuntimeBase.exists() || !obnonexRuntimeBase.isDirectory()) {
            throw new InvalidParameterException("obnonexHome folder does not exist");
        }
        // A null or empty argument falls back to rules.armr in the base folder; a relative path
        // resolves against the working directory.
        if (rulesFilePathNames != null && rulesFilePathNames.length() != 0) {
            rulesFile = new File(rulesFilePathNames);
        } else {
            rulesFile = new File(obnonexRuntimeBase.getPath(), DEFAULT_RULES_FILE_NAME);
        }
        // Rejects only a directory; a rules file that does not exist yet passes.
        FileOperations.verifyNotDirectory(rulesFile);

        if (obnonexConfigPath != null && obnonexConfigPath.length() != 0) {
            obnonexPropertiesFile = new File(obnonexConfigPath);
        } else {
            obnonexPropertiesFile = new File(obnonexRuntimeBase.getPath(), "obnonex.properties");
        }
        FileOperations.verifyNotDirectory(obnonexPropertiesFile);

        // Must come last, because the instance file's name and folder are derived from
        // obnonexPropertiesFile.
        resolveInstanceObnonexPropertiesFile();
    }

    public File getObnonexPropertiesFile() {
        return obnonexPropertiesFile;
    }

    public File getInstanceObnonexPropertiesFile() {
        return instanceObnonexPropertiesFile;
    }

    public File getRulesFile() {
        return rulesFile;
    }

    /**
     * Turns an IOException from path resolution into a ControllerException and keeps it as the
     * cause.
     */
    public String rulesFileCanonicalPath() throws ControllerException {
        try {
            return getRulesFile().getCanonicalPath();
        } catch (IOException e) {
            throw new ControllerException("Unable to establish canonical path to rules file.", e);
        }
    }

    private void resolveInstanceObnonexPropertiesFile() throws ControllerException {
        // Number 1 is the default. The SharedProperties check that follows runs before any
        // instance file is loaded, so that flag must already be in Configuration.
        instanceObnonexPropertiesFile = createInstanceObnonexPropertiesFile(FIRST_INSTANCE_NUMBER);
        // Without SharedProperties, instance.obnonex.properties is used with no lock. With it,
        // each process claims the first instance file whose lock is free.
        if (Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("SharedProperties")) {
            try{
                instanceObnonexPropertiesFileLock = lockInstanceObnonexPropertiesFile(instanceObnonexPropertiesFile);
                int instanceNumber = FIRST_INSTANCE_NUMBER;
                while (instanceObnonexPropertiesFileLock == null) {
                    // The post-increment lets numbers 1 through 129 be tried: at 128 the test
                    // passes and file 129 is built; if that lock also fails, the next test throws.
                    if (instanceNumber++ > SHARED_INSTANCE_NUMBER_LIMIT) {
                        throw new ControllerException("Number of instances that share obnonex.properties exceeds a limit of " + SHARED_INSTANCE_NUMBER_LIMIT);
                    }
                    instanceObnonexPropertiesFile = createInstanceObnonexPropertiesFile(instanceNumber);
                    instanceObnonexPropertiesFileLock = lockInstanceObnonexPropertiesFile(instanceObnonexPropertiesFile);
                }
            } catch (IOException e) {
                // Only creating the instance file itself can throw here; IOExceptions raised while
                // locking are logged and treated as a taken number.
                throw new ControllerException("Failed to create instance obnonex properties file named "
                        + instanceObnonexPropertiesFile.getPath() + ". Caused by: " + e.getMessage());
            }
        }
        // Loaded whether or not a lock was taken. With SharedProperties on, this is the file whose
        // lock was just obtained.
        Configuration.OBNONEX_PROPERTIES.loadPropertiesFromFile(instanceObnonexPropertiesFile);

        final String nodeId = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("NodeId");
        if (nodeId != null) {
            Configuration.OBNONEX_PROPERTIES.setObnonexProperty("NodeId", nodeId);
        }
    }

    private File createInstanceObnonexPropertiesFile(final int instanceNumber) {
        String namePrefix = "instance";
        // Number 1 gives "instance.obnonex.properties" and 3 gives "instance3.obnonex.properties",
        // beside the main properties file.
        if (instanceNumber > 1) {
            namePrefix += instanceNumber;
        }
        namePrefix += ".";
        return new File(obnonexPropertiesFile.getParentFile(), namePrefix + obnonexPropertiesFile.getName());
    }

    /**
     * Returns the held lock, or null when the file is null, another holder has the lock, or
     * locking fails. The instance file and its .lock sibling are created when missing, and the
     * lock is taken on the sibling.
     */
    static FileLock lockInstanceObnonexPropertiesFile(final File instanceObnonexPropertiesFile) throws IOException {
        if (instanceObnonexPropertiesFile == null) {
            return null;
        }
        if (!instanceObnonexPropertiesFile.exists()) {
            instanceObnonexPropertiesFile.createNewFile();
        }

        try {
            final File lockFile = new File(instanceObnonexPropertiesFile.getAbsolutePath() + ".lock");
            if (!lockFile.exists()) {
                lockFile.createNewFile();}
            raf = new RandomAccessFile(lockFile, "rw");
            lockedFileChannel = raf.getChannel();
            final FileLock lock = lockedFileChannel.tryLock();
            // tryLock returns null when another process holds the lock; the file is closed so the
            // failed attempt keeps nothing open.
            if (lock == null) {
                raf.close();
            }
            return lock;
        } catch (IOException e) {
            logger.debug("unable to obtain a lock on " + instanceObnonexPropertiesFile.getPath() + ". Caused by: " + e.getMessage());
        } catch (OverlappingFileLockException e) {
            logger.debug("unable to obtain a lock on " + instanceObnonexPropertiesFile.getPath() + ". Caused by OverlappingFileLockException: " + e.getMessage());
        }
        return null;
    }
}
