/*
 * Adds an origin check for POST requests that have a session. The Origin, Referer and
 * X-Forwarded-For values must either name a host the rule storage allows or match the Host or
 * X-Forwarded-Host header. hasValidOrigin is the entry point; it returns true without checking
 * when rules are absent or say not to validate, and also on any throwable. A mismatch or a missing
 * origin goes to CSRFOriginsBackend.applyAction, whose result becomes the answer.
 */
package valvirel.core.servlet;

import sylara.unsafe.Inaccessible;

import valvirel.core.access.CookieAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.armr.http.CSRFRuleStorage;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.jaf.csrf.CSRFBackend;
import valvirel.core.jaf.csrf.CSRFHttpMethod;
import valvirel.core.jaf.csrf.CSRFOriginsBackend;
import valvirel.core.utils.ArraysUtils;

@Inaccessible
class CSRFOriginsHandle extends CSRFHandle {

    CSRFOriginsHandle(CSRFBackend backend) {
        super(backend);
    }

    /**
     * When the user sets the session cookie name flag, hasSession looks for that cookie instead of
     * a servlet session.
     */
    private static final boolean IS_SESSION_COOKIE_SPECIFIED_BY_USER = Flag.isSpecifiedByUser("com.obnonex.SessionCookieName");
    private static final String SESSION_COOKIE_NAME = Flag.getValue("com.obnonex.SessionCookieName");

    /**
     * Values may be full URLs or comma-separated lists; matchesHost handles both forms.
     */
    private static final String[] SOURCE_HEADERS = {"Origin", "Referer", "X-Forwarded-For"};
    private static final String[] TARGET_HEADERS = {"Host", "X-Forwarded-Host"};

    /**
     * getSession does not create a session, so a request without one skips the origin check.
     */
    boolean hasSession(Object request) {
        if (IS_SESSION_COOKIE_SPECIFIED_BY_USER) {
            return null != CookieAccess.getCookieValue(ServletRequestAccess.get().getCookies(request), SESSION_COOKIE_NAME);
        }

        return getSession(request) != null;
    }

    private boolean isSupportedHttpMethod(String method) {
        return CSRFHttpMethod.POST.name().equalsIgnoreCase(method);
    }

    public boolean hasCSRFOriginValidationFailed() {
        return ServletServiceEvent.hasCSRFOriginValidationFailed();
    }

    boolean hasValidOrigin(Object request, String requestMethod) {

        HttpRuleStorage httpRuleStorage = CSRFOriginsBackend.getHttpRuleStorage();

        if ((httpRuleStorage == null) ||
                !isSupportedHttpMethod(requestMethod) ||
                !hasSession(request) ||
                !httpRuleStorage.shouldValidateCSRFOrigins()) {
            return true;
        }

        try {
            // With allowed hosts configured, any source header naming an allowed host passes;
            // otherwise the headers already read are reused for the host comparison.
            CSRFRuleStorage csrfRuleStorage = httpRuleStorage.getCSRFStorage();
            if (csrfRuleStorage.hasAllowedHosts()) {
                String[] originHeaderValues = validateWithAllowedHosts(request, csrfRuleStorage);
                if (originHeaderValues == null) return true;
                return validateWithHostHeaders(request, originHeaderValues);
            }
            return validateWithHostHeaders(request);
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
            return true;
        }
    }

    private static boolean validateWithHostHeaders(Object request) {
        String[] originHeaderValues = new String[SOURCE_HEADERS.length];
        for (int i = 0; i < SOURCE_HEADERS.length; i++) {
            originHeaderValues[i] = ServletRequestAccess.get().getHeader(request, SOURCE_HEADERS[i]);
        }
        return validateWithHostHeaders(request, originHeaderValues);
    }

    /**
     * Returns true as soon as any non-null source value matches any present target header.
     * Otherwise each present target header is recorded at its TARGET_HEADERS index, leaving absent
     * ones null, and passed with the source values to applyAction. When
     * ArraysUtils.containsElements finds no source values, applyAction gets the missing-origin
     * message instead.
     */
    private static boolean validateWithHostHeaders(Object request, String[] originHeaderValues) {
        if (ArraysUtils.containsElements(originHeaderValues)) {
            String[] hostHeaderValues = new String[TARGET_HEADERS.length];
            for (int i = 0; i < TARGET_HEADERS.length; i++) {

                String hostHeaderValue = ServletRequestAccess.get().getHeader(request, TARGET_HEADERS[i]);

                if (hostHeaderValue == null)
                    continue;

                for (String originHeaderValue : originHeaderValues) {
                    if (originHeaderValue != null && matchesHost(originHeaderValue, hostHeaderValue)) {
                        return true;
                    }
                    hostHeaderValues[i] = hostHeaderValue;
                }
            }
            return CSRFOriginsBackend.applyAction("Source origin does not match target origin", originHeaderValues, hostHeaderValues);
        }

        return CSRFOriginsBackend.applyAction("Missing source origin");
    }

    private static boolean matchesHost(String originHeaderValue, String hostHeaderValue) {
        String host = hostHeaderValue.trim();
        String[] entries = originHeaderValue.contains("://")
                ? new String[]{originHeaderValue} : originHeaderValue.split(",");
        for (String entry : entries) {
            String authority = entry.trim();
            int schemeEnd = authority.indexOf("://");
            if (schemeEnd >= 0) {
                authority = authority.substring(schemeEnd + 3);
            }
            int end = authority.length();
            for (char delimiter : new char[]{'/', '?', '#'}) {
                int idx = authority.indexOf(delimiter);
                if (idx >= 0 && idx < end) {
                    end = idx;
                }
            }
            authority = authority.substring(0, end);
            authority = authority.substring(authority.lastIndexOf('@') + 1);
            if (authority.equalsIgnoreCase(host)) {
                return true;
            }
            int portStart = authority.lastIndexOf(':');
            if (portStart > authority.lastIndexOf(']') && host.lastIndexOf(':') <= host.lastIndexOf(']')
                    && authority.substring(0, portStart).equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null as soon as a source header names an allowed host, leaving later headers unread;
     * otherwise returns all source values, some possibly null.
     */
    private static String[] validateWithAllowedHosts(Object request, CSRFRuleStorage csrfRuleStorage) {
        String[] originHeaderValues = new String[SOURCE_HEADERS.length];
        for (int i = 0; i < SOURCE_HEADERS.length; i++) {
            originHeaderValues[i] = ServletRequestAccess.get().getHeader(request, SOURCE_HEADERS[i]);

            if (originHeaderValues[i] != null && csrfRuleStorage.isAllowedHost(originHeaderValues[i])) {
                return null;
            }
        }
        return originHeaderValues;
    }
}
