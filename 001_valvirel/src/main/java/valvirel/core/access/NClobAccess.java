package valvirel.core.access;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

public class NClobAccess extends Access {
	@KeepClassMember
	private static NClobAccess access;

	public static void install(NClobAccess access) {
		checkInstall(NClobAccess.access, access);
		NClobAccess.access = access;
	}

	public static NClobAccess get() { return access; }

	/**
	 * NClob inherits getSubString from Clob; the lookup finds it through the receiver's public
	 * methods.
	 */
	final MegamorphicMethod getSubString = new MegamorphicMethod(
			BuiltInSelfTest.SQL,
			getPlatformLoader(),
			"java/sql/NClob.getSubString(JI)Ljava/lang/String;");

	public String getSubstring(Object nclob, long pos, int length) {
		return getSubString.invokeString(nclob, Long.valueOf(pos), Integer.valueOf(length));
	}
}
