package valvirel.core.armr.http;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpInjectionType;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrRules;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefLogUtils;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.utils.StringUtils;

/**
 * Backend class that serves as an entry point between HTTP rules and the JVM. This class composes APIs that
 * will be invoked directly from the JVM or internal helper methods.
 */
@Inaccessible
public final class HttpRuleBackend
{
    public static boolean isInputValidationEnabled()
    {
        HttpRuleStorage storage = getHttpRuleStorage();
        return storage != null && storage.hasInputValidationRules();
    }

    /**
     * Validates a servlet parameter with the given name and with each of the given values
     * @return <code>values</code> unchanged if every value is valid,
     *         or <code>null</code> if any of the values is invalid
     */
    public static String[] validateParameter(String name, String[] values)
    {
        if (values == null) {
            // We should not check 'name' because it may be null or have an invalid value, if 'value' is null
            return null;
        }
        HttpRuleStorage storage = getHttpRuleStorage();
        if (storage == null) {
            return values;
        }
        // returning 'values' is intentional, to reduce the performance overhead as much as possible
        for (String value : values) {
            if (validateParameter(storage, name, value) == null) {
                // one of the parameters is unsafe, sanitization is required
                return null;
            }
        }
        return values;
    }

    private static HttpRuleStorage getHttpRuleStorage()
    {
        return (HttpRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.HTTP);
    }

    /**
     * Validates a single servlet parameter with the given name and value
     * @return A mangled version of <code>value</code>, or <code>null</code> if the value is invalid
     */
    public static String validateParameter(String name, String value)
    {
        if (value == null) {
            return null;
        }
        HttpRuleStorage storage = getHttpRuleStorage();
        if (storage == null) {
            return value;
        }
        return validateParameter(storage, name, value);
    }

    private static String validateParameter(HttpRuleStorage storage, String name, String value)
    {
        final String uri = ServletServiceEvent.getCurrentHttpRequestURI();
        return storage.validateParameter(uri, name, value);
    }

    /**
     * Validates each cookie of a cookie header and returns the header without the rejected cookies,
     * or the original value if no cookie was rejected.
     */
    public static String getValidatedCookieHeader(String value)
    {
        if (value == null || value.length() == 0) {
            return value;
        }

        String[] cookies = value.split(";");
        StringBuilder builder = new StringBuilder();

        boolean dirty = false;
        for (String cookie : cookies) {
            String[] parts = cookie.split("=", 2);
            // parts[0] = name, parts[1] = value (a cookie without '=' has an empty value)
            if (validateRequestCookie(parts[0].trim(), parts.length > 1 ? parts[1] : "") != null) {
                builder.append(cookie).append(';');
            } else {
                dirty = true;
            }
        }

        if (! dirty) {
            return value;
        }

        return StringUtils.trimCharacter(builder.toString().trim(), ';');
    }

    /**
     * Validates a servlet request cookie with the specified cookie key and value
     * @return A mangled version of <code>value</code>, or <code>null</code> if the value is invalid
     */
    public static String validateRequestCookie(String key, String value)
    {
        HttpRuleStorage storage = getHttpRuleStorage();
        if (storage == null) {
            return value;
        }
        String uri = ServletServiceEvent.getCurrentHttpRequestURI();
        return storage.validateCookie(uri, key, value);
    }

    public static String validateRequestHeader(String key, String value)
    {
        if (value == null) {
            return null;
        }
        HttpRuleStorage storage = getHttpRuleStorage();
        return (storage == null) ? value : storage.validateHeader(ServletServiceEvent.getCurrentHttpRequestURI(), key, value);
    }

    public static String validateMethod(String value)
    {
        if (value == null) {
            return null;
        }
        HttpRuleStorage storage = getHttpRuleStorage();
        return (storage == null) ? value : storage.validateMethod(ServletServiceEvent.getCurrentHttpRequestURI(), value);
    }

    private static ArmrHttp getHeaderInjectionRule(HttpRuleStorage storage)
    {
        if (! storage.hasHeaderInjectionRules()) {
            return null;
        }

        // We do assume there's a request here
        final String uri = ServletServiceEvent.getCurrentHttpRequestURI();
        return storage.getHeaderInjectionRule(uri);
    }

    private static ArmrHttp getCookieInjectionRule(HttpRuleStorage storage)
    {
        if (! storage.hasCookiesInjectionRules()) {
            return null;
        }

        // We do assume there's a request here
        final String uri = ServletServiceEvent.getCurrentHttpRequestURI();
        return storage.getCookiesInjectionRule(uri);
    }

    private static ArmrHttp getInjectionRule(ArmrHttpInjectionType injectionType, HttpRuleStorage storage)
    {
        if (injectionType == ArmrHttpInjectionType.COOKIES) {
            return getCookieInjectionRule(storage);
        } else if (injectionType == ArmrHttpInjectionType.HEADERS) {
            return getHeaderInjectionRule(storage);
        } else {
            BuiltInSelfTest.RULES2.failIfEnabled(injectionType, "COOKIES and HEADERS are the only possibilities");
            return null;
        }
    }

    /**
     * @return True if a cookie injection rule applies to the current request,
     *         false otherwise.
     */
    public static boolean shouldPerformCRLFInjectionAttackOnCookies()
    {
        final HttpRuleStorage storage = getHttpRuleStorage();
        return ((storage != null) && (getInjectionRule(ArmrHttpInjectionType.COOKIES, storage) != null));
    }

    public static boolean validateCRLFInjectionAttackOnCookies(String methodName,
                                                               String cookieName,
                                                               String cookieValue)
    {
        return validateCRLFInjectionAttack(ArmrHttpInjectionType.COOKIES, methodName, cookieName, cookieValue);
    }

    public static boolean validateCRLFInjectionAttackOnHeaders(String methodName,
                                                               String headerName,
                                                               String headerValue)
    {
        return validateCRLFInjectionAttack(ArmrHttpInjectionType.HEADERS, methodName, headerName, headerValue);
    }

    private static boolean validateCRLFInjectionAttack(ArmrHttpInjectionType injectionType,
                                                       String methodName,
                                                       String name,
                                                       String value)
    {
        HttpRuleStorage storage = getHttpRuleStorage();
        if (storage == null) {
            return false;
        }
        final ArmrHttp matchingRule = getInjectionRule(injectionType, storage);
        if (matchingRule == null) {
            return false;
        }
        if (! containsTaintedCRLF(value)) {
            return false;
        }

        // Triggered the rule, log the occasion
        if (matchingRule.getAction().shouldLog() == ArmrBoolean.TRUE) {
            final CefEvent event = storage.getLogger().buildRuleExecutionEvent(matchingRule,
                                                                  "HTTP response header injection",
                                                                  CefEventLimits.isAboveLimit(matchingRule));
            event.addExtension("componentType", methodName);
            event.addExtension("componentName", name);
            event.addExtension("componentValue", value);
            CefLogUtils.writeHttpMetadataExtensions(event);
            event.commit();
        }

        return HttpArmrRuleReader.isProtectAction(matchingRule);
    }

    private static boolean containsTaintedCRLF(String value)
    {
        if (StringUtils.isNullOrEmpty(value)) {
            return false;
        }
        // Since we're looking for potentially-tainted CRLF injection attacks,
        // verify that the CRLF is indeed tainted before giving the green light.
        final TaintData[] taintData = TaintBackend.getTaintData(value);

        for (int i = 0, length = value.length(); i < length; ++i) {
            char ch = value.charAt(i);
            if (taintData[i] != null && StringUtils.isNewLine(ch)) {
                return true;
            }
        }
        return false;
    }
}
