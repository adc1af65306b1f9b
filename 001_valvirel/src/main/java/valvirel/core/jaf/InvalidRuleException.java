/*
 * Checked exception raised when a rule or its configuration cannot be accepted.
 */
package valvirel.core.jaf;

public class InvalidRuleException extends Exception
{

    public InvalidRuleException(String message)
    {
        super(message);
    }

    public InvalidRuleException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
