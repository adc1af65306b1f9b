/*
 * Holds loaded HTTP rules split by security feature into an input validation store, a CSRF store,
 * and separate header and cookie injection stores, while also recording every accepted rule in one
 * list. addRule routes each rule to its store, and only a successful load marks the storage
 * non-empty and records the rule. commit must follow loading: it commits the input validation
 * store, then logs each recorded rule as loaded. The validate methods look up a target for the
 * current URI and name and run its pipeline; when there are no rules, no target, or any Throwable,
 * they return the value unchanged. clear empties every store and resets the empty flag.
 */
package valvirel.core.armr.http;

import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpInjectionType;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleStorage;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefSeverity;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.utils.StringUtils;

@Inaccessible
public final class HttpRuleStorage extends ArmrRuleStorage<ArmrHttp>
{
    /**
     * Read once when the class loads; it gates the error logging in the validation, CSRF and
     * commit paths, so release builds log nothing there.
     */
    private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

    private final CSRFRuleStorage csrfStorage;
    private final HttpInputValidationStorage inputValidationStorage;
    private final HttpInjectionStorage headersInjectionStorage, cookiesInjectionStorage;
    /**
     * Every rule accepted by addRule, in acceptance order; commit uses it to log loads and clear
     * uses it to reset event limits.
     */
    private final List<ArmrHttp> rulesInStorage;
    /**
     * True until the first successful addRule and again after clear; it is not recomputed if a
     * sub-store is emptied some other way.
     */
    private boolean isEmpty;

    public HttpRuleStorage(ArmrLogger logger)
    {
        super(logger);
        csrfStorage = new CSRFRuleStorage(logger);
        inputValidationStorage = new HttpInputValidationStorage(logger);
        headersInjectionStorage = new HttpInjectionStorage();
        cookiesInjectionStorage = new HttpInjectionStorage();
        rulesInStorage = new ArrayList<ArmrHttp>();
        isEmpty = true;
    }

    @Override
    public boolean addRule(ArmrHttp rule)
    {
        boolean success = false;
        // Dispatch on the rule's security feature; an unsupported feature logs a low-severity load
        // failure and leaves success false, so the rule is not recorded.
        switch (rule.getSecurityFeature()) {
            case INPUT_VALIDATION:
                success = getInputValidationStorage().addRule(rule);
                break;
            case RESPONSE_HEADER_INJECTION:
                success = loadInjectionRule(rule);
                break;
            case CSRF:
                success = loadCsrfRule(rule);
                break;
            default:
                logger.logRuleLoadFailure(rule, "http rule not supported yet", CefSeverity.LOW);
        }
        // Only accepted rules are recorded and mark the storage non-empty, so a rejected rule
        // never appears in the load log written by commit.
        if (success) {
            rulesInStorage.add(rule);
            isEmpty = false;
        }
        return success;
    }

    private boolean loadInjectionRule(ArmrHttp rule)
    {
        try {
            // Header and cookie rules go to separate stores, so a request can match one kind of
            // injection rule without the other.
            if (ArmrHttpInjectionType.HEADERS == rule.getInjectionType()) {
                headersInjectionStorage.addRule(rule);
                return true;
            } else if (ArmrHttpInjectionType.COOKIES == rule.getInjectionType()) {
                cookiesInjectionStorage.addRule(rule);
                return true;
            } else {
                logger.logRuleLoadFailure(rule, "unknown injection type " + rule.getInjectionType());
                return false;
            }
        } catch (IllegalArgumentException e) {
            logger.logRuleLoadFailure(rule, e.getMessage());
            return false;
        }
    }

    private boolean loadCsrfRule(ArmrHttp rule)
    {
        // The algorithm is compared by its string form: "same-origin" goes to the CSRF store,
        // "synchronized-tokens" is declined without a log entry, and any other name logs a
        // low-severity failure.
        final String algorithm = rule.getCsrfConfiguration().getAlgorithm().toString();

        if ("same-origin".equals(algorithm)) {
            return csrfStorage.addRule(rule);
        } else if ("synchronized-tokens".equals(algorithm)) {
            return false;
        } else {
            logger.logRuleLoadFailure(rule, "http rule not supported yet", CefSeverity.LOW);
            return false;
        }
    }

    HttpInputValidationStorage getInputValidationStorage()
    {
        return inputValidationStorage;
    }

    public CSRFRuleStorage getCSRFStorage()
    {
        return csrfStorage;
    }

    /**
     * Cookie and header validation below share this shape: skip everything when no input
     * validation rules exist, look up the target for this URI and name, then return the pipeline's
     * result. A null target means no rule covers the pair, so the value passes through.
     */
    String validateParameter(String uri, String key, String value)
    {
        if (! inputValidationStorage.hasInputValidationRules()) {
            return value; // fast path
        }
        try {
            final InputValidationTarget target = inputValidationStorage.getTargetForParameter(uri, key);
            if (target == null) {
                return value;
            }
            return target.getValidationPipeline().run(value);
        } catch (Throwable t) {
            if (DEBUG_BUILD) {
                VMLog.error(LogCategory.HTTP_INPUT,
                            "Failed to perform input validation for parameter " +
                                    "(name: " + key + ", value:" + value + ")", t);
            }
            return value;
        }
    }

    String validateCookie(String uri, String key, String value)
    {
        if (! inputValidationStorage.hasInputValidationRules()) {
            return value; // fast path
        }
        try {
            final InputValidationTarget target = inputValidationStorage.getTargetForCookie(uri, key);
            if (target == null) {
                return value;
            }
            return target.getValidationPipeline().run(value);
        } catch (Throwable t) {
            if (DEBUG_BUILD) {
                VMLog.error(LogCategory.HTTP_INPUT,
                            "Failed to perform input validation for cookie " +
                                    "(name: " + key + ", value:" + value + ")", t);
            }
            return value;
        }
    }

    String validateHeader(String uri, String key, String value)
    {
        if (! inputValidationStorage.hasInputValidationRules()) {
            return value; // fast path
        }
        try {
            final InputValidationTarget target = inputValidationStorage.getTargetForHeader(uri, key);
            if (target == null) {
                return value;
            }
            return target.getValidationPipeline().run(value);
        } catch (Throwable t) {
            if (DEBUG_BUILD) {
                VMLog.error(LogCategory.HTTP_INPUT,
                            "Failed to perform input validation for header " +
                                    "(name: " + key + ", value:" + value + ")", t);
            }
            return value;
        }
    }

    String validateMethod(String uri, String value)
    {
        // Method validation has its own flag, and a null or empty URI also skips it, because the
        // method target is looked up by URI alone.
        if ((! inputValidationStorage.hasMethodValidationRules()) || StringUtils.isNullOrEmpty(uri)) {
            return value; // fast path
        }
        try {
            final InputValidationTarget target = inputValidationStorage.getTargetForMethod(uri);
            if (target == null) {
                return value;
            }
            return target.getValidationPipeline().run(value);
        } catch (Throwable t) {
            if (DEBUG_BUILD) {
                VMLog.debug(LogCategory.HTTP, "Failed to perform input validation for method: " + value);
                VMLog.debugWithTrace(LogCategory.HTTP, t);
            }
            return value;
        }
    }

    ArmrHttp getHeaderInjectionRule(String uri)
    {
        return headersInjectionStorage.getRule(uri);
    }

    ArmrHttp getCookiesInjectionRule(String uri)
    {
        return cookiesInjectionStorage.getRule(uri);
    }

    @Override
    public boolean isEmpty()
    {
        return isEmpty;
    }

    boolean hasInputValidationRules()
    {
        // Method rules count too, so the backend's isInputValidationEnabled reports true even when
        // only method rules are loaded.
        return inputValidationStorage.hasInputValidationRules() || inputValidationStorage.hasMethodValidationRules();
    }

    boolean hasCSRFRules()
    {
        return ! csrfStorage.isEmpty();
    }

    boolean hasHeaderInjectionRules()
    {
        return headersInjectionStorage.hasHeaderInjectionRules();
    }

    boolean hasCookiesInjectionRules()
    {
        // Both injection stores are HttpInjectionStorage instances, so the cookie store answers
        // through the same method as the header store.
        return cookiesInjectionStorage.hasHeaderInjectionRules();
    }

    public boolean shouldValidateCSRFOrigins()
    {
        if (csrfStorage.isEmpty()) {
            return false; // fast path
        }
        try {
            String uri = ServletServiceEvent.getCurrentHttpRequestURI();
            // Without a current request URI there is nothing to match, so origin validation is
            // skipped; an exception also resolves to false.
            return (uri == null) ? false : csrfStorage.shouldValidate(uri);
        } catch (Throwable t) {
            if (DEBUG_BUILD) {
                VMLog.debug(LogCategory.CSRF, "Failed to check if URI should be validated");
                VMLog.__assert(false, t);
            }
            return false;
        }
    }

    @Override
    public ArmrRuleType getRuleType()
    {
        return ArmrRuleType.HTTP;
    }

    @Override
    public boolean commit()
    {
        // The input validation store is committed before load events are written, so if it throws,
        // the failure is caught, false is returned and no load entries are logged.
        try {
            if (inputValidationStorage != null) {
                inputValidationStorage.commit();
            }
            logRuleLoadEvents();
            return true;
        } catch (Throwable t) {
            if (DEBUG_BUILD) {
                VMLog.debug("Failed to commit the HTTP rule storage");
                VMLog.__assert(false, t);
            }
            return false;
        }
    }

    @Override
    public void clear()
    {
        inputValidationStorage.clear();
        headersInjectionStorage.clear();
        cookiesInjectionStorage.clear();
        csrfStorage.clear();
        // Event limits are released for the recorded rules before the list is emptied, since
        // afterwards those rules could no longer be reached.
        CefEventLimits.clear(rulesInStorage);
        rulesInStorage.clear();
        isEmpty = true;
    }

    private void logRuleLoadEvents()
    {
        for (ArmrHttp rule : rulesInStorage) {
            logger.logRuleLoad(rule);
        }
    }
}
