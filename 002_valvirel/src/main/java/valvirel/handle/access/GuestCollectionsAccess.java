/*
 * Exposes Collections.emptyMap and Collections.unmodifiableMap to callers holding maps as Object;
 * the unmodifiable result is a read-only view whose contents still follow later changes to the
 * wrapped map.
 */
package valvirel.handle.access;

import java.util.Collections;
import java.util.Map;

import valvirel.core.access.CollectionsAccess;

final public class GuestCollectionsAccess extends CollectionsAccess {
	@Override
	public Object emptyMap() {return Collections.emptyMap();}

	@Override
	public Object unmodifiableMap(Object map) {return Collections.unmodifiableMap((Map)map);}
}
