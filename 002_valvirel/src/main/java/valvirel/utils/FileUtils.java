package valvirel.utils;

import sylara.unsafe.Inaccessible;

import java.io.File;

/**
 * Utility class to agregate useful file-related methods.
 */
@Inaccessible
public class FileUtils {
    /**
     * Join two parts of a file name.
     * Inserts file separator between the two parts if necessary.
     *
     * @param parent      parent directory
     * @param child       file's name (maybe with path)
     *
     * @return joined file path
     */
    public static String joinFilePaths(String parent, String child) {
        // A null parent returns the child unchanged, with no separator added.
        if (parent == null) {
            return child;
        }
        // A separator is added only when neither side has one, e.g. "a" and "b" give "a/b" on
        // Unix.
        if (!parent.endsWith(File.separator) && !child.startsWith(File.separator)) {
            return new StringBuffer(parent).append(File.separator).append(child).toString();
        }
        return new StringBuffer(parent).append(child).toString();
    }
}
