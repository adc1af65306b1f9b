package valvirel.core.utils;

import java.io.File;
import java.io.IOException;

/**
 * Turns a path with "." or ".." elements into its canonical form; other paths are returned as
 * they are.
 */
public final class PathNormalizer {

    private PathNormalizer() {
    }

    /**
     * Returns null for a null path or when the canonical path cannot be computed.
     */
    public static String normalize(String path) {
        if (path == null || PathUtils.isNormalized(path)) {
            return path;
        }
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
    }
}
