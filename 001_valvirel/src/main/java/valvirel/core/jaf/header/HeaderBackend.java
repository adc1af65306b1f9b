package valvirel.core.jaf.header;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.HeaderRule;
import valvirel.core.jaf.HeaderRuleSet;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

/**
 * Backend implementation for monitored header checks.
 */
@Inaccessible
public class HeaderBackend {

    /**
     * Returns {@code true} if monitored header rules exist.
     * @return {@code true} if monitored header rules exist
     */
    public boolean isRuleEnabled() {
        return !RuleSet.getJvcRuleSet(RuleType.HEADER_SERVLET).isEmpty();
    }

    /**
     * Get the rules array.
     * @return an array of {@code HeaderRules}
     * @see HeaderRule
     */
    public HeaderRule[] getRulesArray() {
        // The cast assumes the HEADER_SERVLET rule set is a HeaderRuleSet; any other type throws
        // ClassCastException. The set is fetched again on each call.
        RuleSet ruleSet = RuleSet.getJvcRuleSet(RuleType.HEADER_SERVLET);
        HeaderRuleSet headerServletRuleSet = (HeaderRuleSet) ruleSet;
        return headerServletRuleSet.getRulesArray();
    }

    /**
     * Returns the rule that corresponds to the given value.
     * @param ruleName the rule name to check for
     * @return the rule that corresponds to the given value
     * @see HeaderRuleSet#getRule(String)
     */
    public Rule getRule(String ruleName) {
        // Matching rules are those of HeaderRuleSet.getRule. The cast has the same type
        // requirement as getRulesArray.
        RuleSet ruleSet = RuleSet.getJvcRuleSet(RuleType.HEADER_SERVLET);
        HeaderRuleSet headerServletRuleSet = (HeaderRuleSet) ruleSet;
        return headerServletRuleSet.getRule(ruleName);
    }

}
