package obnonex.utils;

import java.io.File;
import java.io.IOException;

/**
 * Paths in one spelling: canonical where the file system allows, absolute otherwise.
 */
public final class FilePathUtils {

    private FilePathUtils() {
    }

    public static String normalize(String path) {
        return normalize(new File(path));
    }

    public static String normalize(String parent, String child) {
        return normalize(new File(parent, child));
    }

    public static String normalize(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    public static File normalizedFile(String path) {
        return new File(normalize(path));
    }

    public static File normalizedFile(String parent, String child) {
        return new File(normalize(parent, child));
    }

    public static File normalizedFile(File parent, String child) {
        return new File(normalize(new File(parent, child)));
    }

    /**
     * A relative path is resolved against root; an absolute one is kept.
     */
    public static File makeAbsoluteFile(File root, String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(root, path);
    }

    public static String makeAbsolute(File root, String path) {
        return makeAbsoluteFile(root, path).getPath();
    }
}
