/*
 * Limiter for an ArmrRule: when the base limiter trips, it builds a low-severity threshold-reached
 * execution event for the held rule and commits it at once.
 */
package valvirel.core.logging;

import renlera.api.core.ArmrRule;

import valvirel.core.armr.ArmrLogger;

/**
 * Used for limiting Common Events count for RenleRa rules
 *
 */
class CefEventLimiterForArmrRule extends CefEventLimiter {

    private final ArmrRule rule;

    CefEventLimiterForArmrRule(ArmrLogger armrLogger, ArmrRule rule) {
        super(armrLogger);
        this.rule = rule;
    }

    @Override
    protected  void generateThreasholdReachedEvent() {
        armrLogger.buildRuleExecutionEvent(
                rule, CefSeverity.LOW, CefEventLimits.THRESHOLD_REACHED_MESSAGE, false).commit();
    }

}
