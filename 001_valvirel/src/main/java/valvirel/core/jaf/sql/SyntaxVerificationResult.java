package valvirel.core.jaf.sql;

public enum SyntaxVerificationResult
{
    VALID,
    LEXICAL_ERROR,
    SYNTAX_OVERFLOW,
    SYNTAX_UNDERFLOW;

    public boolean isSafe()
    {
        return this == VALID;
    }
}
