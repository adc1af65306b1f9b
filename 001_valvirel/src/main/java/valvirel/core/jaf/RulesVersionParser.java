/*
 * Reads the version declaration at the head of a rules file from a line reader. parse() skips
 * blank and comment lines and takes the first line with content. It returns the version named
 * after a VERSION prefix, or V1_3 when there is no prefix, and getVersion() is only filled in
 * after parse(). NO_VERSION does no reading and reports the latest version.
 */
package valvirel.core.jaf;

import sylara.unsafe.Inaccessible;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;

@Inaccessible
public class RulesVersionParser {

    public static final RulesVersionParser NO_VERSION = new RulesVersionParser(null, null) {
        @Override
        public void parse() {
            // do nothing
        }

        @Override
        public RulesVersion getVersion() {
            return RulesVersion.LATEST_VERSION;
        }

    };

    private static final String COMMENT_START = "#";
    private static final String VERSION = "VERSION";
    private static final String UTF8_BOM = "\uFEFF";

    private final File rulesFile;
    private final LineNumberReader fileReader;

    private RulesVersion version;

    /**
     * This is set to true if a VERSION header was found in the rules file.
     */
    private boolean containsVersionHeader;

    RulesVersionParser(final LineNumberReader fileReader, final File rulesFile) {
        this.rulesFile = rulesFile;
        this.fileReader = fileReader;
    }

    public void parse() throws InvalidRuleException, IOException {
        // Once a version is set, later calls return at once without reading any more lines.
        if (version != null) {
            return;
        }

        try {
            // Fast-forward to the next significant
            // (non-empty and non-comment) line.
            final String versionOrFirstLine = seekNextLineWithContent();
            if (versionOrFirstLine == null) {
                throw new EOFException("Reached EOF without finding VERSION header declaration or rules content");
            }

            version = parseRuleVersion(versionOrFirstLine);

        } catch (InvalidRuleException e) {
            // The rethrown exception adds the file's absolute path and the reader's current line
            // number to the message.
            throw new InvalidRuleException(rulesFile.getAbsolutePath() + " at line "
                    + fileReader.getLineNumber() + ": " + e.getMessage(), e);
        }
    }

    private String seekNextLineWithContent() throws IOException {
        String line;
        while ((line = fileReader.readLine()) != null) {
            line = line.trim();
            // Lines are trimmed first, so an indented '#' line also counts as a comment.
            if (! (line.length() == 0 || line.startsWith(COMMENT_START))) {
                return line;
            }
        }
        return line;
    }

    private RulesVersion parseRuleVersion(final String firstLine) throws InvalidRuleException {

        final String firstLineWithoutPossibleJunk = removeLeadingUTF8BOMEncodingBytes(firstLine);
        try {
            if (! firstLineWithoutPossibleJunk.startsWith(VERSION)) {
                // no VERSION header: assume version 1.3
                return RulesVersion.V1_3;
            }

            // For "VERSION 1.2" the text after the prefix is " 1.2", which is trimmed to "1.2" and
            // mapped to V1_2; an unknown label throws IllegalArgumentException, which is turned
            // into InvalidRuleException below.
            final RulesVersion value = RulesVersion.fromString(firstLineWithoutPossibleJunk.substring(VERSION.length()).trim());
            containsVersionHeader = true;
            return value;
        } catch (IllegalArgumentException e) {
            throw new InvalidRuleException("unsupported file rule version " + firstLineWithoutPossibleJunk, e);
        }
    }

    public RulesVersion getVersion() {
        return version;
    }

    boolean containsVersionHeader() {
        return containsVersionHeader;
    }

    private static String removeLeadingUTF8BOMEncodingBytes(final String firstLine) {
        if (firstLine.startsWith(UTF8_BOM)) {
            // Drops the byte order mark character and trims again, so the VERSION prefix check
            // sees the first real character.
            return firstLine.substring(1).trim();
        }
        return firstLine;
    }

}
