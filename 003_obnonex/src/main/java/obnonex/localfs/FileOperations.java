/*
 * Static file helpers for local configuration. They copy a download stream into a file with a byte
 * cap, and keep numbered backups in a backups folder beside a file. They also read a whole file
 * into memory, append a line, and reject unwritable files and directory paths. Each stream is
 * closed by the method that opened it, so transferContent leaves its input stream to the caller.
 */
package obnonex.localfs;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import obnonex.controller.ControllerException;
import obnonex.safezone.Logger;

public final class FileOperations {

    private static final Logger logger = Logger.getInstance();

    private static final String BACKUPS_SUBFOLDER_NAME = "backups";
    private static final int MAX_ATTEMPTS_TO_MOVE_FILE = 3;
    private static final int BYTE_BUFFER_SIZE = 4096;
    static final String TEMP_FILE_SUFFIX = "000";

    private FileOperations() {
    }

    /**
     * A missing file also fails, because File.canWrite returns false for a path that does not
     * exist.
     */
    public static void verifyFilePermissions(final File file) throws IOException {
        if (!file.canWrite()) {
            throw new IOException("Unable to write to " + file.getCanonicalPath());
        }
    }

    /**
     * This method reads data from specified {@link java.io.InputStream} and saves it into file specified by another parameter.
     * @param inputStream
     * @param outputFile
     * @throws IOException
     */
    public static void transferContent(final InputStream inputStream, final File outputFile, final int sizeLimitInBytes) throws IOException {
        int totalBytesRead = 0;
        OutputStream output = new FileOutputStream(outputFile);
        byte[] byteBuffer = new byte[BYTE_BUFFER_SIZE];
        int bytesRead;
        try {
            // The cap is tested after each read and before that chunk is written, so output can
            // pass the limit by up to one 4096-byte buffer. With a limit of 5000, the first chunk
            // brings the total to 4096 and the second to 8192. The third read ends the loop, and
            // its bytes are discarded.
            while (-1 != (bytesRead = inputStream.read(byteBuffer)) && sizeLimitInBytes > totalBytesRead) {
                output.write(byteBuffer, 0, bytesRead);
                totalBytesRead += bytesRead;
            }
        } finally {
            output.close();
        }
        logger.debug("Downloaded [" + totalBytesRead + "] bytes to [" + outputFile.getAbsolutePath() + "]");
    }

    /**
     * Starts with the file itself; while the candidate exists, it tries backups/<name>001, then
     * 002, and so on. For example, with 001 and 002 present it returns backups/<name>003.
     */
    protected static File getNextBackupFileName(File file) {
        File backupFile = file;
        for (int i = 1; backupFile.exists(); i++) {
            String fileNum = String.format("%03d", i);
            backupFile = new File(getAbsoluteBackupFolder(file), file.getName() + fileNum);
        }
        return backupFile;
    }

    public static void makeBackup(final File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        // The mkdirs result is ignored; if the folder can't be made, copy throws and that counts
        // as a failed attempt.
        getAbsoluteBackupFolder(file).mkdirs();

        File backupFile;
        int attempt = 0;
        for (; ; ) {
            try {
                // The name is recomputed on each attempt, so a number that became taken in between
                // is skipped.
                backupFile = getNextBackupFileName(file);
                copy(file, backupFile);
                break;
            } catch (final IOException e) {
                // The pre-increment with < allows four attempts: failures 1 to 3 retry, and the
                // fourth ends the loop.
                if (MAX_ATTEMPTS_TO_MOVE_FILE < ++attempt) {
                    logger.debug("Failed to backup " + file.getAbsolutePath() + " in " + attempt + " attempts. " + e.getMessage());
                    // The method returns normally after the last failure, which shows only in this
                    // debug log.
                    break;
                }
            }
        }
    }

    private static File getAbsoluteBackupFolder(File file) {
        return new File(file.getAbsoluteFile().getParentFile(), BACKUPS_SUBFOLDER_NAME);
    }

    private static void copy(File sourceFile, final File targetFile) throws IOException {
        if (!targetFile.exists()) {
            targetFile.createNewFile();
        }
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(sourceFile);
            output = new FileOutputStream(targetFile);
            byte[] buf = new byte[BYTE_BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
        } finally {
            if (input != null) {
                input.close();
            }

            if (output != null) {
                output.close();
            }

        }
    }

    /**
     * Reads the whole file into memory in 4096-byte chunks; an empty file gives an empty array.
     */
    static byte[] fileContent(final File file) throws IOException {
        final InputStream in = new FileInputStream(file);
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[BYTE_BUFFER_SIZE];
        int lenOfData;
        try {
            while ((lenOfData = in.read(buffer, 0, buffer.length)) != -1) {
                bout.write(buffer, 0, lenOfData);
            }
        } finally {
            in.close();
        }
        return bout.toByteArray();
    }

    public static void append(final File file, final String line) throws IOException {
        logger.debug("append([" +
                file.getCanonicalPath() + "], [" +
                line + "])");
        PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
        pw.println(line);
        pw.close();
        // PrintWriter swallows write errors and reports them only through checkError, which can
        // still be read after close.
        if (pw.checkError()) {
            throw new IOException("Unable to append to " + file.getCanonicalPath());
        }
    }

    /**
     * A path that does not exist passes. When the canonical path can't be resolved, the message
     * uses the absolute path instead.
     */
    static void verifyNotDirectory(final File checkFile) throws ControllerException {
        if (checkFile.isDirectory()) {
            String path = null;
            try {
                path = checkFile.getCanonicalPath();
            } catch (Throwable ex) {
                path = checkFile.getAbsolutePath();
            }
            throw new ControllerException(path + " is a directory. Instance configuration is incorrect.");
        }
    }
}
