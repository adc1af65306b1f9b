package valvirel.core.access;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Output parameters are named by index (boxed to match the (I) descriptors) or by name; the type
 * map of getObject is passed as Object.
 */
public class CallableStatementAccess extends Access {
	@KeepClassMember
	private static CallableStatementAccess access;

	public static void install(CallableStatementAccess access) {
		checkInstall(CallableStatementAccess.access, access);
		CallableStatementAccess.access = access;
	}

	public static CallableStatementAccess get() { return access; }

	final MegamorphicMethod getStringI = newMethod("getString(I)Ljava/lang/String;");
	final MegamorphicMethod getStringString = newMethod("getString(Ljava/lang/String;)Ljava/lang/String;");
	final MegamorphicMethod getNStringI = newMethod("getNString(I)Ljava/lang/String;");
	final MegamorphicMethod getNStringString = newMethod("getNString(Ljava/lang/String;)Ljava/lang/String;");
	final MegamorphicMethod getObjectI = newMethod("getObject(I)Ljava/lang/Object;");
	final MegamorphicMethod getObjectString = newMethod("getObject(Ljava/lang/String;)Ljava/lang/Object;");
	final MegamorphicMethod getObjectIMap = newMethod("getObject(ILjava/util/Map;)Ljava/lang/Object;");
	final MegamorphicMethod getObjectStringMap = newMethod(
			"getObject(Ljava/lang/String;Ljava/util/Map;)Ljava/lang/Object;");

	private static MegamorphicMethod newMethod(String methodDescriptor) {
		return new MegamorphicMethod(BuiltInSelfTest.SQL, getPlatformLoader(),
				"java/sql/CallableStatement." + methodDescriptor);
	}

	public String getString(Object statement, int parameterIndex) {
		return getStringI.invokeString(statement, Integer.valueOf(parameterIndex));
	}

	public String getString(Object statement, String parameterName) {
		return getStringString.invokeString(statement, parameterName);
	}

	public String getNString(Object statement, int parameterIndex) {
		return getNStringI.invokeString(statement, Integer.valueOf(parameterIndex));
	}

	public String getNString(Object statement, String parameterName) {
		return getNStringString.invokeString(statement, parameterName);
	}

	public Object getObject(Object statement, int parameterIndex) {
		return getObjectI.invoke(statement, Integer.valueOf(parameterIndex));
	}

	public Object getObject(Object statement, String parameterName) {
		return getObjectString.invoke(statement, parameterName);
	}

	public Object getObject(Object statement, int parameterIndex, Object map) {
		return getObjectIMap.invoke(statement, Integer.valueOf(parameterIndex), map);
	}

	public Object getObject(Object statement, String parameterName, Object map) {
		return getObjectStringMap.invoke(statement, parameterName, map);
	}
}
