package valvirel.core.access;

import valvirel.core.env.KeepClassMember;

public class JspCommonExtraWriterAccess extends Access {
	@KeepClassMember
	private static JspCommonExtraWriterAccess access;

	public static void install(JspCommonExtraWriterAccess access) {
		checkInstall(JspCommonExtraWriterAccess.access, access);
		JspCommonExtraWriterAccess.access = access;
	}

	public static JspCommonExtraWriterAccess get() { return access; }
}
