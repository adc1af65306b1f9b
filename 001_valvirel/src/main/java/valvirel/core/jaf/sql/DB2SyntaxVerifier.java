package valvirel.core.jaf.sql;

/**
 * Tokenizer for DB2 query text. Comments are "--" and "/* ... *&#47;". Strings are quoted with ',
 * optionally prefixed (N, G, U&amp;), X'...' and GX'...' / UX'...' hold hex digits, and
 * identifiers are quoted with ". A doubled quote stands for one in both.
 */
public class DB2SyntaxVerifier extends SQLSyntaxVerifier<DB2SQLToken>
{
    private static final String IDENTIFIER_CHARS = "@#$";

    private static final String DELIMITER_CHARS = "~!%^&|*/-+<>=()[]{},.:;\u00ac";

    private static final PrefixTree COMPOUND_DELIMITERS = SQLLexing.operators(
        "||", "<=", ">=", "<>", "!=", "^=", "^<", "^>", "\u00ac=", "\u00ac<", "\u00ac>", "=>", "**");

    private static final String[] STRING_PREFIXES = {"'", "N'", "G'", "U&'"};

    private static final String[] HEX_PREFIXES = {"X'", "GX'", "UX'", "BX'"};

    @Override
    protected boolean isComment(DB2SQLToken token, String query, int position)
    {
        if (token == DB2SQLToken.SINGLE_LINE_COMMENT) {
            return query.startsWith("--", position);
        } else if (token == DB2SQLToken.MULTI_LINE_COMMENT) {
            return query.startsWith("/*", position);
        }
        return false;
    }

    /**
     * Length of the prefix of the given kinds in front of the quote, or -1 when none matches.
     */
    private static int prefixLength(String query, int position, String[] prefixes)
    {
        for (String prefix : prefixes) {
            if (SQLLexing.startsWithIgnoreCase(query, position, prefix)) {
                return prefix.length() - 1;
            }
        }
        return -1;
    }

    @Override
    protected DB2SQLToken identifyNextToken(String query, int position)
    {
        char c = query.charAt(position);

        if (query.startsWith("--", position)) {
            return DB2SQLToken.SINGLE_LINE_COMMENT;
        } else if (query.startsWith("/*", position)) {
            return DB2SQLToken.MULTI_LINE_COMMENT;
        } else if (prefixLength(query, position, STRING_PREFIXES) >= 0) {
            return DB2SQLToken.STRING_LITERAL;
        } else if (prefixLength(query, position, HEX_PREFIXES) >= 0) {
            return DB2SQLToken.HEX_LITERAL;
        } else if (c == '"') {
            return DB2SQLToken.QUOTED_IDENTIFIER;
        } else if (SQLLexing.isNumber(query, position)) {
            return DB2SQLToken.NUMERIC_LITERAL;
        } else if (SQLLexing.isIdentifierStart(c, IDENTIFIER_CHARS)) {
            return DB2SQLToken.IDENTIFIER;
        } else if (SQLLexing.isOneOf(c, DELIMITER_CHARS)) {
            return COMPOUND_DELIMITERS.getLongestPrefixLength(query, position) > 1
                   ? DB2SQLToken.COMPOUND_DELIMITER : DB2SQLToken.LENGTH_ONE_DELIMITER;
        }
        return DB2SQLToken.UNKNOWN_TOKEN;
    }

    @Override
    protected int verifyNextToken(DB2SQLToken token, String query, int position)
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
                return SQLLexing.quoted(query, position + prefixLength(query, position, STRING_PREFIXES),
                                        '\'', false);
            case HEX_LITERAL:
                return SQLLexing.prefixedQuoted(query, position,
                                                prefixLength(query, position, HEX_PREFIXES), HEX_CHECKER);
            case QUOTED_IDENTIFIER:
                return SQLLexing.quoted(query, position, '"', false);
            case NUMERIC_LITERAL:
                return SQLLexing.number(query, position, SQLLexing.NO_SUFFIX_NUMBERS);
            case IDENTIFIER:
                return SQLLexing.identifier(query, position, IDENTIFIER_CHARS);
            default:
                return position * -1;
        }
    }

    @Override
    protected DB2SQLToken getUnknownToken()
    {
        return DB2SQLToken.UNKNOWN_TOKEN;
    }

    @Override
    protected DB2SQLToken getLengthOneDelimiterToken()
    {
        return DB2SQLToken.LENGTH_ONE_DELIMITER;
    }

    @Override
    protected NumericStateVerifier getNumericVerifier()
    {
        return SQLLexing.NO_SUFFIX_NUMBERS;
    }

    @Override
    public DatabaseVendor getDatabaseVendor()
    {
        return DatabaseVendor.DB2;
    }
}
