package valvirel.core.jaf.sql;

/**
 * The SQLi rule settings that are not vendor settings.
 */
public enum SQLIRuleOptions
{
    DETECTION_MODE("DetectionMode"),
    PERMIT_OPTION("permit");

    private final String name;

    private SQLIRuleOptions(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
