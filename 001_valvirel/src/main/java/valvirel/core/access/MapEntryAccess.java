package valvirel.core.access;

import java.util.Map;

import valvirel.core.env.KeepClassMember;

public class MapEntryAccess extends Access {
	@KeepClassMember
	private static MapEntryAccess access;

	public static void install(MapEntryAccess access) {
		checkInstall(MapEntryAccess.access, access);
		MapEntryAccess.access = access;
	}

	public static MapEntryAccess get() { return access; }

	public Object getKey(Object entry) {
		return ((Map.Entry)entry).getKey();
	}

	public Object getValue(Object entry) {
		return ((Map.Entry)entry).getValue();
	}
}
