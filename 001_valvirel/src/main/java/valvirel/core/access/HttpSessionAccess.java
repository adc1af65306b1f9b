package valvirel.core.access;

import java.util.Enumeration;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

public class HttpSessionAccess extends Access {
	@KeepClassMember
	private static HttpSessionAccess access;

	public static void install(HttpSessionAccess access) {
		checkInstall(HttpSessionAccess.access, access);
		HttpSessionAccess.access = access;
	}

	public static HttpSessionAccess get() { return access; }

	final MegamorphicMethod getId = newMethod("getId()Ljava/lang/String;");
	final MegamorphicMethod isNew = newMethod("isNew()Z");
	final MegamorphicMethod invalidate = newMethod("invalidate()V");
	final MegamorphicMethod getAttribute = newMethod("getAttribute(Ljava/lang/String;)Ljava/lang/Object;");
	final MegamorphicMethod setAttribute = newMethod("setAttribute(Ljava/lang/String;Ljava/lang/Object;)V");
	final MegamorphicMethod getAttributeNames = newMethod("getAttributeNames()Ljava/util/Enumeration;");

	private static MegamorphicMethod newMethod(String methodDescriptor) {
		return new MegamorphicMethod(BuiltInSelfTest.SERVLET, HttpSessionAccess.class,
				"javax/servlet/http/HttpSession." + methodDescriptor);
	}

	public String getId(Object session) {
		return getId.invokeString(session);
	}

	public boolean isNew(Object session) {
		return ((Boolean)isNew.invoke(session)).booleanValue();
	}

	public void invalidate(Object session) {
		invalidate.invoke(session);
	}

	public Object getAttribute(Object session, String name) {
		return getAttribute.invoke(session, name);
	}

	public void setAttribute(Object session, String name, Object value) {
		setAttribute.invoke(session, name, value);
	}

	/**
	 * Raw Enumeration of attribute name strings.
	 */
	public Enumeration getAttributeNames(Object session) {
		return (Enumeration)getAttributeNames.invoke(session);
	}
}
