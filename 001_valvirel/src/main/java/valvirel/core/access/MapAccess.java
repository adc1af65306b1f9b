package valvirel.core.access;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.env.KeepClassMember;

public class MapAccess extends Access {
	@KeepClassMember
	private static MapAccess access;

	public static void install(MapAccess access) {
		checkInstall(MapAccess.access, access);
		MapAccess.access = access;
	}

	public static MapAccess get() { return access; }

	public Object put(Object map, Object key, Object value) {
		return ((Map)map).put(key, value);
	}

	/**
	 * The iterator yields Map.Entry objects for MapEntryAccess.
	 */
	public Object entrySetIterator(Object map) {
		return ((Map)map).entrySet().iterator();
	}

	public boolean isEmpty(Object map) {
		return ((Map)map).isEmpty();
	}

	public Object newHashMap(int initialCapacity) {
		return new HashMap(initialCapacity);
	}

	public int size(Object map) {
		return ((Map)map).size();
	}
}
