/*
 * Limiter for a Java rule: when the base limiter trips, it commits a low-severity
 * threshold-reached event for the rule's actionable rule, and emits nothing when the rule has
 * none.
 */
package valvirel.core.logging;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.jaf.Rule;

/**
 * Used for limiting Common Events count for Java rules
 */
class CefEventLimiterForRule extends CefEventLimiter {

    private final Rule rule;

    CefEventLimiterForRule(ArmrLogger armrLogger, Rule rule) {
        super(armrLogger);
        this.rule = rule;
    }

    @Override
    protected void generateThreasholdReachedEvent() {
        if (rule.getArmrActionableRule() != null) {
            armrLogger.buildRuleExecutionEvent(
                    rule.getArmrActionableRule(), CefSeverity.LOW, CefEventLimits.THRESHOLD_REACHED_MESSAGE, false)
                    .commit();
        }
    }
}
