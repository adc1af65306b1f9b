package valvirel.core.access;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

/**
 * SQLException is a single JDK class, so plain MethodAccess and ConstructorAccess on the platform
 * loader's copy serve every driver's subclass.
 */
public class SQLExceptionAccess extends Access {
	@KeepClassMember
	private static SQLExceptionAccess access;

	public static void install(SQLExceptionAccess access) {
		checkInstall(SQLExceptionAccess.access, access);
		SQLExceptionAccess.access = access;
	}

	public static SQLExceptionAccess get() { return access; }

	final MethodAccess getErrorCode = new MethodAccess(
			BuiltInSelfTest.SQL,
			getPlatformLoader(),
			"java/sql/SQLException.getErrorCode()I");
	final ConstructorAccess newSQLException = new ConstructorAccess(
			BuiltInSelfTest.SQL,
			getPlatformLoader(),
			"java/sql/SQLException.<init>(Ljava/lang/String;)V");

	public boolean isInstanceOf(Object exception) {
		return getErrorCode.isInstanceOf(exception);
	}

	/**
	 * The vendor's error code; 0 when the driver sets none.
	 */
	public int getErrorCode(Object exception) {
		return getErrorCode.invokeInt(exception, MethodAccess.NULL_ARGS);
	}

	public Exception newSQLException(String reason) {
		return (Exception)newSQLException.newInstance(reason);
	}
}
