/*
 * Singleton accessor for JSP page context objects held as Object, calling getOut, popBody and
 * getResponse through MegamorphicMethod descriptors rather than compiled references to the JSP
 * API. getOut and popBody keep separate descriptors for JspContext and PageContext and choose one
 * by an isInstanceOf check, trying JspContext first.
 */
package valvirel.core.access;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

public class JspContextAccess extends Access {
	@KeepClassMember
	private static JspContextAccess access;

	public static void install(JspContextAccess access) {
		checkInstall(JspContextAccess.access, access);
		JspContextAccess.access = access;
	}

	public static JspContextAccess get() { return access; }

	final MegamorphicMethod jspContext_getOut =
			new MegamorphicMethod("javax/servlet/jsp/JspContext.getOut()Ljavax/servlet/jsp/JspWriter;");
	final MegamorphicMethod pageContext_getOut =
			new MegamorphicMethod("javax/servlet/jsp/PageContext.getOut()Ljavax/servlet/jsp/JspWriter;");
	final MegamorphicMethod getResponse =
			new MegamorphicMethod("javax/servlet/jsp/PageContext.getResponse()Ljavax/servlet/ServletResponse;");
	final MegamorphicMethod jspContext_popBody =
			new MegamorphicMethod("javax/servlet/jsp/JspContext.popBody()Ljavax/servlet/jsp/JspWriter;");
	final MegamorphicMethod pageContext_popBody =
			new MegamorphicMethod("javax/servlet/jsp/PageContext.popBody()Ljavax/servlet/jsp/JspWriter;");

	/**
	 * Only a PageContext descriptor exists for getResponse, so no type check is done before
	 * invoking.
	 */
	public Object getResponse(Object jspContext) { return getResponse.invoke(jspContext); }

	public Object getOut(Object jspContext) {
		if (jspContext_getOut.isInstanceOf(jspContext)) {
			return jspContext_getOut.invoke(jspContext);
		}
		if (pageContext_getOut.isInstanceOf(jspContext)) {
			return pageContext_getOut.invoke(jspContext);
		}
		// An object matching neither type reaches failIfEnabled under the SERVLET self test, and
		// the throwable it returns is thrown.
		throw BuiltInSelfTest.SERVLET.failIfEnabled("Unknown type in" +
				" JspContextAccess.getOut(): " + jspContext);
	}

	public Object popBody(Object jspContext) {
		if (jspContext_popBody.isInstanceOf(jspContext)) {
			return jspContext_popBody.invoke(jspContext);
		}
		if (pageContext_popBody.isInstanceOf(jspContext)) {
			return pageContext_popBody.invoke(jspContext);
		}
		// Same fallback as getOut: the message names popBody so the failing call can be told
		// apart.
		throw BuiltInSelfTest.SERVLET.failIfEnabled("Unknown type in" +
				" JspContextAccess.popBody(): " + jspContext);
	}
}
