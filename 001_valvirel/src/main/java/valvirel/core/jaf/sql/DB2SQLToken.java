package valvirel.core.jaf.sql;

public enum DB2SQLToken implements Token
{
    SINGLE_LINE_COMMENT,
    MULTI_LINE_COMMENT,
    STRING_LITERAL,
    HEX_LITERAL,
    NUMERIC_LITERAL,
    IDENTIFIER,
    QUOTED_IDENTIFIER,
    LENGTH_ONE_DELIMITER,
    COMPOUND_DELIMITER,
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
