/*
 * Raised when an ${...} environment variable in a rule cannot be substituted.
 */
package valvirel.core.jaf;

public class InvalidRuleVariableSubstitutionException extends InvalidRuleException
{
    public InvalidRuleVariableSubstitutionException(final String message, Throwable cause)
    {
        super(message, cause);
    }
}
