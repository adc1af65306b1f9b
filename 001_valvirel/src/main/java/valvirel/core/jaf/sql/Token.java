package valvirel.core.jaf.sql;

/**
 * A token type of a vendor lexer, as SQLSyntaxVerifier sees it.
 */
public interface Token
{
    public boolean isComment();

    public boolean isUnknownToken();

    /**
     * Identifiers, numbers and other tokens without quotes or delimiters around them: such a token
     * touching a tainted range may run into it.
     */
    public boolean isUnquotedTokenType();
}
