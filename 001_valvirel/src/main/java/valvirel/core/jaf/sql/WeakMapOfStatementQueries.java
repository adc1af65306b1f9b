package valvirel.core.jaf.sql;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The tainted SQL a prepared or callable statement was created with. A statement that is no
 * longer used drops out with its entry.
 */
final class WeakMapOfStatementQueries
{
    private final Map<Object, String> map = new WeakHashMap<Object, String>();

    synchronized void put(Object statement, String query)
    {
        map.put(statement, query);
    }

    synchronized String get(Object statement)
    {
        return map.get(statement);
    }
}
