package valvirel.core.access;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Cookies are passed as Object; Cookie is a class of the servlet container, so a new cookie is
 * built through the constructor the old cookie's loader sees.
 */
public class CookieAccess extends Access {
	@KeepClassMember
	private static CookieAccess access;

	public static void install(CookieAccess access) {
		checkInstall(CookieAccess.access, access);
		CookieAccess.access = access;
	}

	public static CookieAccess get() { return access; }

	final MegamorphicMethod getName = newMethod("getName()Ljava/lang/String;");
	final MegamorphicMethod getValue = newMethod("getValue()Ljava/lang/String;");
	final MegamorphicMethod getDomain = newMethod("getDomain()Ljava/lang/String;");
	final MegamorphicMethod getPath = newMethod("getPath()Ljava/lang/String;");
	final MegamorphicMethod getComment = newMethod("getComment()Ljava/lang/String;");
	final MegamorphicMethod setDomain = newMethod("setDomain(Ljava/lang/String;)V");
	final MegamorphicMethod setPath = newMethod("setPath(Ljava/lang/String;)V");
	final MegamorphicMethod setComment = newMethod("setComment(Ljava/lang/String;)V");

	private static MegamorphicMethod newMethod(String methodDescriptor) {
		return new MegamorphicMethod(BuiltInSelfTest.SERVLET, CookieAccess.class,
				"javax/servlet/http/Cookie." + methodDescriptor);
	}

	/**
	 * The value of the first non-null cookie named name, or null when there is none.
	 */
	public static String getCookieValue(Object[] cookies, String name) {
		if (cookies != null) {
			for (Object cookie : cookies) {
				if (cookie != null && name != null && name.equals(get().getName(cookie))) {
					return get().getValue(cookie);
				}
			}
		}
		return null;
	}

	/**
	 * A javax.servlet.http.Cookie of the same container as cookie, with the given name and value
	 * and no other attribute set.
	 */
	public Object newCookie(Object cookie, String name, String value) {
		// Looked up on each call and not kept, since a class nested in this package would fail the
		// check of Access.checkAllInstalled, and a map of classes would keep web applications alive.
		return new ConstructorAccess(BuiltInSelfTest.SERVLET, cookie.getClass(),
				"javax/servlet/http/Cookie.<init>(Ljava/lang/String;Ljava/lang/String;)V").newInstance(name, value);
	}

	public String getName(Object cookie) {
		return getName.invokeString(cookie);
	}

	public String getValue(Object cookie) {
		return getValue.invokeString(cookie);
	}

	public String getDomain(Object cookie) {
		return getDomain.invokeString(cookie);
	}

	public String getPath(Object cookie) {
		return getPath.invokeString(cookie);
	}

	public String getComment(Object cookie) {
		return getComment.invokeString(cookie);
	}

	public void setDomain(Object cookie, String domain) {
		setDomain.invoke(cookie, domain);
	}

	public void setPath(Object cookie, String path) {
		setPath.invoke(cookie, path);
	}

	public void setComment(Object cookie, String comment) {
		setComment.invoke(cookie, comment);
	}
}
