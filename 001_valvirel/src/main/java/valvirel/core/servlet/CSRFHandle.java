/*
 * Applies per-HTTP-method CSRF token protection around servlet requests, taking every setting and
 * verdict from the attached CSRFBackend. validateAndSetCSRFTokens is the entry point. It uses
 * isValidationRequiredForRequest to decide whether a request needs checking, then compares the
 * session token for the request's method with a request parameter. On a CSRFException the backend
 * chooses between allowing the request and answering 403. After a pass, the request URL and
 * session tokens are copied into ServletServiceEvent's current state, where handleHttpRedirect
 * later reads the GET token to add to redirect locations; other throwables are reported to
 * BuiltInSelfTest and count as a pass.
 */
package valvirel.core.servlet;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;

import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.csrf.CSRFBackend;
import valvirel.core.jaf.csrf.CSRFException;
import valvirel.core.jaf.csrf.CSRFHttpMethod;
import valvirel.core.jaf.csrf.CSRFInjector;
import valvirel.core.jaf.util.NonceGenerator;
import valvirel.core.utils.HttpUtils;
import valvirel.core.utils.StringUtils;

@Inaccessible
class CSRFHandle {

    /**
     * Status sent by applyCSRFAction when the backend refuses a failed request; 403 is HTTP
     * Forbidden.
     */
    private static final int HTTP_ERROR_CODE = 403;
    private static final String HTTP_ERROR_MESSAGE = "CSRF token validation failed";

    /**
     * Source of single-token mode, whitelist, protected methods, header and parameter names, token
     * comparison and the action on failure.
     */
    private final CSRFBackend attachedBackend;

    CSRFHandle(CSRFBackend attachedBackend) {
        this.attachedBackend = attachedBackend;
    }

    /**
     * Gives a token key a value only when neither the session attribute nor the current state
     * holds one, so existing tokens are kept and repeated calls do not rotate them. In
     * single-token mode every still-empty key receives the one token made before the loop;
     * otherwise each gets its own. Both stores are written together so reads through either agree.
     */
    @SuppressWarnings("ConstantConditions")
    void bindCSRFTokensToSession(Object httpSession) {

        String tokenToAssign = generateCsrfToken();

        for (String httpMethodTokenKey : CSRFHttpMethod.TOKEN_KEYS) {

            String tokenValue = (String) HttpSessionAccess.get().getAttribute(httpSession, httpMethodTokenKey);

            String currentTokenValue = (String) ServletServiceEvent.getCurrentStateValue(httpMethodTokenKey);

            if ((StringUtils.isNullOrEmpty(tokenValue) && (StringUtils.isNullOrEmpty(currentTokenValue)))) {

                // a fresh token per http method unless single token mode is enabled
                if (!attachedBackend.isSingleTokenEnabled()) {
                    tokenToAssign = generateCsrfToken();
                }

                HttpSessionAccess.get().setAttribute(httpSession, httpMethodTokenKey, tokenToAssign);
                ServletServiceEvent.setCurrentState(httpMethodTokenKey, tokenToAssign);
            }
        }
    }

    String generateCsrfToken() {
        return NonceGenerator.generateUrlSafeNonce();
    }

    /**
     * Returns false only when a token check failed and the backend refused the request, in which
     * case a 403 was already sent. A disabled rule, a request needing no check and any throwable
     * all yield true; tokens are copied into the current state only after a passing check.
     */
    boolean validateAndSetCSRFTokens(Object servletRequest, Object servletResponse) {

        boolean result = true;

        try {
            // only check if the filter should be applied
            if (!isRuleEnabled()) {
                return true;
            }
            if (isRequestCSRFTokenValid(servletRequest, servletResponse)) {
                setCSRFTokens(servletRequest);
            } else {
                result = false;
            }
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
        }

        return result;
    }

    /**
     * Fills the per-request state that handleHttpRedirect reads: first the request URL under the
     * backend's response-header key, then each method's session token under its own key.
     * getSession is called with false, so no session is created; without one only the URL is
     * stored. Session values are copied as found, so a missing token is stored as null.
     */
    void setCSRFTokens(Object servletRequest) {
        try {
            StringBuffer requestURLobj = ServletRequestAccess.get().getRequestURL(servletRequest);

            if (requestURLobj != null) {
                String requestURL = requestURLobj.toString();

                if (!StringUtils.isNullOrEmpty(requestURL)) {
                    ServletServiceEvent.setCurrentState(attachedBackend.getResponseHeaderRequestURL(), requestURL);
                }
            }
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()){
                BuiltInSelfTest.SERVLET.fail(t);
            }
        }

        Object httpSession = null;

        try {
            httpSession = ServletRequestAccess.get().getSession(servletRequest, false);
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
            return;
        }

        if (httpSession != null) {
           try {
                for (String httpMethodTokenKey : CSRFHttpMethod.TOKEN_KEYS) {
                    ServletServiceEvent.setCurrentState(httpMethodTokenKey,
                        (String) HttpSessionAccess.get().getAttribute(httpSession, httpMethodTokenKey));
                }
            } catch (Throwable t) {
                if (BuiltInSelfTest.SERVLET.isEnabled()) {
                    BuiltInSelfTest.SERVLET.fail(t);
                }
            }
        }
    }

    public boolean isRuleEnabled() {
        return CSRFBackend.isRuleEnabled();
    }

    /**
     * Returns the existing session or null; null also covers a lookup that threw, after the
     * throwable is reported.
     */
    protected Object getSession(Object servletRequest) {
        try {
            return ServletRequestAccess.get().getSession(servletRequest, false);
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }

            return null;
        }
    }

    /**
     * Returns true only when every exclusion fails in turn: a session exists, the request is not
     * multipart, the method is supported, the URI is not whitelisted, the rule protects the method
     * and the session is not new. For example, a POST carrying the backend-named X-Requested-With
     * header is checked only when the backend enables that validation, while the same POST without
     * the header is checked. Any throwable means no validation.
     */
    boolean isValidationRequiredForRequest(Object servletRequest) {

        Object httpSession = getSession(servletRequest);

        if (httpSession == null) {
            return false;
        }

        try {
            // No validation needed if multipart request
            String method = ServletRequestAccess.get().getMethod(servletRequest);

            if (HttpUtils.isMultipartContent(method, ServletRequestAccess.get().getContentType(servletRequest))) {
                return false;
            }

            // Supported HTTP Methods
            if (!CSRFHttpMethod.isSupported(method)) {
                return false;
            }

            String requestedUri = ServletRequestAccess.get().getRequestURI(servletRequest);

            // whitelist
            if (isURIWhitelisted(requestedUri)) {
                return false;
            }

            // Protected HTTP Methods
            if (!isRuleEnforcingProtectionForMethod(method)) {
                return false;
            }

            // a new session holds no token yet, so there is nothing to validate
            if (HttpSessionAccess.get().isNew(httpSession)) {
                return false;
            }

            String xRequestedWithHeader = ServletRequestAccess.get().getHeader(servletRequest, attachedBackend.getXRequestedWithHeader());

            if (xRequestedWithHeader != null) {

                if (attachedBackend.isValidateXRequestedWithHeaderEnabled()) {
                    return true;
                }

                return false;
            }

            return true;
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }

            return false;
        }
    }

    /**
     * The session is looked up again, and a throw there counts as valid. A CSRFException from
     * validateCSRFToken goes to applyCSRFAction, whose answer becomes the result; any other
     * throwable is reported and the request passes.
     */
    @SuppressWarnings("SameParameterValue")
    boolean isRequestCSRFTokenValid(Object servletRequest, Object servletResponse) throws IOException {

        if (!isValidationRequiredForRequest(servletRequest)) {
            return true;
        }

        Object httpSession = null;

        try {
            httpSession = ServletRequestAccess.get().getSession(servletRequest, false);
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
            return true;
        }

        if (httpSession != null) {
            try {
                validateCSRFToken(httpSession, servletRequest);
            } catch (CSRFException t) {
                return applyCSRFAction(t.getMessage(), servletResponse, getHttpServletHeaderData(servletRequest));
            } catch (Throwable t) {
                if (BuiltInSelfTest.SERVLET.isEnabled()) {
                    BuiltInSelfTest.SERVLET.fail(t);
                }
            }
        }

        return true;
    }

    boolean isURIWhitelisted(String requestedURL) {
        return attachedBackend.isURIWhitelisted(requestedURL);
    }

    @SuppressWarnings("SameParameterValue")
    boolean isRuleEnforcingProtectionForMethod(String requestMethodStr) {
        return attachedBackend.isRuleEnforcingProtectionForMethod(requestMethodStr);
    }

    /**
     * Compares the session token stored under the request method's key with the request parameter
     * named by the backend; an unsupported method returns without comparing. A CSRFException
     * raised here propagates to isRequestCSRFTokenValid.
     */
    @SuppressWarnings("ConstantConditions")
    private void validateCSRFToken(Object httpSession, Object servletRequest) throws CSRFException {

        String httpMethodRequestedStr = ServletRequestAccess.get().getMethod(servletRequest);

        CSRFHttpMethod httpMethodRequested = CSRFHttpMethod.resolve(httpMethodRequestedStr);

        if (!httpMethodRequested.isSupported()) {
            return;
        }

        Object expectedCSRFTokenValueObj = HttpSessionAccess.get().getAttribute(httpSession, httpMethodRequested.tokenKey());
        String expectedCSRFTokenValue = (String) expectedCSRFTokenValueObj;

        String actualCSRFTokenValue = ServletRequestAccess.get().getParameter(servletRequest, attachedBackend.getRequestCSRFTokenName());
        attachedBackend.verifyCSRFTokens(expectedCSRFTokenValue, actualCSRFTokenValue);
    }

    /**
     * A false answer from the backend means refusal: a 403 is sent before false is returned, while
     * true leaves the response untouched.
     */
    private boolean applyCSRFAction(String exceptionMsg, Object servletResponse, String traceData) throws IOException {

        boolean resultFlag = attachedBackend.logAndApplyAction(exceptionMsg, traceData);

        if (!resultFlag) {
            ServletResponseAccess.get().sendError(servletResponse, HTTP_ERROR_CODE, HTTP_ERROR_MESSAGE);
        }

        return resultFlag;
    }

    /**
     * Ignores the request argument; the JSON comes from TaintDataFactory alone.
     */
    @SuppressWarnings("UnusedParameters")
    String getHttpServletHeaderData(Object servletRequest) {
        return TaintDataFactory.getHttpServletHeaderJsonData().toString();
    }

    /**
     * Reads the URL and GET token stored by setCSRFTokens or bindCSRFTokensToSession, so nothing
     * is injected unless one of them ran for this request.
     */
    String handleHttpRedirect(String location) {

        String requestURL = (String) ServletServiceEvent.getCurrentStateValue(attachedBackend.getResponseHeaderRequestURL());
        String httpGetToken = (String) ServletServiceEvent.getCurrentStateValue(CSRFHttpMethod.GET.tokenKey());

        return handleHttpRedirect(location, requestURL, httpGetToken);
    }

    /**
     * Returns the location unchanged when either value is null or the injector finds it not
     * injectable for GET; otherwise returns it with the token added.
     */
    String handleHttpRedirect(String location, String requestURL, String httpGetToken) {

        if ((requestURL == null) || (httpGetToken == null)) {
            VMLog.debug("The method 'httpServletResponse' was invoked but it was not possible to inject the CSRF token due to NULL value(s) passed to the method.\n" +
                    "  requestURL = " + requestURL + "\n" +
                    "  csrfToken = " + httpGetToken);
            return location;
        }

        CSRFInjector csrfInject = new CSRFInjector(attachedBackend, new String[]{httpGetToken, null}, requestURL);

        if (isHttpRedirectInjectable(csrfInject, location)) {
            location = injectTokenIntoLocation(csrfInject, location);
        }

        return location;
    }

    @SuppressWarnings("SameParameterValue")
    boolean isHttpRedirectInjectable(CSRFInjector csrfInject, String location) {
        return csrfInject.isInjectableAttributeURL(CSRFHttpMethod.GET, location);
    }

    @SuppressWarnings("SameParameterValue")
    String injectTokenIntoLocation(CSRFInjector csrfInject, String location) {
        return csrfInject.injectCSRFTokenIntoUrl(location);
    }
}
