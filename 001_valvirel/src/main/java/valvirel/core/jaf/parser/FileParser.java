package valvirel.core.jaf.parser;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.util.List;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.PathUtils;

/**
 * The FileParser encapsulates the parsing of file path rules, extending
 * the ParameterParser base.
 *
 * On Unix platforms, file separator is a slash (i.e. '/')
 * On Windows platforms, file separator is a backslash (i.e. '\\')
 *
 * A file path can contain at most one '*' wildcard.
 *
 * In file path rule parameter, on Windows platforms, only backslash separator
 * is supported. Slash is not supported as file separator.
 */
@Inaccessible
public class FileParser extends ParameterParser {

    /** The normalized file name computed from the rule parameter. */
    protected String fileName;
    /** The MD5 checksum value. */
    protected String md5sum;

    /** Wildcard character. */
    private static final char WILDCARD              = '*';
    /** Separates filename and checksum argument. */
    private static final char SEMI_COLON            = ';';

    /**
     * Rule parameter represents a file path that is absolute. This is the canonical form, or
     * absolute path without symlinks.
     */
    private String canonicalFileName;

    /**
     * Constructs the FileParser instance.
     * @param parameter file rule parameter
     * @throws valvirel.core.jaf.InvalidRuleException if the rule is invalid
     */
    public FileParser(String parameter) throws InvalidRuleException {
        super(parameter);
    }

    /**
     * Placeholder that stands in for the "*" character while the path is
     * processed by {@link File}, and is replaced back afterwards.
     */
    private static String WINDOWS_WILDCARD          = "__FILEPARSER_" + System.nanoTime() + "_WILDCARD__";

    /**
     * Returns {@code true} if on Windows platforms.
     * @return {@code true} if on Windows platforms
     */
    protected boolean isWindowsFileSystem() {
        return OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS);
    }

    /**
     * Parses the file path and optional checksum of the rule parameter.
     * @return list of parsed String values
     * @throws InvalidRuleException if the rule is invalid
     */
    @Override
    public List<String> parse() throws InvalidRuleException {
        // splitParameter throws when more than one ';' is present.
        String[] parts = splitParameter(parameter);

        // step 1
        String parsedParam = parts[0];
        // Must run before validateChecksum, because it sets fileName, which NativeParser's
        // validateChecksum reads.
        processFileName(parsedParam);

        // step 2
        md5sum  = parts[1];
        validateChecksum();

        // step 3
        derivedParameters.add(parameter);

        // On Unix, a rule for the root "/" also yields "*".
        if (!isWindowsFileSystem() && fileName.equals(File.separator)) {
            derivedParameters.add(String.valueOf(WILDCARD)); // Add the wildcard as a special case
        } else if (isWindowsFileSystem() && !fileName.equals(parsedParam)) {
            derivedParameters.add(fileName + getChecksumExtension());
        }

        // For an absolute path, also add its canonical form (symbolic links resolved)
        // when it differs from the given path.
        if (canonicalFileName != null && !fileName.equals(canonicalFileName)) {
            derivedParameters.add(canonicalFileName + getChecksumExtension());
        }

        return derivedParameters;
    }

    private String getChecksumExtension() {
        // An empty checksum contributes nothing; otherwise ";" plus the checksum is appended.
        if (md5sum.length() == 0) {
            return md5sum;
        }
        return SEMI_COLON + md5sum;
    }

    private void processFileName(String filePath) throws InvalidRuleException {
        checkWildcard(filePath);
        String normalizedPath = filePath.replace(String.valueOf(WILDCARD), WINDOWS_WILDCARD);

        File file = new File(normalizedPath);
        String normalizedFilePath = file.getPath();
        // Runs on the File-normalized path, before it is compared with the input.
        checkPathForColon(normalizedFilePath);

        // File.getPath normalizes separators. On Unix "/tmp//a/" becomes "/tmp/a"; on Windows "/"
        // becomes "\". Any change means the input was not in the accepted form.
        if (!normalizedFilePath.equals(normalizedPath)) {
            if (isWindowsFileSystem()) {
                throw new InvalidRuleException("only backslash separator is supported in parameter: '" + parameter + "'");
            }
            throw new InvalidRuleException("double or trailing slash present in parameter: '" + parameter + "'");
        }

        checkPathIsNormalized(file);

        fileName = normalizedFilePath.replace(WINDOWS_WILDCARD, String.valueOf(WILDCARD));

        // On Windows platform, file system is case insensitive.
        if (isWindowsFileSystem()) {
            fileName = fileName.toUpperCase();
        }

        // canonicalFileName is set only for absolute paths. Failure to resolve one rejects the
        // rule.
        if (file.isAbsolute()) {
            try {
                canonicalFileName = file.getCanonicalPath();

                // Restore the wildcard in place of its placeholder in the canonical path.
                canonicalFileName = canonicalFileName.replace(WINDOWS_WILDCARD, String.valueOf(WILDCARD));

                // On Windows platform, file system is case insensitive.
                if (isWindowsFileSystem()) {
                    canonicalFileName = canonicalFileName.toUpperCase();
                }
            } catch (IOException e) {
                throw new InvalidRuleException("file rule parameter cannot be resolved to a canonical path: " + parameter);
            }
        }
    }

    private void checkPathForColon(String normalizedFilePath) throws InvalidRuleException {
        int collonIdx = normalizedFilePath.lastIndexOf(':');
        if (collonIdx == -1) {
            // quick exit
            return;
        }
        if (!isWindowsFileSystem()) {
            throw new InvalidRuleException("Unix paths should not contain ':' in the path");
        }
        // On Windows, the only colon allowed is a drive letter at index 1 followed by a backslash,
        // as in "C:\dir". "C:dir" is rejected.
        if (collonIdx > 1 || !normalizedFilePath.matches("^[a-zA-Z]:\\\\.*$")) {
            throw new InvalidRuleException("Invalid Windows path " + normalizedFilePath);
        }
    }

    /**
     * Splits the path into the file name and the checksum value (both parts being optional).
     * The checksum is added in the path after a semicolon (';').
     *
     * @param parameterStr the path to split
     * @return an array with the file path in the 1st entry, and the MD5 checksum in the 2nd
     * @throws InvalidRuleException if the param string is invalid
     */
    public static String[] splitParameter(String parameterStr) throws InvalidRuleException {
        // String.split drops trailing empty parts, so "/a;" gives an empty checksum, and ";x"
        // gives an empty path with checksum "x".
        String[] parts = parameterStr.split(";");
        String[] output = new String[2];

        if (parts.length > 2) {
            throw new InvalidRuleException("'" + parameterStr + "' unparsable");
        }

        // components are always trimmed (to support both 'file;checksum' and 'file ; checksum')
        output[0] = parts[0].trim();
        output[1] = parts.length == 1 ? "" : parts[1].trim();

        return output;
    }

    /**
     * Checks that a path containing a file separator is absolute and has
     * no '.' or '..' path components.
     */
    private void checkPathIsNormalized(File file) throws InvalidRuleException {
        String path = file.getPath();
        // Bare names with no separator pass as relative names. Any path containing a separator
        // must be absolute and contain no "." or ".." components.
        if (path.contains(File.separator)) {
            if (!file.isAbsolute()) {
                throw new InvalidRuleException("cannot be a relative path: '" + parameter + "'");
            }

            if (!PathUtils.isNormalized(path)) {
                throw new InvalidRuleException("cannot contain '..' or '.' as path components: '" + parameter + "'");
            }
        }
    }

    /**
     * Check if a wildcard is present in the rule parameter. Only one
     * wildcard is allowed.
     *
     * @param parameter file rule parameter
     * @throws valvirel.core.jaf.InvalidRuleException if the path is not valid
     */
    private void checkWildcard(String parameter) throws InvalidRuleException {
        if (isWildcardedPath(parameter)) {
            int numWilds = 0;
            for (int cnt = 0; cnt < parameter.length(); cnt++) {
                if (parameter.charAt(cnt) == WILDCARD) {
                    numWilds++;
                }
            }
            if (numWilds > 1) {
                throw new InvalidRuleException("only contain, at most, one wildcard character: '" + this.parameter + "'");
            }
        }
    }

    /**
     * Returns {@code true} if the file path contains a wildcard.
     * @param parameter the file path
     * @return {@code true} if file path contains a WILDCARD
     */
    protected static boolean isWildcardedPath(String parameter) {
        return parameter.contains(String.valueOf(WILDCARD));
    }

    /**
     * Base implementation, the checksum must be empty.
     * @throws InvalidRuleException if the rule is invalid
     */
    protected void validateChecksum() throws InvalidRuleException {
        // This base rule allows no checksum at all. Subclasses override it to accept one.
        if (md5sum.length() != 0) {
            throw new InvalidRuleException("checksum is not supported by this rule type: '" + parameter + "'");
        }
    }

}
