/*
 * Static hook entry points for servlet, HTTP request/response and JSP page-context calls. Each
 * forwards its arguments unchanged to the matching abstract method of one registered subclass and
 * returns that method's result. Servlet types appear as Object, and the imports name no servlet
 * classes, so this class compiles without the servlet API. Filter and service dispatch, request
 * readers, response writers and page-context writers all share the same impl. That impl is set by
 * the first subclass constructed, which must exist before any hooked call arrives.
 */
package valvirel.core.trampolines;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import valvirel.core.recompiler.InvokeHookFor;

public abstract class ServletTrampoline extends BootstrapTrampoline {

	/**
	 * Set once by the first constructor call and never replaced, so later subclass instances have
	 * no effect on dispatch.
	 */
	private static ServletTrampoline impl;
	
	protected ServletTrampoline() {
		if (impl==null) {
			impl = this;
		}
	}	
	
	/**
	 * Receives the filter, request, response and chain of a hooked doFilter. The hook only
	 * forwards, so whether the chain continues is left entirely to the implementation.
	 */
	protected abstract void doFilterImpl(Object target, Object req, Object resp, Object chain) throws Exception, IOException;
	
	protected abstract String getParameterImpl(Object target, String key);
	protected abstract String[] getParameterValuesImpl(Object target, String key);
	/**
	 * Typed Object although the hooked method returns a Map; the value goes straight back to the
	 * caller.
	 */
	protected abstract Object getParameterMapImpl(Object target);
	protected abstract Enumeration getParameterNamesImpl(Object target);

	/**
	 * These two overloads mirror getSession(boolean) and getSession(). The no-argument form is
	 * forwarded to its own method rather than being mapped to a create flag here.
	 */
	protected abstract Object getSessionImpl(Object target, boolean create);
	protected abstract Object getSessionImpl(Object target);

	protected abstract String getHeaderImpl(Object target, String key);
	protected abstract String getMethodImpl(Object target);
	protected abstract String getPathInfoImpl(Object target);
	protected abstract String getPathTranslatedImpl(Object target);
	protected abstract String getQueryStringImpl(Object target);
	protected abstract String getRequestURIImpl(Object target);
	protected abstract StringBuffer getRequestURLImpl(Object target);
	protected abstract String getServletPathImpl(Object target);
	protected abstract Enumeration getHeadersImpl(Object target, String name);
	protected abstract Enumeration getHeaderNamesImpl(Object target);
	/**
	 * Returns Object[] in place of Cookie[], so no servlet type is named in the signature.
	 */
	protected abstract Object[] getCookiesImpl(Object target);	

	/**
	 * Receives the servlet, request and response of a hooked service call; any Exception it throws
	 * propagates to the hooked caller.
	 */
	protected abstract void serviceImpl(Object _this, Object req, Object resp) throws Exception, IOException;

	protected abstract void setContentLengthImpl(Object target, int length);
	protected abstract void setContentLengthLongImpl(Object target, long length);
	protected abstract void setHeaderImpl(Object target, String name, String value);
	protected abstract void addHeaderImpl(Object target, String name, String value);
	protected abstract void addCookieImpl(Object target, Object cookie);
	protected abstract void sendRedirectImpl(Object target, String url) throws IOException;
	
	protected abstract Object getWriterImpl(Object target) throws IOException; // returns a PrintWriter
	/**
	 * ServletOutputStream extends OutputStream, so this return type can carry the stream the
	 * hooked getOutputStream descriptor declares.
	 */
	protected abstract OutputStream getOutputStreamImpl(Object target) throws IOException;

	/**
	 * Page-context writers are returned as Object in place of JspWriter.
	 */
	protected abstract Object getOutImpl(Object target);
	protected abstract Object popBodyImpl(Object target);

	/**
	 * Exceptions thrown by doFilterImpl reach the caller unchanged, since nothing here catches
	 * them.
	 */
	@InvokeHookFor(method="javax/servlet/Filter.doFilter(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V")
	public static void doFilter(Object target, Object req, Object resp, Object chain) throws Exception, IOException {
		impl.doFilterImpl(target, req, resp, chain);
	}
	
	/**
	 * The types value names HttpServletRequest alongside a ServletRequest descriptor. Every hook
	 * here declared on a ServletRequest or ServletResponse method carries such a pairing.
	 */
	@InvokeHookFor(method="javax/servlet/ServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;", types="javax/servlet/http/HttpServletRequest")
	public static String getParameter(Object _this, String key) {
		return impl.getParameterImpl(_this, key);
	}
	
	@InvokeHookFor(method="javax/servlet/ServletRequest.getParameterValues(Ljava/lang/String;)[Ljava/lang/String;", types="javax/servlet/http/HttpServletRequest")
	public static String[] getParameterValues(Object _this, String key) {
		return impl.getParameterValuesImpl(_this, key);
	}

	@InvokeHookFor(method="javax/servlet/ServletRequest.getParameterMap()Ljava/util/Map;", types="javax/servlet/http/HttpServletRequest")
	public static Object getParameterMap(Object _this) {
		return impl.getParameterMapImpl(_this);
	}

	@InvokeHookFor(method="javax/servlet/ServletRequest.getParameterNames()Ljava/util/Enumeration;", types="javax/servlet/http/HttpServletRequest")
	public static Enumeration getParameterNames(Object _this) {
		return impl.getParameterNamesImpl(_this);
	}

	/**
	 * The create flag is passed through unchanged; whether a session is made is up to the
	 * implementation.
	 */
	@InvokeHookFor(method="javax/servlet/http/HttpServletRequest.getSession(Z)Ljavax/servlet/http/HttpSession;")
	public static Object getSession(Object _this, boolean create) {
		return impl.getSessionImpl(_this, create);
	}
	
	@InvokeHookFor(method="javax/servlet/http/HttpServletRequest.getSession()Ljavax/servlet/http/HttpSession;")
	public static Object getSession(Object _this) {
		return impl.getSessionImpl(_this);
	}
	
	@InvokeHookFor(method="javax/servlet/http/HttpServletRequest.getHeader(Ljava/lang/String;)Ljava/lang/String;")
	public static String getHeader(Object _this, String key) {
		return impl.getHeaderImpl(_this, key);
	}
	
	@InvokeHookFor(method="javax/servlet/http/HttpServletRequest.getMethod()Ljava/lang/String;")
	public static String getMethod(Object _this) {
		return impl.getMethodImpl(_this);
	}
	
	@InvokeHookFor(method="javax/servlet/http/HttpServletRequest.getPathInfo()Ljava/lang/String;")
	public static String getPathInfo(Object _this) {
		return impl.getPathInfoImpl(_this);
	}
	
	@InvokeHookFor(method="javax/servlet/http/HttpServletRequest.getPathTranslated()Ljava/lang/String;")
	public static String getPathTranslated(Object _this) {
		return impl.getPathTranslatedImpl(_this);
	}
	
	@InvokeHookFor(method="javax/servlet/http/HttpServletRequest.getQueryString()Ljava/lang/String;")
	public static String getQueryString(Object _this) {
		return impl.getQueryStringImpl(_this);
	}

	@InvokeHookFor(method="javax/servlet/http/HttpServletRequest.getRequestURI()Ljava/lang/String;")
	public static String getRequestURI(Object _this) {
		return impl.getRequestURIImpl(_this);
	}

	/**
	 * A StringBuffer is returned because the hooked descriptor declares one; it comes straight
	 * from getRequestURLImpl.
	 */
	@InvokeHookFor(method="javax/servlet/http/HttpServletRequest.getRequestURL()Ljava/lang/StringBuffer;")
	public static StringBuffer getRequestURL(Object _this) {
		return impl.getRequestURLImpl(_this);
	}

	@InvokeHookFor(method="javax/servlet/http/HttpServletRequest.getServletPath()Ljava/lang/String;")
	public static String getServletPath(Object _this) {
		return impl.getServletPathImpl(_this);
	}

	@InvokeHookFor(method="javax/servlet/http/HttpServletRequest.getHeaders(Ljava/lang/String;)Ljava/util/Enumeration;")
	public static Enumeration getHeaders(Object _this, String name) {
		return impl.getHeadersImpl(_this, name);
	}

	@InvokeHookFor(method="javax/servlet/http/HttpServletRequest.getHeaderNames()Ljava/util/Enumeration;")
	public static Enumeration getHeaderNames(Object _this) {
		return impl.getHeaderNamesImpl(_this);
	}

	@InvokeHookFor(method="javax/servlet/http/HttpServletRequest.getCookies()[Ljavax/servlet/http/Cookie;")
	public static Object[] getCookies(Object _this) {
		return impl.getCookiesImpl(_this);
	}				

	/**
	 * Declared on Servlet.service, with types naming HttpServlet.
	 */
	@InvokeHookFor(method="javax/servlet/Servlet.service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", types="javax/servlet/http/HttpServlet")
	public static void service(Object _this, Object req, Object resp) throws Exception, IOException {
		impl.serviceImpl(_this, req, resp);
	}

	@InvokeHookFor(method="javax/servlet/http/HttpServletResponse.setHeader(Ljava/lang/String;Ljava/lang/String;)V")
	public static void setHeader(Object _this, String name, String value) {
		impl.setHeaderImpl(_this, name, value);
	}
		
	@InvokeHookFor(method="javax/servlet/http/HttpServletResponse.addHeader(Ljava/lang/String;Ljava/lang/String;)V")
	public static void addHeader(Object _this, String name, String value) {
		impl.addHeaderImpl(_this, name, value);
	}
	
	public static void addCookie(Object _this, Object cookie) {
		impl.addCookieImpl(_this, cookie);
	}

	@InvokeHookFor(method="javax/servlet/http/HttpServletResponse.sendRedirect(Ljava/lang/String;)V")
	public static void sendRedirect(Object _this, String url) throws IOException {
		impl.sendRedirectImpl(_this, url);
	}

	/**
	 * The int and long content-length setters go to separate implementation methods, so a subclass
	 * must handle both.
	 */
	@InvokeHookFor(method="javax/servlet/ServletResponse.setContentLength(I)V", types="javax/servlet/http/HttpServletResponse")
	public static void setContentLength(Object _this, int len) {
		impl.setContentLengthImpl(_this, len);
	}

	@InvokeHookFor(method="javax/servlet/ServletResponse.setContentLengthLong(J)V", types="javax/servlet/http/HttpServletResponse")
	public static void setContentLengthLong(Object _this, long len) {
		impl.setContentLengthLongImpl(_this, len);
	}
	
	/**
	 * The PrintWriter comes back as Object; the hooked site receives whatever getWriterImpl
	 * returns.
	 */
	@InvokeHookFor(method="javax/servlet/ServletResponse.getWriter()Ljava/io/PrintWriter;", types="javax/servlet/http/HttpServletResponse")
	public static Object getWriter(Object _this) throws IOException {
		return impl.getWriterImpl(_this);
	}
	
	@InvokeHookFor(method="javax/servlet/ServletResponse.getOutputStream()Ljavax/servlet/ServletOutputStream;", types="javax/servlet/http/HttpServletResponse")
	public static OutputStream getOutputStream(Object _this) throws IOException {
		return impl.getOutputStreamImpl(_this);
	}

	/**
	 * Declared on PageContext methods, with types naming JspContext. Both getOut and popBody
	 * return the implementation's writer object unchanged.
	 */
	@InvokeHookFor(method="javax/servlet/jsp/PageContext.getOut()Ljavax/servlet/jsp/JspWriter;", types="javax/servlet/jsp/JspContext")
	public static Object getOut(Object _this) {
		return impl.getOutImpl(_this);
	}

	@InvokeHookFor(method="javax/servlet/jsp/PageContext.popBody()Ljavax/servlet/jsp/JspWriter;", types="javax/servlet/jsp/JspContext")
	public static Object popBody(Object _this) {
		return impl.popBodyImpl(_this);
	}
	
}
