/*
 * Answers whether one legacy rule type allows a given parameter, caching the matching rule from
 * RuleSet. The cached rule is looked up again only when the environment's rules reload counter has
 * risen past the value seen at the last lookup. Before the container has booted, no rule applies
 * and everything is allowed. When a rule exists, each permission query logs an event for the
 * parameter before returning the rule's decision.
 */
package valvirel.host.jaf;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.Environment;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.host.jvc.Container;

@Inaccessible
class LegacyCachedSecurityInterceptor {


    /**
     * Shared instance that always allows and never reports a rule; its overrides never touch the
     * null rule type and parameter.
     */
    public static final LegacyCachedSecurityInterceptor NOOP = new LegacyCachedSecurityInterceptorNOOP();

    private static class LegacyCachedSecurityInterceptorNOOP extends LegacyCachedSecurityInterceptor {
        public LegacyCachedSecurityInterceptorNOOP() {
            super(null, null);
        }

        @Override
        public boolean isAllowed() {
            return true;
        }

        @Override
        public boolean hasRule() {
            return false;
        }
    }

    private final RuleType ruleType;
    private final String parameterToIntercept;
    private Rule cachedRule;
    /**
     * Starts at 0, so the first lookup happens only once the environment counter is above 0.
     */
    private int reloadCounter = 0;

    LegacyCachedSecurityInterceptor(final RuleType ruleType, final String parameterToIntercept) {
        this.ruleType = ruleType;
        this.parameterToIntercept = parameterToIntercept;
    }

    public boolean isAllowed() {
        // No rule, whether before boot or with no matching rule, means the operation is allowed.
        if (!hasRule()) {
            return true;
        }

        // Logs an event on every permission query, not only on refusals.
        cachedRule.logEvent(parameterToIntercept);
        return cachedRule.isAllowed();
    }

    public boolean hasRule() {
        if (!Container.instance().isBooted()) {
            return false;
        }
        refreshRule();

        return cachedRule != null;
    }

    // Reloads the cached rule whenever the rule set has been reloaded since the last lookup.
    private void refreshRule() {
        final int rulesReloadCounter = Environment.getEnvironment().getJaf().getRulesReloadCounter();

        // Strictly greater: a counter of 3 against a cached 2 triggers a reload, while an equal
        // counter keeps the cached rule, even when it is null.
        if (rulesReloadCounter > reloadCounter) {
            reloadCounter = rulesReloadCounter;

            cachedRule = RuleSet.getRule(ruleType, parameterToIntercept);
        }
    }
}
