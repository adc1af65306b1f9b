package valvirel.core.jaf.sql;

public enum PostgresSQLToken implements Token
{
    SINGLE_LINE_COMMENT,
    MULTI_LINE_COMMENT,
    NUMERIC_LITERAL,
    DOLLAR_QUOTED_STRING_LITERAL,
    SINGLE_QUOTED_STRING_LITERAL,
    ESCAPED_STRING_LITERAL,
    UNICODE_LITERAL,
    HEX_LITERAL,
    BITSTRING_LITERAL,
    QUOTED_IDENTIFIER,
    IDENTIFIER,
    COMPOUND_DELIMITER,
    LENGTH_ONE_DELIMITER,
    UNKNOWN_TOKEN;

    public boolean isComment()
    {
        return this == SINGLE_LINE_COMMENT || this == MULTI_LINE_COMMENT;
    }

    public boolean isUnknownToken()
    {
        return this == UNKNOWN_TOKEN;
    }

    public boolean isUnquotedTokenType()
    {
        return this == IDENTIFIER || this == NUMERIC_LITERAL;
    }
}
