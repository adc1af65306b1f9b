package valvirel.core.jaf;

/**
 * A rules directory problem that only warns: the directory is missing, not a directory or not
 * readable, and may become usable later.
 */
class AllowedRulesConfigurationException extends InvalidRulesConfigurationException
{
    private static final long serialVersionUID = 1L;

    AllowedRulesConfigurationException(String message)
    {
        super(message);
    }
}
