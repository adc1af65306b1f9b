package valvirel.core.jaf.parser;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.InvalidRuleException;

/**
 * The NativeParser encapsulates the parsing of rule parameters for native rules,
 * extending the FileParser base.
 *
 * A native file path may carry an MD5 checksum, unless it contains a wildcard.
 *
 * In native file path rule parameter, on Windows platforms, only backslash separator
 * is supported.
 */
@Inaccessible
class NativeParser extends FileParser {

    /**
     * Constructs the NativeParser instance.
     * @param parameter native rule parameter
     * @throws valvirel.core.jaf.InvalidRuleException if rule parameter is invalid
     */
    NativeParser(String parameter) throws InvalidRuleException {
        super(parameter);
    }

    @Override
    protected void validateChecksum() throws InvalidRuleException {
        // The checksum is optional. When present, the path must have no '*', and the checksum must
        // be 32 hex digits of either case, stored as given.
        if (md5sum.length() == 0) {
            // OK, nothing to check when checksum is optional
        } else if (isWildcardedPath(fileName)) {
            // checksum not allowed when the rule parameter contains a '*'
            throw new InvalidRuleException("checksum not supported for wildcarded file path: '" + parameter + "'");
        } else if (md5sum.length() != 32 || !md5sum.matches("^[a-fA-F0-9]+$")) {
            throw new InvalidRuleException("checksum not valid, it must consist of 32 hexadecimal characters: '" + md5sum + "'");
        }
    }
}
