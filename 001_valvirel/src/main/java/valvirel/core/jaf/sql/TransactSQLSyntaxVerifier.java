package valvirel.core.jaf.sql;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Tokenizer for Microsoft SQL Server (Transact-SQL) query text. Comments are "--" and nested
 * "/* ... *&#47;". Strings are quoted with ' (N'...' for Unicode); identifiers are delimited with
 * [ ] or, with QUOTED_IDENTIFIER on (the "ansiquotes" setting), with ". Without it, " quotes a
 * string. 0x1F is binary and $12.50 money. Sybase ASE shares this dialect.
 */
public class TransactSQLSyntaxVerifier extends SQLSyntaxVerifier<SybaseSQLToken>
{
    /**
     * Besides letters, digits and '_': '@' (variables), '#' (temporary tables) and '$'.
     */
    private static final String IDENTIFIER_CHARS = "@#$";

    private static final String DELIMITER_CHARS = "~!%^&|*/-+<>=()[]{},.:;$";

    private static final PrefixTree LENGTH_TWO_DELIMITERS = SQLLexing.operators(
        "<=", ">=", "<>", "!=", "!<", "!>", "::", "+=", "-=", "*=", "/=", "%=", "&=", "^=", "|=",
        "||");

    private final boolean quotedIdentifier;

    TransactSQLSyntaxVerifier(boolean quotedIdentifier)
    {
        this.quotedIdentifier = quotedIdentifier;
    }

    /**
     * SQL Server nests block comments.
     */
    protected boolean hasNestedComments()
    {
        return true;
    }

    @Override
    protected boolean isComment(SybaseSQLToken token, String query, int position)
    {
        if (token == SybaseSQLToken.SINGLE_LINE_COMMENT) {
            return query.startsWith("--", position);
        } else if (token == SybaseSQLToken.MULTI_LINE_COMMENT) {
            return query.startsWith("/*", position);
        }
        return false;
    }

    @Override
    protected SybaseSQLToken identifyNextToken(String query, int position)
    {
        char c = query.charAt(position);

        if (query.startsWith("--", position)) {
            return SybaseSQLToken.SINGLE_LINE_COMMENT;
        } else if (query.startsWith("/*", position)) {
            return SybaseSQLToken.MULTI_LINE_COMMENT;
        } else if (c == '\'' || (c == '"' && !quotedIdentifier)
                   || SQLLexing.startsWithIgnoreCase(query, position, "N'")) {
            return SybaseSQLToken.STRING_LITERAL;
        } else if (c == '"' || c == '[') {
            return SybaseSQLToken.DELIMITED_IDENTIFIER;
        } else if (SQLLexing.isHexNumber(query, position, true)) {
            return SybaseSQLToken.HEX_LITERAL;
        } else if (SQLLexing.isNumber(query, position)) {
            return SybaseSQLToken.NUMERIC_LITERAL;
        } else if (c == '$' && position + 1 < query.length()
                   && (SQLLexing.isNumber(query, position + 1) || SQLLexing.isOneOf(query.charAt(position + 1), "+-"))) {
            return SybaseSQLToken.MONEY;
        } else if (SQLLexing.isIdentifierStart(c, "@#")) {
            return SybaseSQLToken.IDENTIFIER;
        } else if (SQLLexing.isOneOf(c, DELIMITER_CHARS)) {
            return LENGTH_TWO_DELIMITERS.getLongestPrefixLength(query, position) == 2
                   ? SybaseSQLToken.LENGTH_TWO_DELIMITER : SybaseSQLToken.LENGTH_ONE_DELIMITER;
        }
        return SybaseSQLToken.UNKNOWN_TOKEN;
    }

    @Override
    protected int verifyNextToken(SybaseSQLToken token, String query, int position)
    {
        switch (token) {
            case LENGTH_ONE_DELIMITER:
                return position + 1;
            case LENGTH_TWO_DELIMITER:
                return position + 2;
            case SINGLE_LINE_COMMENT:
                return SQLLexing.lineComment(query, position, 2);
            case MULTI_LINE_COMMENT:
                return SQLLexing.blockComment(query, position, hasNestedComments());
            case STRING_LITERAL:
                // Skips the N of N'...'.
                int quote = (query.charAt(position) == 'N' || query.charAt(position) == 'n') ? position + 1 : position;
                return SQLLexing.quoted(query, quote, query.charAt(quote), false);
            case DELIMITED_IDENTIFIER:
                char open = query.charAt(position);
                return SQLLexing.quoted(query, position, open == '[' ? ']' : open, false);
            case HEX_LITERAL:
                return SQLLexing.hexNumber(query, position);
            case NUMERIC_LITERAL:
                return SQLLexing.number(query, position, SQLLexing.NO_SUFFIX_NUMBERS);
            case MONEY:
                return verifyMoney(query, position);
            case IDENTIFIER:
                return SQLLexing.identifier(query, position, IDENTIFIER_CHARS);
            default:
                return position * -1;
        }
    }

    /**
     * '$', an optional sign, then a number, as in $-12.50.
     */
    private static int verifyMoney(String query, int position)
    {
        int start = position + 1;

        if (SQLLexing.isOneOf(query.charAt(start), "+-")) {
            start++;
        }
        if (start >= query.length() || !SQLLexing.isNumber(query, start)) {
            return start * -1;
        }
        return SQLLexing.number(query, start, SQLLexing.NO_SUFFIX_NUMBERS);
    }

    @Override
    protected SybaseSQLToken getUnknownToken()
    {
        return SybaseSQLToken.UNKNOWN_TOKEN;
    }

    @Override
    protected SybaseSQLToken getLengthOneDelimiterToken()
    {
        return SybaseSQLToken.LENGTH_ONE_DELIMITER;
    }

    @Override
    protected NumericStateVerifier getNumericVerifier()
    {
        return SQLLexing.NO_SUFFIX_NUMBERS;
    }

    @Override
    public DatabaseVendor getDatabaseVendor()
    {
        return DatabaseVendor.MSSQL;
    }

    static class Factory extends SyntaxVerifierFactory
    {
        /**
         * On: " delimits identifiers (QUOTED_IDENTIFIER ON). Off: " quotes strings.
         */
        static final String ANSI_QUOTES = "ansiquotes";

        private static final Set<String> VALID_SETTINGS = Collections.singleton(ANSI_QUOTES);

        static void verifySettings(Map<String, String> settings)
        {
            verifySettings(settings, VALID_SETTINGS);
        }

        static TransactSQLSyntaxVerifier create(Map<String, String> settings)
        {
            return new TransactSQLSyntaxVerifier(isSettingOn(settings, ANSI_QUOTES));
        }
    }
}
