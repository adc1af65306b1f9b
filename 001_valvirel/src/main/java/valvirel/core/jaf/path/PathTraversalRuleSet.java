/*
 * Stores path-traversal rules by lower-cased traversal type, so a set holds at most one absolute
 * and one relative rule.
 */
package valvirel.core.jaf.path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;

public class PathTraversalRuleSet extends RuleSet {

    private HashMap<String, PathTraversalRule> rules = new HashMap<String, PathTraversalRule>(2);

    @Override
    protected Rule getRule(String parameter) {
        // Lower-casing matches the keys written by addRule, so "ABSOLUTE" finds the absolute rule.
        return rules.get(parameter.toLowerCase());
    }

    @Override
    public void addRule(Rule rule) throws InvalidRuleException {
        String traversalType = ((PathTraversalRule) rule).getTraversalType().toLowerCase();
        // A second rule of the same type, in any letter case, is rejected rather than replacing
        // the first.
        if (rules.containsKey(traversalType)) {
            throw new InvalidRuleException("Only one '" + traversalType + "' PathTraversal rule is allowed");
        } else {
            rules.put(traversalType, (PathTraversalRule) rule);
        }
    }

    @Override
    public boolean isEmpty() {
        return rules.isEmpty();
    }

    @Override
    public List<Rule> getAllRules() {
        return new ArrayList<Rule>(rules.values());
    }

}
