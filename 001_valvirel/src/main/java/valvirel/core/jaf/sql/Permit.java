package valvirel.core.jaf.sql;

/**
 * Values of the permit option. "query-provided" lets through queries that are tainted as a whole,
 * i.e. supplied entirely by the request.
 */
public enum Permit
{
    QUERY_PROVIDED("query-provided");

    private final String value;

    private Permit(String value)
    {
        this.value = value;
    }

    public static boolean containsValue(String value)
    {
        for (Permit permit : values()) {
            if (permit.value.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
