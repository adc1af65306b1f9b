package valvirel.core.access;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.MethodAccess;

/**
 * Only the no-argument execute methods of PreparedStatement; the SQL was given at prepare time.
 */
public class PreparedStatementAccess extends Access {
	@KeepClassMember
	private static PreparedStatementAccess access;

	public static void install(PreparedStatementAccess access) {
		checkInstall(PreparedStatementAccess.access, access);
		PreparedStatementAccess.access = access;
	}

	public static PreparedStatementAccess get() { return access; }

	final MegamorphicMethod execute = newMethod("execute()Z");
	final MegamorphicMethod executeQuery = newMethod("executeQuery()Ljava/sql/ResultSet;");
	final MegamorphicMethod executeUpdate = newMethod("executeUpdate()I");
	final MegamorphicMethod executeLargeUpdate = newMethod("executeLargeUpdate()J");

	private static MegamorphicMethod newMethod(String methodDescriptor) {
		return new MegamorphicMethod(BuiltInSelfTest.SQL, getPlatformLoader(),
				"java/sql/PreparedStatement." + methodDescriptor);
	}

	public boolean execute(Object statement) {
		return ((Boolean)execute.invoke(statement, MethodAccess.NULL_ARGS)).booleanValue();
	}

	public Object executeQuery(Object statement) {
		return executeQuery.invoke(statement, MethodAccess.NULL_ARGS);
	}

	public int executeUpdate(Object statement) {
		return ((Integer)executeUpdate.invoke(statement, MethodAccess.NULL_ARGS)).intValue();
	}

	public long executeLargeUpdate(Object statement) {
		return ((Long)executeLargeUpdate.invoke(statement, MethodAccess.NULL_ARGS)).longValue();
	}
}
