package valvirel.core.jaf.sql;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The database vendor detected for each connection. A closed and dropped connection drops out
 * with its entry.
 */
final class WeakMapOfConnectionDatabaseVendors
{
    private final Map<Object, DatabaseVendor> map = new WeakHashMap<Object, DatabaseVendor>();

    synchronized void put(Object connection, DatabaseVendor vendor)
    {
        map.put(connection, vendor);
    }

    synchronized DatabaseVendor get(Object connection)
    {
        return map.get(connection);
    }
}
