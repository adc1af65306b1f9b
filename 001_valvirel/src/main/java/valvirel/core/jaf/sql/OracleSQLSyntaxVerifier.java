package valvirel.core.jaf.sql;

/**
 * Tokenizer for Oracle query text. Comments are "--" and "/* ... *&#47;". Strings are quoted with '
 * (optionally prefixed by N), or use the alternative quoting q'[...]', where the character after
 * the quote picks the closing one. Identifiers are quoted with ", and numbers may end in f or d
 * (BINARY_FLOAT, BINARY_DOUBLE).
 */
public class OracleSQLSyntaxVerifier extends SQLSyntaxVerifier<OracleSQLToken>
{
    private static final String IDENTIFIER_CHARS = "$#";

    private static final String DELIMITER_CHARS = "~!@%^&|*/-+<>=()[]{},.:;";

    private static final PrefixTree COMPOUND_DELIMITERS = SQLLexing.operators(
        "||", "<=", ">=", "<>", "!=", "^=", "~=", ":=", "=>", "**", "..", "<<", ">>");

    @Override
    protected boolean isComment(OracleSQLToken token, String query, int position)
    {
        if (token == OracleSQLToken.SINGLE_LINE_COMMENT) {
            return query.startsWith("--", position);
        } else if (token == OracleSQLToken.MULTI_LINE_COMMENT) {
            return query.startsWith("/*", position);
        }
        return false;
    }

    /**
     * Length of the N or Q prefix in front of the quote (0, 1 or 2), or -1 when no quote follows.
     */
    private static int quotePrefixLength(String query, int position)
    {
        for (String prefix : new String[] {"'", "N'", "Q'", "NQ'"}) {
            if (SQLLexing.startsWithIgnoreCase(query, position, prefix)) {
                return prefix.length() - 1;
            }
        }
        return -1;
    }

    @Override
    protected OracleSQLToken identifyNextToken(String query, int position)
    {
        char c = query.charAt(position);
        int prefix = quotePrefixLength(query, position);

        if (query.startsWith("--", position)) {
            return OracleSQLToken.SINGLE_LINE_COMMENT;
        } else if (query.startsWith("/*", position)) {
            return OracleSQLToken.MULTI_LINE_COMMENT;
        } else if (prefix >= 0) {
            return (prefix > 0 && Character.toUpperCase(query.charAt(position + prefix - 1)) == 'Q')
                   ? OracleSQLToken.ALTERNATIVE_QUOTED_STRING_LITERAL : OracleSQLToken.STRING_LITERAL;
        } else if (c == '"') {
            return OracleSQLToken.QUOTED_IDENTIFIER;
        } else if (SQLLexing.isNumber(query, position)) {
            return OracleSQLToken.NUMERIC_LITERAL;
        } else if (SQLLexing.isIdentifierStart(c, "")) {
            return OracleSQLToken.IDENTIFIER;
        } else if (SQLLexing.isOneOf(c, DELIMITER_CHARS)) {
            return COMPOUND_DELIMITERS.getLongestPrefixLength(query, position) > 1
                   ? OracleSQLToken.COMPOUND_DELIMITER : OracleSQLToken.LENGTH_ONE_DELIMITER;
        }
        return OracleSQLToken.UNKNOWN_TOKEN;
    }

    @Override
    protected int verifyNextToken(OracleSQLToken token, String query, int position)
    {
        switch (token) {
            case LENGTH_ONE_DELIMITER:
                return position + 1;
            case COMPOUND_DELIMITER:
                return position + COMPOUND_DELIMITERS.getLongestPrefixLength(query, position);
            case SINGLE_LINE_COMMENT:
                return SQLLexing.lineComment(query, position, 2);
            case MULTI_LINE_COMMENT:
                return SQLLexing.blockComment(query, position, false);
            case STRING_LITERAL:
                return SQLLexing.quoted(query, position + quotePrefixLength(query, position), '\'', false);
            case ALTERNATIVE_QUOTED_STRING_LITERAL:
                return verifyAlternativeQuotedString(query, position + quotePrefixLength(query, position));
            case QUOTED_IDENTIFIER:
                int end = query.indexOf('"', position + 1);
                return (end > position + 1) ? end + 1 : query.length() * -1;
            case NUMERIC_LITERAL:
                return SQLLexing.number(query, position, NUMERIC_STATE_VERIFIER);
            case IDENTIFIER:
                return SQLLexing.identifier(query, position, IDENTIFIER_CHARS);
            default:
                return position * -1;
        }
    }

    /**
     * From the quote of q'X...X': the text ends at the closing delimiter followed by a quote,
     * where [, {, ( and < close with ], }, ) and >. Whitespace cannot be the delimiter.
     */
    private static int verifyAlternativeQuotedString(String query, int quote)
    {
        if (quote + 1 >= query.length() || WHITESPACE_CHECKER.matches(query.charAt(quote + 1))) {
            return (quote + 1) * -1;
        }

        char open = query.charAt(quote + 1);
        int pair = "[{(<".indexOf(open);
        String close = ((pair >= 0) ? "]})>".charAt(pair) : open) + "'";
        int end = query.indexOf(close, quote + 2);

        return (end >= 0) ? end + 2 : query.length() * -1;
    }

    @Override
    protected OracleSQLToken getUnknownToken()
    {
        return OracleSQLToken.UNKNOWN_TOKEN;
    }

    @Override
    protected OracleSQLToken getLengthOneDelimiterToken()
    {
        return OracleSQLToken.LENGTH_ONE_DELIMITER;
    }

    @Override
    protected NumericStateVerifier getNumericVerifier()
    {
        return NUMERIC_STATE_VERIFIER;
    }

    /**
     * f/F (BINARY_FLOAT) and d/D (BINARY_DOUBLE) end a number.
     */
    private static final NumericStateVerifier NUMERIC_STATE_VERIFIER = new NumericStateVerifier()
    {
        @Override
        protected NumericState nextStateForSuffix()
        {
            return NumericState.SUFFIX;
        }

        @Override
        protected boolean isDigit(char ch)
        {
            return DIGIT_CHECKER.matches(ch);
        }

        @Override
        protected boolean isSuffix(char ch)
        {
            return ch == 'f' || ch == 'F' || ch == 'd' || ch == 'D';
        }
    };

    @Override
    public DatabaseVendor getDatabaseVendor()
    {
        return DatabaseVendor.ORACLE;
    }
}
