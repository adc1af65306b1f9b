/*
 * Reports a bad rule parameter by quoting it in the message, so "x(" gives invalid rule parameter:
 * 'x('.
 */
package valvirel.core.jaf;

public class InvalidRuleParameterException extends InvalidRuleException
{
    private static final String PREFIX = "invalid rule parameter: '";
    private static final String SUFFIX = "'";

    public InvalidRuleParameterException(String regex)
    {
        super(PREFIX + regex + SUFFIX);
    }

    public InvalidRuleParameterException(String regex, Exception nestedEx)
    {
        super(PREFIX + regex + SUFFIX, nestedEx);
    }
}
