package valvirel.core.access;

import valvirel.core.env.KeepClassMember;

public class BodyContentAccess extends Access {
	@KeepClassMember
	private static BodyContentAccess access;

	public static void install(BodyContentAccess access) {
		checkInstall(BodyContentAccess.access, access);
		BodyContentAccess.access = access;
	}

	public static BodyContentAccess get() { return access; }
}
