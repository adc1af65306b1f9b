package valvirel.core.access;

import java.util.Locale;

import valvirel.core.env.KeepClassMember;

public class LocaleAccess extends Access {
	@KeepClassMember
	private static LocaleAccess access;

	public static void install(LocaleAccess access) {
		checkInstall(LocaleAccess.access, access);
		LocaleAccess.access = access;
	}

	public static LocaleAccess get() { return access; }

	public Object getDefault() {
		return Locale.getDefault();
	}
}
