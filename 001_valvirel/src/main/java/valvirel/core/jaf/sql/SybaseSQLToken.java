/*
 * Lists the token kinds of the Sybase lexer, with the predicates that the base verifier uses to
 * classify tokens around a tainted range.
 */
package valvirel.core.jaf.sql;

import sylara.unsafe.Inaccessible;

@Inaccessible
public enum SybaseSQLToken implements Token
{
    SINGLE_LINE_COMMENT,
    MULTI_LINE_COMMENT,
    STRING_LITERAL,
    HEX_LITERAL,
    NUMERIC_LITERAL,
    MONEY,
    IDENTIFIER,
    DELIMITED_IDENTIFIER,
    LENGTH_ONE_DELIMITER,
    LENGTH_TWO_DELIMITER,
    UNKNOWN_TOKEN;

    public boolean isComment()
    {
        return this == SINGLE_LINE_COMMENT || this == MULTI_LINE_COMMENT;
    }

    public boolean isUnknownToken()
    {
        return this == UNKNOWN_TOKEN;
    }

    /**
     * These kinds are treated as tainted syntax when they merely touch the tainted range edge.
     */
    public boolean isUnquotedTokenType()
    {
        return (this == IDENTIFIER || this == NUMERIC_LITERAL
            || this == HEX_LITERAL || this == MONEY);
    }
}
