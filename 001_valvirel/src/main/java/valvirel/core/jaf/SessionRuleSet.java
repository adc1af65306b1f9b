/*
 * Holds at most one SESSION_PROTECT rule and matches it against a queried parameter, ignoring
 * case.
 */
package valvirel.core.jaf;

import java.util.ArrayList;
import java.util.List;

public class SessionRuleSet extends RuleSet {

	private SessionRule sessionRule;

    @Override
    public Rule getRule(String parameter) {
        if (sessionRule != null) {
            // For a stored parameter "strict", a query for "STRICT" returns the rule and a query
            // for "lax" returns null.
            return sessionRule.getParameter().equalsIgnoreCase(parameter) ? sessionRule : null;
        }

        return null;
    }

    @Override
    public void addRule(Rule rule) throws InvalidRuleException {
    	//There must be only one session rule
        if (sessionRule != null) {
            throw new InvalidRuleException("Only one Session rule is allowed");
        }
        // Any rule that is not a SessionRule fails this cast with ClassCastException.
        sessionRule = (SessionRule) rule;
    }

    @Override
    public boolean isEmpty() {
        return sessionRule == null;
    }

    @Override
    public List<Rule> getAllRules() {
        List<Rule> rules = new ArrayList<Rule>();
        rules.add(sessionRule);
        return rules;
    }

}
