package valvirel.core.servlet;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.tainting.TaintData;

/**
 * General utility class to create a {@link TaintData} object associated with a
 * servlet request.
 * 
 * There is generic handling of requests used by Servlets, and
 * specific handling used by HttpServlets. The latter provides
 * additional metadata attributes.
 * 
 * All requests should leverage {@link #createTaintDataForCurrentServletRequest()},
 * which returns a TaintData instance initialized with the correct Source
 * and JSON metadata, determined automatically based on the type of request in
 * progress.
 */
@Deprecated
public final class TaintDataFactory {
    /**
     * Read once when the class loads, so changing the flag later has no effect.
     */
    private static final boolean DISABLE_METADATA = Flag.getBoolean("com.obnonex.DisableTaintMetadata");
    private static final String DISABLED_REQUEST_METADATA = "Request metadata is disabled";
    private static final String DISABLED_HEADER_METADATA = "Header metadata is disabled";
    private static final String UNAVAILABLE_REQUEST_METADATA = "Request metadata is unavailable";
    private static final String UNAVAILABLE_HEADER_METADATA = "Header metadata is unavailable";
    
    /**
     * This session id value is what lets createTaintDataForCurrentServletRequest reuse cached
     * metadata.
     */
    public static final String UNKNOWN = "Unknown";
    /*
     * TaintMetadata keys begin and end with a double quote character ("),
     * so that they form valid JSON keys.
     */
    // Universal metadata, i.e. used by both HttpServlet and Servlet.
    private static final String REMOTE_ADDRESS = "\"remoteAddr\"";
    // HttpServlet specific metadata.
    private static final String REQUEST_URI = "\"requestURI\"";
    private static final String SESSION_ID = "\"sessionId\"";
    private static final String REMOTE_USER = "\"remoteUser\"";
    private static final String COOKIE_NAMES = "\"cookieNames\"";
    
    
    /**
     * Creates an appropriate TaintData object for the current servlet request.
     * @return TaintData object containing the specific JSON metadata that is
     * available for the current request.
     */
    public static TaintData createTaintDataForCurrentServletRequest() {
        // When metadata is disabled or no request is active, a plain message stands in for the
        // JSON and nothing is cached.
        if (DISABLE_METADATA)
            return new TaintData(TaintData.Source.SERVLET, DISABLED_REQUEST_METADATA);
        
        final ThreadEvent request = ServletServiceEvent.getCurrentEvent();
        if (request == null)
            return new TaintData(TaintData.Source.SERVLET, UNAVAILABLE_REQUEST_METADATA);
        
        final boolean isHttpServletRequest = ServletServiceEvent.isHttpServletRequest(request);
        TaintData.Source source = isHttpServletRequest ?
                TaintData.Source.HTTP_SERVLET : TaintData.Source.SERVLET;
        // Previously collected metadata is reused while the session id is still unknown
        final String json = ServletServiceEvent.getTaintMetadata(request);
        if (json != null) {
            // Otherwise the metadata is regenerated to pick up the session id
            if (UNKNOWN.equals(ServletServiceEvent.getCurrentHttpSessionID(request)))
                return new TaintData(source, json);
        }
        
        // Get HTTP/Servlet specific parameters
        String metadata;
        try {
            metadata = isHttpServletRequest ?
                    getHttpServletHeaderJsonData(request) :
                    getServletHeaderJsonData(request).toString();
        } catch (final Throwable e) {
            // On failure the source falls back to SERVLET even for an HTTP request, and the
            // failure message is cached like real metadata.
            if (BuiltInSelfTest.SERVLET.isEnabled())
                BuiltInSelfTest.SERVLET.fail(e);
            metadata = UNAVAILABLE_REQUEST_METADATA;
            source = TaintData.Source.SERVLET;
        }
        
        // Record metadata so we can reuse it later
        ServletServiceEvent.setTaintMetadata(request, metadata);
        return new TaintData(source, metadata);
    }
    
    /**
     * Returns the builder rather than a String so the HTTP variant can keep appending to it.
     */
    private static StringBuilder getServletHeaderJsonData(final ThreadEvent request) {
        StringBuilder metadata = new StringBuilder();
        final String remoteAddr = ServletServiceEvent.getCurrentRequestRemoteAddress(request);
        return appendJsonValueToBuilder(metadata, REMOTE_ADDRESS, remoteAddr);
    }
    
    /**
     * Uses the same disabled and no-request fallbacks as above, but with header-specific messages.
     */
    public static String getHttpServletHeaderJsonData() {
        if (DISABLE_METADATA)
            return DISABLED_HEADER_METADATA;

        final ThreadEvent request = ServletServiceEvent.getCurrentEvent();
        if (request == null) {
            return UNAVAILABLE_HEADER_METADATA;
        }
        return getHttpServletHeaderJsonData(request);
    }
    
    /**
     * Build the JSON line from the given HTTP servlet request.
     * 
     * @return JSON line as string
     **/
    public static String getHttpServletHeaderJsonData(final ThreadEvent request) {
        // The output is a comma-separated list of pairs without outer braces, e.g.
        // "remoteAddr":"a","requestURI":"/x","sessionId":"s","cookieNames":{c}. Each pair before
        // cookieNames is followed by a comma, because cookieNames is always last.
        try {
            StringBuilder json = getServletHeaderJsonData(request);
            json.append(',');
            json = appendJsonValueToBuilder(json, REQUEST_URI, ServletServiceEvent.getCurrentHttpRequestURI(request));
            json.append(',');
            json = appendJsonValueToBuilder(json, SESSION_ID, ServletServiceEvent.getCurrentHttpSessionID(request));
            json.append(',');
            // Remote user is only included when present.
            final String remoteUser = ServletServiceEvent.getCurrentRequestRemoteUser(request);
            if (remoteUser != null) {
                json = appendJsonValueToBuilder(json, REMOTE_USER, remoteUser);
                json.append(',');
            }
            final String cookieNames = ServletServiceEvent.getHttpCookies(request);
            json.append(COOKIE_NAMES);
            json.append(':');
            json.append('{');
            // Cookie names go between the braces exactly as returned, with no quoting added here.
            json.append(cookieNames);
            json.append('}');
            return json.toString();
        } catch (final Throwable e) {
            if (BuiltInSelfTest.SERVLET.isEnabled())
                BuiltInSelfTest.SERVLET.fail(e);

            // Errors become a message instead of JSON, so callers cannot assume the result parses.
            return UNAVAILABLE_HEADER_METADATA;
        }
    }
    
    /**
     * Helper method to append a single JSON object with a key of type String
     * and a value of type String to an existing StringBuilder.
     * @param builder StringBuilder containing the JSON string to append to.
     * @param name Name of the field to insert (the key in the JSON).
     * @param value Value of the field.
     * @return StringBuilder containing the modified contents of the builder
     * parameter.
     */
    private static StringBuilder appendJsonValueToBuilder(final StringBuilder builder,
                                                          final String name, final String value) {
        // The value is written between quotes as-is, with no escaping. A null value becomes the
        // text null inside the quotes.
        builder.append(name);
        builder.append(':');
        builder.append('"');
        builder.append(value);
        builder.append('"');
        return builder;
    }
}
