package valvirel.core.access;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.MethodAccess;

public class DataSourceAccess extends Access {
	@KeepClassMember
	private static DataSourceAccess access;

	public static void install(DataSourceAccess access) {
		checkInstall(DataSourceAccess.access, access);
		DataSourceAccess.access = access;
	}

	public static DataSourceAccess get() { return access; }

	final MegamorphicMethod getConnection = new MegamorphicMethod(
			BuiltInSelfTest.SQL,
			getPlatformLoader(),
			"javax/sql/DataSource.getConnection()Ljava/sql/Connection;");
	final MegamorphicMethod getConnectionUser = new MegamorphicMethod(
			BuiltInSelfTest.SQL,
			getPlatformLoader(),
			"javax/sql/DataSource.getConnection(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;");

	public Object getConnection(Object dataSource) {
		return getConnection.invoke(dataSource, MethodAccess.NULL_ARGS);
	}

	public Object getConnection(Object dataSource, String username, String password) {
		return getConnectionUser.invoke(dataSource, username, password);
	}
}
