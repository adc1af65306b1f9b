/*
 * Implements servlet trampoline hooks by forwarding them to static trap methods. Request-side
 * calls for filter, service, parameters, session, headers, path parts and cookies go to
 * ServletRequestTraps. Response-side calls for content length, headers, redirect, and writer,
 * stream, out and body access go to ServletResponseTraps. Arguments pass through unchanged except
 * the long content length, which is narrowed to int. The class holds no fields, so each call
 * depends only on its arguments and the trap classes, and exceptions from the traps propagate to
 * the caller.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.trampolines.ServletTrampoline;

public final class CommonServletTrampolineImpl extends ServletTrampoline {

    /**
     * Filter, request, response and chain reach ServletRequestTraps.doFilter exactly as given.
     */
    @Override
    protected void doFilterImpl(Object filter, Object request, Object response, Object chain) throws Exception, IOException {
        ServletRequestTraps.doFilter(filter, request, response, chain);
    }

    @Override
    protected String getParameterImpl(Object request, String paramName) {
        return ServletRequestTraps.getParameter(request, paramName);
    }

    @Override
    protected String[] getParameterValuesImpl(Object request, String paramName) {
        return ServletRequestTraps.getParameterValues(request, paramName);
    }

    @Override
    protected Object getParameterMapImpl(Object request) {
        return ServletRequestTraps.getParameterMap(request);
    }

    @Override
    protected Enumeration getParameterNamesImpl(Object request) {
        return ServletRequestTraps.getParameterNames(request);
    }

    /**
     * The two getSessionImpl overloads mirror getSession with and without the create flag, and
     * each goes to the matching trap overload.
     */
    @Override
    protected Object getSessionImpl(Object request, boolean create) {
        return ServletRequestTraps.getSession(request, create);
    }

    @Override
    protected Object getSessionImpl(Object request) {
        return ServletRequestTraps.getSession(request);
    }

    @Override
    protected String getHeaderImpl(Object request, String paramName) {
        return ServletRequestTraps.getHeader(request, paramName);
    }

    @Override
    protected String getMethodImpl(Object request) {
        return ServletRequestTraps.getMethod(request);
    }

    @Override
    protected String getPathInfoImpl(Object request) {
        return ServletRequestTraps.getPathInfo(request);
    }

    @Override
    protected String getPathTranslatedImpl(Object request) {
        return ServletRequestTraps.getPathTranslated(request);
    }

    @Override
    protected String getQueryStringImpl(Object request) {
        return ServletRequestTraps.getQueryString(request);
    }

    @Override
    protected String getRequestURIImpl(Object request) {
        return ServletRequestTraps.getRequestURI(request);
    }

    @Override
    protected StringBuffer getRequestURLImpl(Object request) {
        return ServletRequestTraps.getRequestURL(request);
    }

    @Override
    protected String getServletPathImpl(Object request) {
        return ServletRequestTraps.getServletPath(request);
    }

    @Override
    protected Enumeration getHeadersImpl(Object request, String name) {
        return ServletRequestTraps.getHeaders(request, name);
    }

    @Override
    protected Enumeration getHeaderNamesImpl(Object request) {
        return ServletRequestTraps.getHeaderNames(request);
    }

    @Override
    protected Object[] getCookiesImpl(Object request) {
        return ServletRequestTraps.getCookies(request);
    }

    /**
     * Servlet invocation is handled on the request side, like doFilterImpl.
     */
    @Override
    protected void serviceImpl(Object servlet, Object request, Object response) throws Exception, IOException {
        ServletRequestTraps.servletService(servlet, request, response);
    }

    @Override
    protected void setContentLengthImpl(Object servletResponse, int len) {
        ServletResponseTraps.setContentLength(servletResponse, len);
    }

    /**
     * Narrows the length for the int-only trap: 3,000,000,000 becomes Integer.MAX_VALUE
     * (2,147,483,647), while any value within int range, including a negative one, passes
     * unchanged.
     */
    @Override
    protected void setContentLengthLongImpl(Object servletResponse, long len) {
        ServletResponseTraps.setContentLength(servletResponse, (int) Math.min(len, Integer.MAX_VALUE));
    }

    @Override
    protected void setHeaderImpl(Object response, String header, String value) {
        ServletResponseTraps.setHeader(response, header, value);
    }

    @Override
    protected void addHeaderImpl(Object response, String header, String value) {
        ServletResponseTraps.addHeader(response, header, value);
    }

    @Override
    protected void sendRedirectImpl(Object response, String location) throws IOException {
        ServletResponseTraps.sendRedirect(response, location);
    }

    /**
     * Writer, out and body objects are returned untyped, as the traps produce them; only the
     * output stream is typed.
     */
    @Override
    protected Object getWriterImpl(Object response) throws IOException {
        return ServletResponseTraps.invokeGetWriter(response);
    }

    @Override
    protected OutputStream getOutputStreamImpl(Object response) throws IOException {
        return ServletResponseTraps.invokeGetOutputStream(response);
    }

    @Override
    protected Object getOutImpl(Object response) {
        return ServletResponseTraps.invokeGetOut(response);
    }

    @Override
    protected Object popBodyImpl(Object response) {
        return ServletResponseTraps.invokePopBody(response);
    }

    @Override
    protected void addCookieImpl(Object response, Object cookie) {
        BuiltInSelfTest.SERVLET.fail("not done yet");
    }
}
