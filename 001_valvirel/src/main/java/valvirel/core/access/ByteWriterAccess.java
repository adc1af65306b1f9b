package valvirel.core.access;

import valvirel.core.env.KeepClassMember;

public class ByteWriterAccess extends Access {
	@KeepClassMember
	private static ByteWriterAccess access;

	public static void install(ByteWriterAccess access) {
		checkInstall(ByteWriterAccess.access, access);
		ByteWriterAccess.access = access;
	}

	public static ByteWriterAccess get() { return access; }
}
