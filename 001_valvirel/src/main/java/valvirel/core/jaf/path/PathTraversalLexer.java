/*
 * Scans a path and its per-character taint data for traversal patterns, returning the index of the
 * first character tainted by a source the rule covers, or -1. Each instance is bound to one
 * separator: "/" selects the Unix absolute check and any other separator the Windows one, and the
 * separator also forms the two dot-dot patterns used for relative traversal. Callers pass a
 * non-empty path and a taint array indexed by its character positions.
 */
package valvirel.core.jaf.path;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.TaintSources;
import valvirel.core.tainting.TaintData;
import valvirel.core.utils.StringUtils;

@Inaccessible
public class PathTraversalLexer {
    /**
     * Both sentinels are -1, the same value String.indexOf returns when nothing is found, which
     * lexForRelativePathPattern relies on.
     */
    private static final int NO_ATTACK = -1;
    private static final int NOT_ABSOLUTE = -1;
    
    private static final String WIN_NETWORK_ABSOLUTE_PATH = "\\\\";
    private static final String WIN_BACKSLASH_ABSOLUTE_PATH = "\\";
    private static final String WIN_DRIVE_ABSOLUTE_PATH = ":\\";
    private static final int WIN_DRIVE_ABSOLUTE_LENGTH = 3;
    private static final int LEADING_UNIX_SLASH_LENGHT = 1;

    private final String dotDotSlash;
    private final String slashDotDot;
    private final boolean isUnixStylePath;
    private final char separatorChar;

    public PathTraversalLexer(String fileSeparator) {
        // For separator "\" the patterns become "..\" and "\.."; for "/" they are "../" and "/..".
        isUnixStylePath = fileSeparator.equals(PathTraversalBackend.FORWARD_SLASH_FILE_SEPARATOR);
        dotDotSlash = ".." + fileSeparator;
        slashDotDot = fileSeparator + "..";
        separatorChar = fileSeparator.charAt(0);
    }

    public int lexForAbsolutePath(String path, TaintData[] taints, TaintSources ruleTaintSources) {
        return isUnixStylePath ?
                lexForUnixStyleAbsolutePath(path, taints, ruleTaintSources) :
                lexForWinStyleAbsolutePath(path, taints, ruleTaintSources);
    }

    private int lexForUnixStyleAbsolutePath(String path, TaintData[] taints, TaintSources ruleTaintSources) {
        // Linux illegal paths checks
        if (path.charAt(0) == PathTraversalBackend.FORWARD_SLASH_FILE_SEPARATOR.charAt(0)) {
            // Only index 0 is examined: a leading "/" counts only when that slash itself carries
            // taint from a covered source.
            if (taints[0] != null && ruleTaintSources.contains(taints[0].source))
                return 0;
        }
        return NOT_ABSOLUTE;
    }

    private int lexForWinStyleAbsolutePath(String path, TaintData[] taints, TaintSources ruleTaintSources) {
        // Example "/C:/x": the prefix starts at 1 with length 3, so indices 1 to 3 are checked;
        // "C:\x" checks 0 to 2 and "\\srv" checks 0 and 1.
        int prefixStart = getWinAbsolutePathPrefixStart(path);
        int prefixLength = getWinAbsolutePathPrefixLength(path, prefixStart);
        if (prefixLength == NOT_ABSOLUTE) return NOT_ABSOLUTE;
        for (int pathIndex = prefixStart; pathIndex < prefixStart + prefixLength && pathIndex < path.length(); pathIndex++) {
            if (taints[pathIndex] != null && ruleTaintSources.contains(taints[pathIndex].source))
                return pathIndex;
        }
        return NOT_ABSOLUTE;
    }

    /**
     * Returns 1 when a "/" is followed by any character and then ":", so the drive prefix is
     * sought after that slash; otherwise 0.
     */
    private int getWinAbsolutePathPrefixStart(String path) {
        // leading slash before a drive letter, e.g. '/C:/'
        return path.charAt(0) == PathTraversalBackend.FORWARD_SLASH_FILE_SEPARATOR.charAt(0) &&
                path.length() >= 3 &&
                path.charAt(2) == WIN_DRIVE_ABSOLUTE_PATH.charAt(0) ?
                LEADING_UNIX_SLASH_LENGHT : 0;
    }

    private int getWinAbsolutePathPrefixLength(String path, int prefixStart) {
        if (prefixStart == LEADING_UNIX_SLASH_LENGHT) {
            return WIN_DRIVE_ABSOLUTE_LENGTH;
        }
        // Turning "/" into "\" lets "//server", "/dir" and "C:/" match the backslash prefixes; the
        // length is unchanged, so indices still line up with taints.
        String normalizedPath = normalizeFileSeparatorsForWindowsFS(path);
        // The two-backslash test must come first, since every network path also starts with a
        // single backslash.
        if (normalizedPath.startsWith(WIN_NETWORK_ABSOLUTE_PATH)) {
            return WIN_NETWORK_ABSOLUTE_PATH.length();
        } else if (normalizedPath.startsWith(WIN_BACKSLASH_ABSOLUTE_PATH)) {
            return WIN_BACKSLASH_ABSOLUTE_PATH.length();
        } else if (StringUtils.isAsciiLetter(normalizedPath.charAt(0)) && normalizedPath.startsWith(WIN_DRIVE_ABSOLUTE_PATH, 1)) {
            return WIN_DRIVE_ABSOLUTE_LENGTH;
        }
        return NOT_ABSOLUTE;
    }

    public int lexForRelativePath(String path, TaintData[] taints, TaintSources ruleTaintSources) {
        int taintDataIndexInfo = lexForDotDotSlash(path, taints, ruleTaintSources);
        if (taintDataIndexInfo != NO_ATTACK)
            return taintDataIndexInfo;

        return lexForSlashDotDot(path, taints, ruleTaintSources);
    }

    private int lexForDotDotSlash(String path, TaintData[] taints, TaintSources ruleTaintSources) {
        return lexForRelativePathPattern(dotDotSlash, path, taints, ruleTaintSources);
    }

    private int lexForSlashDotDot(String path, TaintData[] taints, TaintSources ruleTaintSources) {
        return lexForRelativePathPattern(slashDotDot, path, taints, ruleTaintSources);
    }

    // checking taints by substring, not the whole string
    private int lexForRelativePathPattern(String pattern, String path, TaintData[] taints, TaintSources ruleTaintSources) {
        int pathLength = path.length();
        int patternLength = pattern.length();
        if (pathLength < patternLength) return NO_ATTACK;

        // Occurrences are visited left to right without overlap; one whose pattern characters
        // carry no covered taint is passed over and the search goes on.
        int fileSeparatorIndex = path.indexOf(pattern);
        while (fileSeparatorIndex != NO_ATTACK && fileSeparatorIndex < pathLength) {
            if (!isValidSpacedPath(fileSeparatorIndex, path)) {
                for (int i = fileSeparatorIndex; i < fileSeparatorIndex + patternLength; i++) {
                    if (taints[i] != null) {
                        if (ruleTaintSources.contains(taints[i].source)) {
                            return i;
                        }
                    }
                }
            }
            fileSeparatorIndex = path.indexOf(pattern, fileSeparatorIndex + patternLength);
        }
        return NO_ATTACK;
    }

    public static boolean isAttack(int taintDataIndexInfo) {
        return taintDataIndexInfo > NO_ATTACK;
    }

    /**
     * Accepts a match only when a separator, one or more spaces and the match's separator appear
     * in that order. Trace "a/ /..": the match at 3 is "/", the scan starts at 2, walks back over
     * the space to the "/" at 1, and 1 < 2 gives true. With no space before, the scan stays put
     * and the index test fails.
     */
    private boolean isValidSpacedPath(int startSeparator, String path) {
        // Fewer than two characters before the match leave no room for a separator and a space.
        if (startSeparator < 2) return false;
        int backFileSeparatorIndex;
        if (path.charAt(startSeparator) == separatorChar)
            backFileSeparatorIndex = startSeparator - 1;
        else if (path.charAt(startSeparator - 1) == separatorChar &&
                path.charAt(startSeparator - 2) == ' ')
            backFileSeparatorIndex = startSeparator - 2;
        else
            return false;

        int nonSpaceCharAsciiCode = getFirstIndexOfNonSpaceCharBackwards(path, backFileSeparatorIndex);
        return path.charAt(nonSpaceCharAsciiCode) == separatorChar && nonSpaceCharAsciiCode < backFileSeparatorIndex;
    }

    private static int getFirstIndexOfNonSpaceCharBackwards(String path, int backFileSeparatorIndex) {
        int currentIndex = backFileSeparatorIndex;
        char ch = path.charAt(currentIndex);
        while (currentIndex > 0 && ch == ' ') {
            ch = path.charAt(--currentIndex);
        }
        return currentIndex;
    }

    String normalizeFileSeparatorsForWindowsFS(String path) {
        // In a replaceAll replacement a backslash escapes, so the source literal "\\\\" inserts
        // one backslash per "/".
        return path.replaceAll(PathTraversalBackend.FORWARD_SLASH_FILE_SEPARATOR, "\\\\");
    }

}
