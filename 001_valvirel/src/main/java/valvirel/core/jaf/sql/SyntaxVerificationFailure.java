package valvirel.core.jaf.sql;

/**
 * Why and where a statement failed verification. The description is only set while tracing.
 */
public final class SyntaxVerificationFailure
{
    final SyntaxVerificationResult reason;

    final int index;

    final String description;

    SyntaxVerificationFailure(SyntaxVerificationResult reason, int index, String description)
    {
        this.reason = reason;
        this.index = index;
        this.description = description;
    }

    public SyntaxVerificationResult getReason()
    {
        return reason;
    }

    public int getIndex()
    {
        return index;
    }
}
