package valvirel.core.servlet;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import valvirel.core.access.CollectionsAccess;
import valvirel.core.access.CookieAccess;
import valvirel.core.access.FilterAccess;
import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.IteratorAccess;
import valvirel.core.access.MapAccess;
import valvirel.core.access.MapEntryAccess;
import valvirel.core.access.ServletAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.jaf.csrf.CSRFBackend;
import valvirel.core.tainting.Tainter;
import valvirel.core.utils.CollectionsUtils;
import valvirel.core.utils.StringUtils;

/**
 * Trap methods for servlet and filter entry points and for the accessor methods of servlet requests. Request data
 * returned by the traps is validated and tainted when the corresponding features are enabled.
 *
 * @see ServletServiceEvent
 * @see Tainter
 */
@Inaccessible
public final class ServletRequestTraps {
    private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();
    private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;

    static CSRFBackend csrfBackend = new CSRFBackend();
    static CSRFHandle csrfHandle = new CSRFHandle(csrfBackend);
    static CSRFOriginsHandle csrfOriginsHandle = new CSRFOriginsHandle(csrfBackend);

    private static final HeaderHandle HEADER_HANDLE = new HeaderHandle();
    private static final SessionHandle SESSION_HANDLE = new SessionHandle();

    static Tainter tainter = new Tainter();
    private static final CookieTainter COOKIE_TAINTER = new CookieTainter();

    private static void checkNull(Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Entry point for the doFilter() method of a servlet filter.
     *
     * @param filter   The filter instance whose doFilter() method is called.
     * @param request  The incoming servlet request.
     * @param response The incoming servlet response.
     * @param chain    The filter chain that is called in order to chain to the next filter.
     */
    public static void doFilter(Object filter, Object request, Object response, Object chain) throws Exception,
                                                                                                     IOException {
        processServletRequest(filter, request, response, chain, true);
    }

    /**
     * Entry point for the service() method of a servlet.
     *
     * @param servlet  The servlet instance whose service() method is called.
     * @param request  The incoming servlet request.
     * @param response The incoming servlet response.
     */
    public static void servletService(Object servlet, Object request, Object response) throws Exception, IOException {
        processServletRequest(servlet, request, response, null, false);
    }

    /**
     * Establishes a ServletServiceEvent, performs the security checks for HTTP requests and then invokes the servlet
     * or filter if the request is allowed.
     */
    private static void processServletRequest(Object target, Object request, Object response, Object chain,
                                              boolean isFilter) throws Exception, IOException {
        checkNull(target);

        boolean httpServletRequest = ServletRequestAccess.get().isHttpServletRequest(request);
        boolean httpServletResponse = ServletResponseAccess.get().isHttpServletResponse(response);
        ThreadEvent event = ServletServiceEvent.startEvent();
        try {
            boolean allow = true;

            // Perform input validation only for an HttpServlet request/response pair. Bail out if any HTTP rule fails.
            if (httpServletRequest && httpServletResponse) {
                allow = isHttpRequestAllowed(target, request, response, event);
            }

            // Bail out if one of the Http restrictions fails
            if (allow) {
                invokeServletOrFilter(target, request, response, chain, isFilter);
            }
        } finally {
            ThreadEvent.endEvent(event);
        }
    }

    private static boolean isHttpRequestAllowed(Object target, Object request, Object response,
                                                ThreadEvent event) throws Exception, IOException {
        try {
            setHttpSecurityStates(request, response);
            return performSecurityActions(event, request, response);
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
            return true; // Allow invocation of servlet on failure
        }
    }

    static void invokeServletOrFilter(Object target, Object request, Object response, Object chain,
                                      boolean isFilter) throws Exception, IOException {
        if (isFilter) {
            FilterAccess.get().doFilter(target, request, response, chain);
        } else {
            ServletAccess.get().service(target, request, response);
        }
    }

    private static void setHttpSecurityStates(Object request, Object response) {
        try {
            ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
            ServletServiceEvent.setServletResponse(currentEvent, response);
            ServletServiceEvent.setHttpRequestURI(currentEvent, ServletRequestAccess.get().getRequestURI(request));
            ServletServiceEvent.setRequestLocalAddress(currentEvent, ServletRequestAccess.get().getLocalAddr(request));
            ServletServiceEvent.setLocalName(currentEvent, ServletRequestAccess.get().getLocalName(request));
            ServletServiceEvent.setServerName(currentEvent, ServletRequestAccess.get().getServerName(request));

            if (ServletServiceEvent.shouldSetHttpRequestMetadata()) {
                ServletServiceEvent.setRequestRemoteAddress(currentEvent, ServletRequestAccess.get().getRemoteAddr
                    (request));
                ServletServiceEvent.setRequestRemoteUser(currentEvent, ServletRequestAccess.get().getRemoteUser
                    (request));
                ServletServiceEvent.setHttpSessionID(currentEvent, getHttpSessionId(request));
                ServletServiceEvent.seenHttpServletRequest(currentEvent, ServletRequestAccess.get()
                    .isHttpServletRequest(request));
                ServletServiceEvent.setHttpCookies(currentEvent, getHttpCookiesAsString(request));
            }
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
        }
    }

    private static String getHttpCookiesAsString(Object request) {
        Object[] cookies = ServletRequestAccess.get().getCookies(request);
        if (cookies != null && cookies.length > 0) {
            StringBuilder builder = new StringBuilder(64);
            String separator = "";
            for (Object cookie : cookies) {
                if (cookie != null) {
                    String name = StringUtils.surround(CookieAccess.get().getName(cookie), '\"');
                    String value = StringUtils.surround(CookieAccess.get().getValue(cookie), '\"');
                    builder.append(separator).append(name).append(':').append(value);
                    separator = ",";
                }
            }
            return builder.toString();
        }
        return "";
    }

    private static String getHttpSessionId(Object request) {
        try {
            Object session = ServletRequestAccess.get().getSession(request, false);
            if (session == null) {
                return "Unknown";
            }
            return HttpSessionAccess.get().getId(session);
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
        }
        return "Unknown";
    }

    private static boolean performSecurityActions(ThreadEvent event, Object request, Object response) {
        if (event != null) {
            // Validate the request method
            String method;
            if (HttpRuleBackend.isInputValidationEnabled()) {
                method = getMethod(request);
                if (StringUtils.isNullOrEmpty(method)) {
                    return false;
                }
            } else {
                method = ServletRequestAccess.get().getMethod(request);
            }

            // CSRF Rule validations
            if (!csrfHandle.validateAndSetCSRFTokens(request, response)) {
                return false;
            }
            if (!csrfOriginsHandle.hasValidOrigin(request, method)) {
                ServletServiceEvent.csrfOriginValidationFailed(event);
            }

            HEADER_HANDLE.setHttpResponseHeaders(response, event);
        }
        SESSION_HANDLE.regenerateSessionID(request);
        return true;
    }

    ////////////////////////////
    // Parameter Related Methods
    ////////////////////////////

    /**
     * Returns the validated and tainted value of a request parameter, or null if the parameter does not exist or CSRF
     * origin validation has failed.
     *
     * @param request The intercepted request.
     * @param name    The name of the parameter.
     *
     * @return A String representing the single value of the parameter.
     */
    public static String getParameter(Object request, String name) {
        checkNull(request);

        // Do not fetch the parameters if CSRF origin validation has failed. Return null.
        if (csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
            return null;
        }
        String validated = HttpRuleBackend.validateParameter(name, ServletRequestAccess.get().getParameter(request,
            name));
        return tainter.taintParameter(request, validated);
    }

    /**
     * Returns a java.util.Map of the parameters of this request, with validated and tainted values when validation or
     * tainting is enabled.
     *
     * @param request The intercepted request.
     *
     * @return A java.util.Map containing parameter names as keys and parameter values as map values.
     */
    @KeepClassMember
    public static Object getParameterMap(final Object request) {
        checkNull(request);
        // Do not fetch the parameters if CSRF origin validation has failed. Return an empty map.
        if (csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
            return CollectionsAccess.get().emptyMap();
        }
        final Object parameterMap = ServletRequestAccess.get().getParameterMap(request);
        if (parameterMap == null || MapAccess.get().isEmpty(parameterMap)) {
            return parameterMap;
        }
        final boolean taintingEnabled = tainter.isTaintingEnabled();
        final boolean inputValidationEnabled = HttpRuleBackend.isInputValidationEnabled();
        if (!taintingEnabled && !inputValidationEnabled) {
            return parameterMap;
        }

        final Object result = MapAccess.get().newHashMap(MapAccess.get().size(parameterMap));
        final Object entries = MapAccess.get().entrySetIterator(parameterMap);
        while (IteratorAccess.get().hasNext(entries)) {
            final Object entry = IteratorAccess.get().next(entries);
            final Object key = MapEntryAccess.get().getKey(entry);
            final Object value = MapEntryAccess.get().getValue(entry);
            if (!(key instanceof String) || !(value instanceof String[])) {
                // Entries of unknown type are copied unchanged

                if (DEBUG_BUILD) {
                    VMLog.debug(LogCategory.SERVLET, "Unknown type in getParameterMap()." +
                                                     "Map element was not validated nor tainted.");
                }
                MapAccess.get().put(result, key, value);
            } else {
                // Case where (key, value) is (String, String[])
                String name = (String) key;
                String[] values = (String[]) value;
                if (inputValidationEnabled) {
                    values = HttpRuleBackend.validateParameter(name, values);
                    if (values == null) {
                        continue;
                    }
                }
                if (taintingEnabled) {
                    values = tainter.taintParameters(request, values);
                }
                MapAccess.get().put(result, name, values);
            }
        }
        return CollectionsAccess.get().unmodifiableMap(result);
    }

    /**
     * Returns an array of String objects containing all the values the given request parameter has, or null if the
     * parameter does not exist.
     *
     * @param request The intercepted request.
     * @param name    The name of the parameter.
     *
     * @return Array of String objects containing the parameter's values.
     */
    public static String[] getParameterValues(Object request, String name) {
        checkNull(request);
        // Do not fetch the parameters if CSRF origin validation has failed. Return null.
        if (csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
            return null;
        }
        String[] parameterValues = ServletRequestAccess.get().getParameterValues(request, name);
        if (parameterValues == null || parameterValues.length == 0) {
            return parameterValues;
        }

        if (HttpRuleBackend.isInputValidationEnabled()) {
            parameterValues = HttpRuleBackend.validateParameter(name, parameterValues);
        }
        if (tainter.isTaintingEnabled()) {
            parameterValues = tainter.taintParameters(request, parameterValues);
        }
        return parameterValues;
    }

    /**
     * Returns an java.util.Enumeration of String objects containing the names of the parameters contained in this
     * request. When input validation is enabled, only names of parameters that pass validation are returned.
     *
     * @param req The intercepted request.
     */
    public static Enumeration<String> getParameterNames(final Object req) {
        checkNull(req);
        // Do not fetch the parameters if CSRF origin validation has failed. Return an empty enumeration.
        if (csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
            return CollectionsUtils.emptyEnumeration();
        }
        Enumeration<String> parameterNames = ServletRequestAccess.get().getParameterNames(req);

        if (parameterNames == null || !parameterNames.hasMoreElements()) {
            return parameterNames;
        }
        boolean taintingEnabled = tainter.isTaintingEnabled();
        boolean inputValidationEnabled = HttpRuleBackend.isInputValidationEnabled();
        if (!taintingEnabled && !inputValidationEnabled) {
            return parameterNames;
        }
        ArrayList<String> paramNames;
        if (inputValidationEnabled) {
            paramNames = new ArrayList<String>() {
                @Override
                public boolean add(String name) {
                    if (getParameter(req, name) != null) {
                        return super.add(tainter.taintParameter(req, name));
                    }
                    return false;
                }
            };
        } else {
            paramNames = new TaintedArrayList(req);
        }

        while (parameterNames.hasMoreElements()) {
            paramNames.add(parameterNames.nextElement());
        }
        return Collections.enumeration(paramNames);
    }

    ///////////////////////////////////
    // Session/Cookie Related Functions
    ///////////////////////////////////

    /**
     * Returns the session associated with this request, binding the CSRF tokens to it and recording a new session's ID
     * in the current ServletServiceEvent.
     *
     * @param request The intercepted request.
     * @param create  When true, a new session is created if one does not already exist.
     */
    public static Object getSession(Object request, boolean create) {
        checkNull(request);

        Object session = ServletRequestAccess.get().getSession(request, create);
        if (session != null) {
            // Bind the CSRF tokens to the session if the CSRF rule is enabled.
            try {
                if (csrfHandle.isRuleEnabled()) {
                    csrfHandle.bindCSRFTokensToSession(session);
                }
            } catch (Throwable e) {
                VMLog.debug(LogCategory.CSRF, "Failed to bind the CSRF tokens to the HTTP session");
                VMLog.debug(e);
            }

            try {
                if (HttpSessionAccess.get().isNew(session)) {
                    ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
                    if (currentEvent != null) {
                        ServletServiceEvent.setHttpSessionID(currentEvent, HttpSessionAccess.get().getId(session));
                    }
                }
            } catch (Throwable t) {
                VMLog.debug(LOG_CATEGORY, "Failed to update the current Session ID in the ServletServiceEvent");
                VMLog.debug(t);
            }
        }

        return session;
    }

    /**
     * Returns the session associated with this request, creating one if the request does not have a session.
     *
     * @param request The intercepted request.
     */
    public static Object getSession(Object request) {
        return getSession(request, true);
    }

    //////////////////////////////////////////
    // HTTP Method and Header Related Functions
    // /////////////////////////////////////////

    /**
     * Returns the validated name of the HTTP method with which this request was made, for example, GET, POST, or PUT.
     *
     * @param request The intercepted request.
     */
    public static String getMethod(Object request) {
        checkNull(request);
        return HttpRuleBackend.validateMethod(ServletRequestAccess.get().getMethod(request));
    }

    private static boolean isCookieHeader(String name) {
        return name.toLowerCase().contains("cookie");
    }

    /**
     * Returns the validated and tainted value of the specified request header as a String, or null if the request did
     * not include a header of the specified name.
     *
     * @param request The incoming HttpServletRequest that was intercepted.
     * @param name    The name of the header that we want to extract a value from.
     */
    public static String getHeader(Object request, String name) {
        checkNull(request);
        String header = ServletRequestAccess.get().getHeader(request, name);

        // If the header is a Cookie and CSRF origin validation fails, then don't allow the caller access to the cookie
        if (isCookieHeader(name) && ServletServiceEvent.hasCSRFOriginValidationFailed()) {
            return null;
        }

        String validated = HttpRuleBackend.validateRequestHeader(name, header);
        return tainter.taintParameter(request, validated);
    }

    /**
     * Returns all the values of the specified request header as an Enumeration of String objects, validated and
     * tainted when validation or tainting is enabled.
     *
     * @param req  The intercepted request.
     * @param name The name of the header.
     *
     * @return An enumeration of String objects, each String containing one value of the request header.
     */
    public static Enumeration<String> getHeaders(final Object req, final String name) {
        checkNull(req);
        Enumeration<String> headers = ServletRequestAccess.get().getHeaders(req, name);
        if (headers == null || !headers.hasMoreElements()) {
            return headers;
        }
        try {
            boolean cookieHeader = isCookieHeader(name);
            // If the headers are Cookies and CSRF origin validation fails, then don't allow the caller access to the
            // cookie
            if (cookieHeader && ServletServiceEvent.hasCSRFOriginValidationFailed()) {
                return Collections.enumeration(Collections.<String>emptyList());
            }
            boolean taintingEnabled = tainter.isTaintingEnabled();
            boolean inputValidationEnabled = HttpRuleBackend.isInputValidationEnabled();
            if (!taintingEnabled && !inputValidationEnabled) {
                return headers;
            }

            ArrayList<String> list;
            if (inputValidationEnabled) {
                if (cookieHeader) {
                    list = new ArrayList<String>() {
                        @Override
                        public boolean add(String s) {
                            s = HttpRuleBackend.getValidatedCookieHeader(s);
                            if (s != null) {
                                return super.add(tainter.taintParameter(req, s));
                            }
                            return false;
                        }
                    };
                } else {
                    list = new ArrayList<String>() {
                        @Override
                        public boolean add(String s) {
                            String validated = HttpRuleBackend.validateRequestHeader(name, s);
                            if (validated != null) {
                                return super.add(tainter.taintParameter(req, validated));
                            }
                            return false;
                        }
                    };
                }
            } else {
                list = new TaintedArrayList(req);
            }

            while (headers.hasMoreElements()) {
                list.add(headers.nextElement());
            }
            return Collections.enumeration(list);
        } catch (Throwable t) {
            VMLog.debugWithTrace(LogCategory.SERVLET, t);
            return Collections.enumeration(Collections.<String>emptyList());
        }
    }

    /**
     * Returns an enumeration of all the header names this request contains. Some servlet containers do not allow
     * servlets to access headers using this method, in which case this method returns null.
     *
     * @param req The intercepted request.
     *
     * @return An enumeration of all the header names contained in this request.
     */
    public static Enumeration<String> getHeaderNames(final Object req) {
        checkNull(req);
        Enumeration<String> headerNames = ServletRequestAccess.get().getHeaderNames(req);
        if (headerNames == null) {
            return headerNames;
        }
        boolean taintingEnabled = tainter.isTaintingEnabled();
        boolean inputValidationEnabled = HttpRuleBackend.isInputValidationEnabled();
        if (!taintingEnabled && !inputValidationEnabled) {
            return headerNames;
        }

        ArrayList<String> list;
        if (inputValidationEnabled) {
            list = new ArrayList<String>() {
                @Override
                public boolean add(String s) {
                    if (getHeader(req, s) != null) {
                        return super.add(tainter.taintParameter(req, s));
                    }
                    return false;
                }
            };
        } else {
            list = new TaintedArrayList(req);
        }

        // Skip null header names.
        while (headerNames.hasMoreElements()) {
            String name = headerNames.nextElement();
            if (name != null) {
                list.add(name);
            }
        }

        return Collections.enumeration(list);
    }

    ///////////////////////////////////
    // Miscellaneous Procedures
    ///////////////////////////////////

    /**
     * Returns any extra path information associated with the URL the client sent when it made this request. The extra
     * path information follows the servlet path but precedes the query string and will start with a "/" character. This
     * method returns null if there was no extra path information.
     *
     * @param request This is the original incoming request that was intercepted.
     */
    public static String getPathInfo(Object request) {
        checkNull(request);
        String pathInfo = ServletRequestAccess.get().getPathInfo(request);
        return tainter.taintParameter(request, pathInfo);
    }

    /**
     * Returns any extra path information after the servlet name but before the query string, and translates it to a
     * real path. Returns null if the URL does not have any extra path information.
     *
     * @param request This is the original incoming request that was intercepted.
     */
    public static String getPathTranslated(Object request) {
        checkNull(request);
        String pathTranslated = ServletRequestAccess.get().getPathTranslated(request);
        return tainter.taintParameter(request, pathTranslated);
    }

    /**
     * Returns the query string that is contained in the request URL after the path. This method returns null if the URL
     * does not have a query string.
     *
     * @param request This is the original incoming request that was intercepted.
     */
    public static String getQueryString(Object request) {
        checkNull(request);
        String queryString = ServletRequestAccess.get().getQueryString(request);
        if (queryString != null && HttpRuleBackend.isInputValidationEnabled()) {
            queryString = InputValidationHandle.getValidatedQueryString(queryString);
        }
        return tainter.taintParameter(request, queryString);
    }

    /**
     * Returns the part of the URL from the protocol name up to the query string in the first line of the HTTP request.
     *
     * @param request This is the original incoming request that was intercepted.
     */
    public static String getRequestURI(Object request) {
        checkNull(request);
        String requestURI = ServletRequestAccess.get().getRequestURI(request);
        return tainter.taintParameter(request, requestURI);
    }

    /**
     * Reconstructs the URL the client used to make the request. The returned URL contains a protocol, server name, port
     * number, and server path, but it does not include query string parameters. Because this method returns a
     * StringBuffer, not a string, you can modify the URL easily, for example, to append query parameters.
     *
     * @param request This is the original incoming request that was intercepted.
     *
     * @return A StringBuffer object containing the reconstructed URL
     */
    public static StringBuffer getRequestURL(final Object request) {
        checkNull(request);
        StringBuffer url = ServletRequestAccess.get().getRequestURL(request);
        return tainter.taintParameter(request, url);
    }

    /**
     * Returns the part of the URL that identifies the requesting servlet.
     *
     * @param request This is the original incoming servlet request that was intercepted.
     */
    public static String getServletPath(final Object request) {
        checkNull(request);
        String servletPath = ServletRequestAccess.get().getServletPath(request);
        return tainter.taintParameter(request, servletPath);
    }

    ///////////////////////////////////
    // Cookie and Session Related Methods
    ///////////////////////////////////

    public final static class TaintedArrayList extends ArrayList<String> {
        final Object request;

        public TaintedArrayList(Object req) {
            this.request = req;
        }

        /**
         * Taints each string before adding it to this list.
         *
         * @param name The string to add.
         */
        @Override
        public boolean add(String name) {
            return super.add(tainter.taintParameter(request, name));
        }
    }

    /**
     * Returns an array containing all of the Cookie objects the client sent with this request. This method returns null
     * if no cookies were sent.
     *
     * @param request This is the original incoming request that was intercepted.
     */
    public static Object[] getCookies(Object request) {
        checkNull(request);

        // Do not return any cookies if CSRF origin validation has failed.
        if (csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
            return null;
        }
        Object[] cookies = ServletRequestAccess.get().getCookies(request);
        if (cookies == null) {
            return null;
        }
        if (HttpRuleBackend.isInputValidationEnabled()) {
            cookies = InputValidationHandle.getValidatedCookies(cookies);
        }
        COOKIE_TAINTER.setTainted(cookies);

        return cookies;
    }
}
