/*
 * Implements the servlet trampoline by forwarding each request hook to ServletRequestTraps and
 * each response hook to ServletResponseTraps. Requests, responses, filters, servlets, chains and
 * cookies arrive typed as plain Object, so nothing here depends on servlet API types. The class
 * holds no state, and each method passes its arguments straight through. The only changes on the
 * way are the clamping of a long content length and the casts applied to returned writers.
 */
package valvirel.core.servlet;

import valvirel.core.trampolines.ServletTrampoline;

public final class ServletTrampolineImpl extends ServletTrampoline { 


    /**
     * Runs the filter hook through the request traps, and checked exceptions from the trap reach
     * the caller unchanged.
     */
    @Override
	protected void doFilterImpl(Object filter, Object req, Object resp, Object chain)  
	 throws Exception, java.io.IOException {
        ServletRequestTraps.doFilter(filter, req, resp, chain);
    } 

    @Override
	protected String getParameterImpl(Object request, String name) { 
        return ServletRequestTraps.getParameter(request, name); 
	} 

    @Override
	protected String[] getParameterValuesImpl(Object request, String name) { 
        return ServletRequestTraps.getParameterValues(request, name); 
	} 

    @Override
	protected Object getParameterMapImpl(Object request) { 
        return ServletRequestTraps.getParameterMap(request); 
	} 

    @Override
	protected java.util.Enumeration getParameterNamesImpl(Object request) { 
        return ServletRequestTraps.getParameterNames(request); 
	} 

    /**
     * Passes the create flag through unchanged, while the overload below takes no flag and calls
     * the trap's one-argument form.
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
	protected String getHeaderImpl(Object request, String header) { 
        return ServletRequestTraps.getHeader(request, header); 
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
	protected java.util.Enumeration getHeadersImpl(Object request, String header) { 
        return ServletRequestTraps.getHeaders(request, header); 
	} 

    @Override
	protected java.util.Enumeration getHeaderNamesImpl(Object request) { 
        return ServletRequestTraps.getHeaderNames(request); 
	} 

    @Override
	protected Object[] getCookiesImpl(Object request) { 
        return ServletRequestTraps.getCookies(request); 
	} 

    /**
     * Wraps a servlet's service call and, like doFilterImpl, declares Exception so that failures
     * from the trap reach the caller.
     */
    @Override
	protected void serviceImpl(Object servlet, Object req, Object resp) 
    	throws Exception, java.io.IOException {
        ServletRequestTraps.servletService(servlet, req, resp);
    } 

    @Override
	protected void setContentLengthImpl(Object resp, int len) { 
        ServletResponseTraps.setContentLength(resp, len); 
	} 

    /**
     * The trap takes only an int, so lengths above Integer.MAX_VALUE are clamped: 3,000,000,000
     * becomes 2,147,483,647. Values at or below the limit, including negatives, pass unchanged, so
     * the cast never wraps.
     */
    @Override
	protected void setContentLengthLongImpl(Object resp, long len) { 
        ServletResponseTraps.setContentLength(resp, (int)Math.min(len, (long)Integer.MAX_VALUE)); 
	} 

    @Override
	protected void setHeaderImpl(Object resp, String name, String value) { 
        ServletResponseTraps.setHeader(resp, name, value); 
	} 

    @Override
	protected void addHeaderImpl(Object resp, String name, String value) { 
        ServletResponseTraps.addHeader(resp, name, value); 
	} 

    /**
     * The cookie is typed as Object, like the request and response, and is handed to the trap as
     * is.
     */
    @Override
	protected void addCookieImpl(Object resp, Object cookie) { 
        ServletResponseTraps.addCookie(resp, cookie); 
	} 

    @Override
	protected void sendRedirectImpl(Object resp, String url) throws java.io.IOException { 
        ServletResponseTraps.sendRedirect(resp, url); 
	} 

    @Override
	protected java.io.PrintWriter getWriterImpl(Object resp) throws java.io.IOException { 
        // The cast expects the trap to return a PrintWriter, and any other object fails here with
        // ClassCastException. The casts in getOutImpl and popBodyImpl below work the same way for
        // their types.
        return (java.io.PrintWriter)ServletResponseTraps.invokeGetWriter(resp); 
	} 

    /**
     * Unlike the writer methods around it, this returns the trap's result with no cast.
     */
    @Override
	protected java.io.OutputStream getOutputStreamImpl(Object resp) throws java.io.IOException {
		return ServletResponseTraps.invokeGetOutputStream(resp);
	}

    @Override
	protected java.io.Writer getOutImpl(Object resp) {
		return (java.io.Writer)ServletResponseTraps.invokeGetOut(resp);
	}

    @Override
	protected java.io.Writer popBodyImpl(Object resp) {
		return (java.io.Writer)ServletResponseTraps.invokePopBody(resp);
	}
}
