package valvirel.core.access;

import valvirel.core.env.KeepClassMember;

public class JspWriterAccess extends Access {
	@KeepClassMember
	private static JspWriterAccess access;

	public static void install(JspWriterAccess access) {
		checkInstall(JspWriterAccess.access, access);
		JspWriterAccess.access = access;
	}

	public static JspWriterAccess get() { return access; }
}
