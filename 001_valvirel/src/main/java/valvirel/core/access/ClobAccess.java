package valvirel.core.access;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

public class ClobAccess extends Access {
	@KeepClassMember
	private static ClobAccess access;

	public static void install(ClobAccess access) {
		checkInstall(ClobAccess.access, access);
		ClobAccess.access = access;
	}

	public static ClobAccess get() { return access; }

	final MegamorphicMethod getSubString = new MegamorphicMethod(
			BuiltInSelfTest.SQL,
			getPlatformLoader(),
			"java/sql/Clob.getSubString(JI)Ljava/lang/String;");

	/**
	 * The position is 1-based, as in JDBC; both values are boxed for the (JI) descriptor.
	 */
	public String getSubString(Object clob, long pos, int length) {
		return getSubString.invokeString(clob, Long.valueOf(pos), Integer.valueOf(length));
	}
}
