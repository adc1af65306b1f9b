/*
 * Creates and edits java.util.Map instances held as Object, using raw types.
 */
package valvirel.handle.access;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.access.MapAccess;

final public class GuestMapAccess extends MapAccess {
	/**
	 * Returns the previous value, or null when the key was absent or was mapped to null.
	 */
	@Override
	public Object put(Object map, Object key, Object value) {return ((Map)map).put(key, value);}

	@Override
	public Object entrySetIterator(Object map) {return ((Map)map).entrySet().iterator();}

	@Override
	public boolean isEmpty(Object map) {return ((Map)map).isEmpty();}

	@Override
	public Object newHashMap(int initialCapacity) {return new HashMap(initialCapacity);}

	@Override
	public int size(Object map) {return ((Map)map).size();}
}
