package valvirel.core.jaf;

/**
 * The configured rules directory cannot be used.
 */
class InvalidRulesConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;

    InvalidRulesConfigurationException(String message)
    {
        super(message);
    }
}
