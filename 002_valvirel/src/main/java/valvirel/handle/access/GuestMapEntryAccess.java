/*
 * Reads the key and value of a java.util.Map.Entry, such as those yielded by
 * GuestMapAccess.entrySetIterator.
 */
package valvirel.handle.access;

import java.util.Map;

import valvirel.core.access.MapEntryAccess;

final public class GuestMapEntryAccess extends MapEntryAccess {
	@Override
	public Object getKey(Object entry) {return ((Map.Entry)entry).getKey();}

	@Override
	public Object getValue(Object entry) {return ((Map.Entry)entry).getValue();}
}
