/*
 * Stores XSS rules keyed by the SINGLE_VALUE part of each rule's parameter. It allows one rule per
 * key and looks rules up by that exact key.
 */
package valvirel.core.jaf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XSSHTMLRuleSet extends RuleSet {
    /**
     * XSS rules keyed by their single-value parameter
     */
    private final HashMap<String, XSSHTMLRule> rules = new HashMap<String, XSSHTMLRule>();
    
    @Override
    public Rule getRule(String parameter) {
        return rules.get(parameter);
    }

    @Override
    public void addRule(Rule rule) throws InvalidRuleException {
        // A second rule with the same key, e.g. two rules for "*", is rejected. A rule that is not
        // an XSSHTMLRule fails the cast below.
        String toInject = getSingleValueParameter(rule.parameter);
        if (rules.containsKey(toInject)) {
            throw new InvalidRuleException("Only one XSS rule is allowed with the parameter: " + toInject);
        }
        XSSHTMLRule xssRule = (XSSHTMLRule) rule;
        rules.put(toInject, xssRule);
    }

    @Override
    public boolean isEmpty() {
        return rules.isEmpty();
    }

    @Override
    public List<Rule> getAllRules() {
        // Returns a new list, so callers changing it leave the map untouched.
        return new ArrayList<Rule>(rules.values());
    }
    
    private String getSingleValueParameter(String parameter) {
        TaintedRuleParameterParser parser = new TaintedRuleParameterParser(parameter);
        return parser.getValue(ParameterType.SINGLE_VALUE);
    }

}
