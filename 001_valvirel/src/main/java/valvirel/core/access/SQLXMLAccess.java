/*
 * Singleton accessor reading a java.sql.SQLXML value as a String through a MegamorphicMethod
 * resolved against the platform loader and tied to the SQL self test.
 */
package valvirel.core.access;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class SQLXMLAccess extends Access {
	@KeepClassMember
	private static SQLXMLAccess access;

	public static void install(SQLXMLAccess access) {
		checkInstall(SQLXMLAccess.access, access);
		SQLXMLAccess.access = access;
	}

	public static SQLXMLAccess get() { return access; }

	final MegamorphicMethod getString = new MegamorphicMethod(
			BuiltInSelfTest.SQL,
			getPlatformLoader(),
			"java/sql/SQLXML.getString()Ljava/lang/String;");

	public String getString(Object sqlxml) {
		// Unlike the other accessors, this passes MethodAccess.NULL_ARGS as the arguments of the
		// no-argument getString.
		return getString.invokeString(sqlxml, MethodAccess.NULL_ARGS);
	}
}
