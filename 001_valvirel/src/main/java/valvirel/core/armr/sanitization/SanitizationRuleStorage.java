/*
 * Holds at most one sanitization rule and answers questions about it under the instance lock. Each
 * addRule replaces any earlier rule. With no rule stored, blocking and undetermined-value logging
 * are off, and undetermined values count as safe. Events about undetermined values go out at low
 * severity and sanitization events at high severity. clear drops the rule's event-limit state
 * before forgetting the rule.
 */
package valvirel.core.armr.sanitization;

import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.sanitization.ArmrSanitization;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleStorage;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;

public class SanitizationRuleStorage extends ArmrRuleStorage<ArmrSanitization> {
    private ArmrSanitization sanitizationRule;

    public SanitizationRuleStorage(ArmrLogger logger) {
        super(logger);
        sanitizationRule = null;
    }

    public synchronized boolean shouldBlock() {
        // Only a PROTECT action makes this true; any other action type yields false.
        return sanitizationRule == null ? false :
                sanitizationRule.getAction().getActionType() == ArmrActionType.PROTECT;
    }

    public synchronized boolean areUndeterminedValuesSafe() {
        return sanitizationRule == null ? true :
                sanitizationRule.areUndeterminedValuesSafe().toBoolean();
    }

    public synchronized boolean shouldLogUndetermined() {
        return sanitizationRule == null ? false :
                sanitizationRule.shouldLogUndeterminedValues().toBoolean();
    }
    public synchronized void logUndetermined(String value) {
        // The check takes the same lock this method already holds, so clear cannot null the rule
        // between this check and the event building below.
        if (shouldLogUndetermined()) {
            CefEvent event = ArmrLogger.makeCefEvent(null,
                    sanitizationRule.getApp(), sanitizationRule.getRuleName().toString(),
                    CefEventLimits.isAboveLimit(sanitizationRule),
                    CefEventType.EXECUTE_RULE, CefSeverity.LOW);
            event.addExtension("msg", "It was not possible to determine if a value was safe " +
                    "or malicious");
            event.addExtension("value", value);
            event.commit();
        }
    }

    public synchronized CefEvent buildSanitizationCEFEvent(final String msg) {
        return getLogger().buildRuleExecutionEvent(sanitizationRule, CefSeverity.HIGH, msg,
                CefEventLimits.isAboveLimit(sanitizationRule));
    }

    @Override
    public synchronized boolean addRule(ArmrSanitization rule) {
        // A later rule simply takes the place of the earlier one, and the call always reports
        // success.
        sanitizationRule = rule;
        return true;
    }

    @Override
    public boolean isEmpty() {
        return sanitizationRule == null;
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.SANITIZATION;
    }

    @Override
    public boolean commit() {
        logger.logRuleLoad(sanitizationRule);
        return true;
    }

    @Override
    public synchronized void clear() {
        // The limits are cleared while the reference is still set, because the next line nulls it.
        CefEventLimits.clear(sanitizationRule);
        sanitizationRule = null;
    }
}
