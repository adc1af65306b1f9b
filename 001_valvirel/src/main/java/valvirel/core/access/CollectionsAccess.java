/*
 * Singleton accessor exposing Collections.emptyMap and unmodifiableMap with Object types; install
 * accepts one non-null instance through checkInstall, and get returns null until then.
 */
package valvirel.core.access;

import java.util.Collections;
import java.util.Map;

import valvirel.core.env.KeepClassMember;

public class CollectionsAccess extends Access {
	@KeepClassMember
	private static CollectionsAccess access;

	public static void install(CollectionsAccess access) {
		checkInstall(CollectionsAccess.access, access);
		CollectionsAccess.access = access;
	}

	public static CollectionsAccess get() { return access; }

	public Object emptyMap() {
		return Collections.emptyMap();
	}

	public Object unmodifiableMap(Object map) {
		return Collections.unmodifiableMap((Map<?, ?>)map);
	}
}
