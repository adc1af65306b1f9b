package valvirel.core.access;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Columns are named by index (boxed to match the (I) descriptors) or by label.
 */
public class ResultSetAccess extends Access {
	@KeepClassMember
	private static ResultSetAccess access;

	public static void install(ResultSetAccess access) {
		checkInstall(ResultSetAccess.access, access);
		ResultSetAccess.access = access;
	}

	public static ResultSetAccess get() { return access; }

	final MegamorphicMethod getStringI = newMethod("getString(I)Ljava/lang/String;");
	final MegamorphicMethod getStringString = newMethod("getString(Ljava/lang/String;)Ljava/lang/String;");
	final MegamorphicMethod getNStringI = newMethod("getNString(I)Ljava/lang/String;");
	final MegamorphicMethod getNStringString = newMethod("getNString(Ljava/lang/String;)Ljava/lang/String;");
	final MegamorphicMethod getObjectI = newMethod("getObject(I)Ljava/lang/Object;");
	final MegamorphicMethod getObjectString = newMethod("getObject(Ljava/lang/String;)Ljava/lang/Object;");
	final MegamorphicMethod getArrayI = newMethod("getArray(I)Ljava/sql/Array;");
	final MegamorphicMethod getArrayString = newMethod("getArray(Ljava/lang/String;)Ljava/sql/Array;");

	private static MegamorphicMethod newMethod(String methodDescriptor) {
		return new MegamorphicMethod(BuiltInSelfTest.SQL, getPlatformLoader(),
				"java/sql/ResultSet." + methodDescriptor);
	}

	public String getString(Object resultSet, int columnIndex) {
		return getStringI.invokeString(resultSet, Integer.valueOf(columnIndex));
	}

	public String getString(Object resultSet, String columnLabel) {
		return getStringString.invokeString(resultSet, columnLabel);
	}

	public String getNString(Object resultSet, int columnIndex) {
		return getNStringI.invokeString(resultSet, Integer.valueOf(columnIndex));
	}

	public String getNString(Object resultSet, String columnLabel) {
		return getNStringString.invokeString(resultSet, columnLabel);
	}

	public Object getObject(Object resultSet, int columnIndex) {
		return getObjectI.invoke(resultSet, Integer.valueOf(columnIndex));
	}

	public Object getObject(Object resultSet, String columnLabel) {
		return getObjectString.invoke(resultSet, columnLabel);
	}

	/**
	 * The java.sql.Array is returned as Object.
	 */
	public Object getArray(Object resultSet, int columnIndex) {
		return getArrayI.invoke(resultSet, Integer.valueOf(columnIndex));
	}

	public Object getArray(Object resultSet, String columnLabel) {
		return getArrayString.invoke(resultSet, columnLabel);
	}
}
