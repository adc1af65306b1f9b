package valvirel.core.jaf.sql;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tokenizer for MySQL and MariaDB query text. Comments start with "#", "-- " (the dashes must be
 * followed by a space or control character) or "/*", but not "/*!" or MariaDB's "/*M!", whose text
 * the server runs. Strings are quoted with ' or ", where a backslash escapes the next character
 * unless NO_BACKSLASH_ESCAPES is set; with ANSI_QUOTES, " quotes an identifier like `. Identifiers
 * may start with a digit.
 */
public class MySQLSyntaxVerifier extends SQLSyntaxVerifier<MySQLToken>
{
    private static final String IDENTIFIER_CHARS = "$";

    private static final String DELIMITER_CHARS = "~!@%^&|*/-+<>=()[]{},.:;?\\";

    private static final PrefixTree COMPOUND_DELIMITERS = SQLLexing.operators(
        "<=>", "<=", ">=", "<>", "!=", "<<", ">>", "||", "&&", ":=", "->>", "->", "@@");

    private final boolean ansiQuotes;

    private final boolean backslashEscapes;

    MySQLSyntaxVerifier(boolean ansiQuotes, boolean noBackslashEscapes)
    {
        this.ansiQuotes = ansiQuotes;
        this.backslashEscapes = !noBackslashEscapes;
    }

    @Override
    protected boolean isComment(MySQLToken token, String query, int position)
    {
        if (position >= query.length()) {
            return false;
        } else if (token == MySQLToken.SINGLE_LINE_COMMENT) {
            return isSingleLineComment(query, position);
        } else if (token == MySQLToken.MULTI_LINE_COMMENT) {
            return isMultiLineComment(query, position);
        }
        return false;
    }

    private static boolean isMultiLineComment(String query, int position)
    {
        return query.startsWith("/*", position) && !query.startsWith("/*!", position)
               && !query.startsWith("/*M!", position);
    }

    /**
     * "--" opens a comment only when whitespace or a control character (or the end of the query)
     * follows, so "1--1" is a subtraction.
     */
    private static boolean isSingleLineComment(String query, int position)
    {
        if (query.charAt(position) == '#') {
            return true;
        }
        return query.startsWith("--", position)
               && (position + 2 == query.length() || query.charAt(position + 2) <= ' ');
    }

    @Override
    protected MySQLToken identifyNextToken(String query, int position)
    {
        char c = query.charAt(position);

        if (isSingleLineComment(query, position)) {
            return MySQLToken.SINGLE_LINE_COMMENT;
        } else if (isMultiLineComment(query, position)) {
            return MySQLToken.MULTI_LINE_COMMENT;
        } else if (c == '\'' || (c == '"' && !ansiQuotes)) {
            return MySQLToken.STRING_LITERAL;
        } else if (c == '`' || c == '"') {
            return MySQLToken.QUOTED_IDENTIFIER;
        } else if (SQLLexing.startsWithIgnoreCase(query, position, "X'")) {
            return MySQLToken.HEX_LITERAL;
        } else if (SQLLexing.startsWithIgnoreCase(query, position, "B'")) {
            return MySQLToken.BIT_LITERAL;
        } else if (SQLLexing.isNumber(query, position)) {
            return identifyNumber(query, position);
        } else if (SQLLexing.isIdentifierStart(c, IDENTIFIER_CHARS)) {
            return MySQLToken.IDENTIFIER;
        } else if (SQLLexing.isOneOf(c, DELIMITER_CHARS)) {
            return COMPOUND_DELIMITERS.getLongestPrefixLength(query, position) > 1
                   ? MySQLToken.COMPOUND_DELIMITER : MySQLToken.LENGTH_ONE_DELIMITER;
        }
        return MySQLToken.UNKNOWN_TOKEN;
    }

    /**
     * 0x1F and 0b101 are hex and bit values, 12 and 1.5e3 numbers. A number run on into letters,
     * as in "1abc", "1e" or "0xZZ", is an identifier.
     */
    private MySQLToken identifyNumber(String query, int position)
    {
        int end;
        MySQLToken token;

        if (query.startsWith("0x", position)) {
            end = SQLLexing.hexNumber(query, position);
            token = (end > position + 2) ? MySQLToken.HEX_LITERAL : MySQLToken.IDENTIFIER;
        } else if (query.startsWith("0b", position)) {
            end = skipBinaryDigits(query, position + 2);
            token = (end > position + 2) ? MySQLToken.BIT_LITERAL : MySQLToken.IDENTIFIER;
        } else {
            end = SQLLexing.number(query, position, SQLLexing.NO_SUFFIX_NUMBERS);
            token = MySQLToken.NUMERIC_LITERAL;
        }

        if (query.charAt(position) != '.' && (end < 0 || (end < query.length()
            && SQLLexing.isIdentifierChar(query.charAt(end), IDENTIFIER_CHARS)))) {
            return MySQLToken.IDENTIFIER;
        }
        return token;
    }

    private static int skipBinaryDigits(String query, int position)
    {
        while (position < query.length() && BINARY_CHECKER.matches(query.charAt(position))) {
            position++;
        }
        return position;
    }

    @Override
    protected int verifyNextToken(MySQLToken token, String query, int position)
    {
        switch (token) {
            case LENGTH_ONE_DELIMITER:
                return position + 1;
            case COMPOUND_DELIMITER:
                return position + COMPOUND_DELIMITERS.getLongestPrefixLength(query, position);
            case SINGLE_LINE_COMMENT:
                // MySQL ends these comments at "\n" only: a lone "\r" does not end them.
                int end = query.indexOf('\n', position);
                return (end < 0) ? query.length() : end + 1;
            case MULTI_LINE_COMMENT:
                return SQLLexing.blockComment(query, position, false);
            case STRING_LITERAL:
                return SQLLexing.quoted(query, position, query.charAt(position), backslashEscapes);
            case QUOTED_IDENTIFIER:
                return SQLLexing.quoted(query, position, query.charAt(position), false);
            case HEX_LITERAL:
                return query.charAt(position + 1) == '\''
                       ? SQLLexing.prefixedQuoted(query, position, 1, HEX_CHECKER)
                       : SQLLexing.hexNumber(query, position);
            case BIT_LITERAL:
                return query.charAt(position + 1) == '\''
                       ? SQLLexing.prefixedQuoted(query, position, 1, BINARY_CHECKER)
                       : skipBinaryDigits(query, position + 2);
            case NUMERIC_LITERAL:
                return SQLLexing.number(query, position, SQLLexing.NO_SUFFIX_NUMBERS);
            case IDENTIFIER:
                return SQLLexing.identifier(query, position, IDENTIFIER_CHARS);
            default:
                return position * -1;
        }
    }

    @Override
    protected MySQLToken getUnknownToken()
    {
        return MySQLToken.UNKNOWN_TOKEN;
    }

    @Override
    protected MySQLToken getLengthOneDelimiterToken()
    {
        return MySQLToken.LENGTH_ONE_DELIMITER;
    }

    @Override
    protected NumericStateVerifier getNumericVerifier()
    {
        return SQLLexing.NO_SUFFIX_NUMBERS;
    }

    @Override
    public DatabaseVendor getDatabaseVendor()
    {
        return DatabaseVendor.MYSQL;
    }

    static final class Factory extends SyntaxVerifierFactory
    {
        static final String ANSI_QUOTES = "ansiquotes";

        static final String NO_BACKSLASH_ESCAPES = "nobackslashescapes";

        private static final Set<String> VALID_SETTINGS =
            new HashSet<String>(Arrays.asList(ANSI_QUOTES, NO_BACKSLASH_ESCAPES));

        static void verifySettings(Map<String, String> settings)
        {
            verifySettings(settings, VALID_SETTINGS);
        }

        static MySQLSyntaxVerifier create(Map<String, String> settings)
        {
            return new MySQLSyntaxVerifier(isSettingOn(settings, ANSI_QUOTES),
                                           isSettingOn(settings, NO_BACKSLASH_ESCAPES));
        }
    }
}
