/*
 * Singleton accessor for servlet request objects held as Object, so agent code can query them
 * without compiling against the servlet API. Each field names one ServletRequest or
 * HttpServletRequest method by a JVM descriptor, and each public method invokes the matching field
 * on the given request, casting the result to String, StringBuffer, Enumeration, String[] or
 * Object[] as the descriptor's return type allows. install accepts one non-null instance through
 * checkInstall; get returns null before that.
 */
package valvirel.core.access;

import java.util.Enumeration;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

public class ServletRequestAccess extends Access {
	@KeepClassMember
	private static ServletRequestAccess access;

	public static void install(ServletRequestAccess access) {
		checkInstall(ServletRequestAccess.access, access);
		ServletRequestAccess.access = access;
	}

	public static ServletRequestAccess get() { return access; }

	/**
	 * Descriptors read owner/Class.name(parameters)return in JVM internal form; for example
	 * getParameter takes one String, written Ljava/lang/String;, and returns a String.
	 */
	final MegamorphicMethod getRequestURI = new MegamorphicMethod(
			"javax/servlet/http/HttpServletRequest.getRequestURI()Ljava/lang/String;");
	final MegamorphicMethod getLocalAddr = new MegamorphicMethod(
			"javax/servlet/ServletRequest.getLocalAddr()Ljava/lang/String;");
	final MegamorphicMethod getLocalName = new MegamorphicMethod(
			"javax/servlet/ServletRequest.getLocalName()Ljava/lang/String;");
	final MegamorphicMethod getServerName = new MegamorphicMethod(
			"javax/servlet/ServletRequest.getServerName()Ljava/lang/String;");
	final MegamorphicMethod getRemoteAddr = new MegamorphicMethod(
			"javax/servlet/ServletRequest.getRemoteAddr()Ljava/lang/String;");
	final MegamorphicMethod getRemoteUser = new MegamorphicMethod(
			"javax/servlet/http/HttpServletRequest.getRemoteUser()Ljava/lang/String;");
	/**
	 * getCookies returns this Cookie[] result as Object[], a type every reference array can be
	 * cast to, so no Cookie class is referenced.
	 */
	final MegamorphicMethod getCookies = new MegamorphicMethod(
			"javax/servlet/http/HttpServletRequest.getCookies()[Ljavax/servlet/http/Cookie;");
	final MegamorphicMethod getSession = new MegamorphicMethod(
			"javax/servlet/http/HttpServletRequest.getSession()Ljavax/servlet/http/HttpSession;");
	final MegamorphicMethod getParameter = new MegamorphicMethod(
			"javax/servlet/ServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;");
	final MegamorphicMethod getParameterMap = new MegamorphicMethod(
			"javax/servlet/ServletRequest.getParameterMap()Ljava/util/Map;");
	final MegamorphicMethod getParameterValues = new MegamorphicMethod(
			"javax/servlet/ServletRequest.getParameterValues(Ljava/lang/String;)[Ljava/lang/String;");
	final MegamorphicMethod getParameterNames = new MegamorphicMethod(
			"javax/servlet/ServletRequest.getParameterNames()Ljava/util/Enumeration;");
	/**
	 * The Z parameter is a boolean; getSession(Object, boolean) passes it boxed through
	 * Boolean.valueOf because invoke takes objects.
	 */
	final MegamorphicMethod getSessionCreate = new MegamorphicMethod(
			"javax/servlet/http/HttpServletRequest" +
			".getSession(Z)Ljavax/servlet/http/HttpSession;");
	final MegamorphicMethod getMethod = new MegamorphicMethod(
			"javax/servlet/http/HttpServletRequest.getMethod()Ljava/lang/String;");
	final MegamorphicMethod getHeader = new MegamorphicMethod(
			"javax/servlet/http/HttpServletRequest" +
			".getHeader(Ljava/lang/String;)Ljava/lang/String;");
	final MegamorphicMethod getHeaders = new MegamorphicMethod(
			"javax/servlet/http/HttpServletRequest" +
					".getHeaders(Ljava/lang/String;)Ljava/util/Enumeration;");
	final MegamorphicMethod getHeaderNames = new MegamorphicMethod(
			"javax/servlet/http/HttpServletRequest.getHeaderNames()Ljava/util/Enumeration;");
	final MegamorphicMethod getPathInfo = new MegamorphicMethod(
			"javax/servlet/http/HttpServletRequest.getPathInfo()Ljava/lang/String;");
	final MegamorphicMethod getPathTranslated = new MegamorphicMethod(
			"javax/servlet/http/HttpServletRequest.getPathTranslated()Ljava/lang/String;");
	final MegamorphicMethod getQueryString = new MegamorphicMethod(
			"javax/servlet/http/HttpServletRequest.getQueryString()Ljava/lang/String;");
	final MegamorphicMethod getRequestURL = new MegamorphicMethod(
			"javax/servlet/http/HttpServletRequest.getRequestURL()Ljava/lang/StringBuffer;");
	final MegamorphicMethod getServletPath = new MegamorphicMethod(
			"javax/servlet/http/HttpServletRequest.getServletPath()Ljava/lang/String;");
	final MegamorphicMethod getUserPrincipal = new MegamorphicMethod(
			"javax/servlet/http/HttpServletRequest" +
			".getUserPrincipal()Ljava/security/Principal;");
	final MegamorphicMethod getContentType = new MegamorphicMethod(
			"javax/servlet/ServletRequest.getContentType()Ljava/lang/String;");

	/**
	 * invokeString is used where the descriptor returns String; other results go through invoke
	 * and a cast.
	 */
	public String getContentType(Object request) {
		return getContentType.invokeString(request);
	}

	public Object getUserPrincipal(Object request) { return getUserPrincipal.invoke(request); }

	/**
	 * Tests the request against the getMethod descriptor, owned by HttpServletRequest, so a false
	 * result means the HTTP-only methods here, such as getHeader or getCookies, do not apply.
	 */
	public boolean isHttpServletRequest(Object request) {
		return getMethod.isInstanceOf(request);
	}

	public String getServletPath(Object request) {
		return getServletPath.invokeString(request);
	}

	public StringBuffer getRequestURL(Object request) {
		return (StringBuffer)getRequestURL.invoke(request);
	}

	public String getQueryString(Object request) {
		return getQueryString.invokeString(request);
	}

	public String getPathTranslated(Object request) {
		return getPathTranslated.invokeString(request);
	}

	public String getPathInfo(Object request) {
		return getPathInfo.invokeString(request);
	}

	/**
	 * Raw Enumeration is returned because the descriptor declares only java.util.Enumeration.
	 */
	public Enumeration getHeaderNames(Object request) {
		return (Enumeration)getHeaderNames.invoke(request);
	}

	public Enumeration getHeaders(Object request, String headerName) {
		return (Enumeration)getHeaders.invoke(request, headerName);
	}

	public String getHeader(Object request, String headerName) {
		return getHeader.invokeString(request, headerName);
	}

	public String getMethod(Object request) {
		return getMethod.invokeString(request);
	}

	public Enumeration getParameterNames(Object request) {
		return (Enumeration)getParameterNames.invoke(request);
	}

	/**
	 * The String[] cast matches the descriptor return type [Ljava/lang/String;.
	 */
	public String[] getParameterValues(Object request, String parameter) {
		return (String[])getParameterValues.invoke(request, parameter);
	}

	/**
	 * The Map result stays Object, leaving any cast to the caller.
	 */
	public Object getParameterMap(Object request) {
		return getParameterMap.invoke(request);
	}

	public String getParameter(Object request, String parameter) {
		return getParameter.invokeString(request, parameter);
	}

	public String getRequestURI(Object request) {
		return getRequestURI.invokeString(request);
	}

	public String getLocalAddr(Object request) {
		return getLocalAddr.invokeString(request);
	}

	public String getLocalName(Object request) {
		return getLocalName.invokeString(request);
	}

	public String getServerName(Object request) {
		return getServerName.invokeString(request);
	}

	public String getRemoteAddr(Object request) {
		return getRemoteAddr.invokeString(request);
	}

	public String getRemoteUser(Object request) {
		return getRemoteUser.invokeString(request);
	}

	public Object[] getCookies(Object request) {
		return (Object[])getCookies.invoke(request);
	}

	/**
	 * The one-argument getSession and the boolean overload below use separate descriptors,
	 * getSession and getSessionCreate.
	 */
	public Object getSession(Object request) {
		return getSession.invoke(request);
	}

	public Object getSession(Object request, boolean create) {
		return getSessionCreate.invoke(request, Boolean.valueOf(create));
	}
}
