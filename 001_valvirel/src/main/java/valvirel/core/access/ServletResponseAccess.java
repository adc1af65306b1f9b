/*
 * Singleton accessor for servlet response objects held as Object, wrapping ServletResponse and
 * HttpServletResponse methods as MegamorphicMethod fields so output streams, headers, errors,
 * redirects, cookies and content length can be handled without compiling against the servlet API.
 * install takes one non-null instance via checkInstall and get returns it.
 */
package valvirel.core.access;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

public class ServletResponseAccess extends Access {
	@KeepClassMember
	private static ServletResponseAccess access;

	public static void install(ServletResponseAccess access) {
		checkInstall(ServletResponseAccess.access, access);
		ServletResponseAccess.access = access;
	}

	public static ServletResponseAccess get() { return access; }

	final MegamorphicMethod getOutputStream = new MegamorphicMethod(
			"javax/servlet/ServletResponse" +
			".getOutputStream()Ljavax/servlet/ServletOutputStream;");
	final MegamorphicMethod getWriter = new MegamorphicMethod(
			"javax/servlet/ServletResponse.getWriter()Ljava/io/PrintWriter;");
	/**
	 * setContentLength takes an int (I) and setContentLengthLong a long (J); the matching public
	 * methods box with Integer.valueOf and Long.valueOf, as invoke takes objects.
	 */
	final MegamorphicMethod setContentLength = new MegamorphicMethod(
			"javax/servlet/ServletResponse.setContentLength(I)V");
	final MegamorphicMethod setContentLengthLong = new MegamorphicMethod(
			"javax/servlet/ServletResponse.setContentLengthLong(J)V");
	/**
	 * The addHeader descriptor also serves isHttpServletResponse, since its owner is
	 * HttpServletResponse.
	 */
	final MegamorphicMethod addHeaderStringString = new MegamorphicMethod(
			"javax/servlet/http/HttpServletResponse.addHeader(Ljava/lang/String;Ljava/lang/String;)V");
	final MegamorphicMethod getContentType = new MegamorphicMethod(
			"javax/servlet/ServletResponse.getContentType()Ljava/lang/String;");
	final MegamorphicMethod setHeaderString = new MegamorphicMethod(
			"javax/servlet/http/HttpServletResponse.setHeader(Ljava/lang/String;Ljava/lang/String;)V");
	/**
	 * sendError(I) and sendError(ILjava/lang/String;) are separate descriptors, so each overload
	 * below maps to exactly one.
	 */
	final MegamorphicMethod sendError = new MegamorphicMethod(
			"javax/servlet/http/HttpServletResponse.sendError(I)V");
	final MegamorphicMethod sendErrorString = new MegamorphicMethod(
			"javax/servlet/http/HttpServletResponse.sendError(ILjava/lang/String;)V");
	final MegamorphicMethod sendRedirect = new MegamorphicMethod(
			"javax/servlet/http/HttpServletResponse.sendRedirect(Ljava/lang/String;)V");
	final MegamorphicMethod addCookie = new MegamorphicMethod(
			"javax/servlet/http/HttpServletResponse.addCookie(Ljavax/servlet/http/Cookie;)V");

	public void sendRedirect(Object response, String location) throws IOException {
		sendRedirect.invoke(response, location);
	}

	public void addHeader(Object response, String name, String value) {
		addHeaderStringString.invoke(response, name, value);
	}

	/**
	 * cookie is passed on as Object; its type is not checked here.
	 */
	public void addCookie(Object response, Object cookie) {
		addCookie.invoke(response, cookie);
	}

	public void sendError(Object response, int errorCode) throws IOException {
		sendError.invoke(response, Integer.valueOf(errorCode));
	}

	public void sendError(Object response, int errorCode, String message) throws IOException {
		sendErrorString.invoke(response, Integer.valueOf(errorCode), message);
	}

	public void setHeader(Object response, String name, String value) {
		setHeaderString.invoke(response, name, value);
	}

	/**
	 * Tests against the HttpServletResponse-owned addHeader descriptor; a false result means the
	 * header, error, redirect and cookie methods here do not apply.
	 */
	public boolean isHttpServletResponse(Object response) {
		return addHeaderStringString.isInstanceOf(response);
	}

	public String getContentType(Object response) {
		return getContentType.invokeString(response);
	}

	public void setContentLength(Object response, int contentLength) {
		setContentLength.invoke(response, Integer.valueOf(contentLength));
	}

	public void setContentLengthLong(Object response, long contentLength) {
		setContentLengthLong.invoke(response, Long.valueOf(contentLength));
	}

	/**
	 * The result is cast to OutputStream, a supertype of the ServletOutputStream the descriptor
	 * returns, while getWriter's PrintWriter stays Object.
	 */
	public OutputStream getOutputStream(Object response) throws IOException {
		return (OutputStream)getOutputStream.invoke(response);
	}

	public Object getWriter(Object response) throws IOException {
		return getWriter.invoke(response);
	}
}
