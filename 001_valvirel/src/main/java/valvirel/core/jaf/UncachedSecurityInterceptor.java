/*
 * Checks a value against the rules of one fixed rule type. Everything is allowed before the
 * environment has booted and whenever no rule matches; a matching rule logs the value and decides.
 */
package valvirel.core.jaf;

import valvirel.core.env.Environment;

public class UncachedSecurityInterceptor {
    private final RuleType ruleType;
    
    public UncachedSecurityInterceptor(RuleType ruleType) {
        this.ruleType = ruleType;
    }
    
    public boolean isAllowed(String value) {
        if (!Environment.getEnvironment().isBooted()) {
            return true;
        }
        
        Rule rule = RuleSet.getRule(ruleType, value);
        if (rule == null) {
            return true;
        }else {
            rule.logEvent(value);
            return rule.isAllowed();
        }
    }
}
