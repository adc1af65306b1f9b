package valvirel.core.access;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.MethodAccess;

public class DatabaseMetaDataAccess extends Access {
	@KeepClassMember
	private static DatabaseMetaDataAccess access;

	public static void install(DatabaseMetaDataAccess access) {
		checkInstall(DatabaseMetaDataAccess.access, access);
		DatabaseMetaDataAccess.access = access;
	}

	public static DatabaseMetaDataAccess get() { return access; }

	final MegamorphicMethod getDatabaseProductName = new MegamorphicMethod(
			BuiltInSelfTest.SQL,
			getPlatformLoader(),
			"java/sql/DatabaseMetaData.getDatabaseProductName()Ljava/lang/String;");
	final MegamorphicMethod getURL = new MegamorphicMethod(
			BuiltInSelfTest.SQL,
			getPlatformLoader(),
			"java/sql/DatabaseMetaData.getURL()Ljava/lang/String;");

	public String getDatabaseProductName(Object metaData) {
		return getDatabaseProductName.invokeString(metaData, MethodAccess.NULL_ARGS);
	}

	/**
	 * Null when the driver cannot tell the URL.
	 */
	public String getURL(Object metaData) {
		return getURL.invokeString(metaData, MethodAccess.NULL_ARGS);
	}
}
