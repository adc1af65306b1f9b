/*
 * Holds the configured deserial rules, each found by its parameter. It also records whether a
 * "dos" rule and a "system" rule are present, so DeserialBackend can test each protection with a
 * single flag instead of searching the rules.
 */
package valvirel.core.jaf.deserial;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;

@Inaccessible
public class DeserialRuleSet extends RuleSet {

    /**
     * Set by addRule and not cleared anywhere in this class.
     */
    private boolean dosProtectionEnabled = false;
    private boolean systemProtectionEnabled = false;
    private Set<DeserialRule> rules = new HashSet<DeserialRule>();

    /**
     * A linear, case-insensitive search, so "DoS" finds a rule added as "dos".
     */
    @Override
    protected Rule getRule(String parameter) {
        for (Rule rule : rules) {
            if (rule.getParameter().equalsIgnoreCase(parameter)) {
                return rule;
            }
        }
        return null;
    }

    @Override
    public void addRule(Rule rule) throws InvalidRuleException {
        String parameter = rule.getParameter();

        if (parameter == null) {
            throw new InvalidRuleException("Missing rule parameter");
        }

        // Duplicates are found case-insensitively, so adding "System" after "system" throws.
        if (getRule(parameter) != null) {
            throw new InvalidRuleException("Only one Deserial rule is allowed with the parameter: " + parameter);
        }

        // Any rule that is not a DeserialRule fails this cast after passing the checks above.
        rules.add((DeserialRule) rule);
        setProtectionType(parameter);
    }

    /**
     * Other parameters are stored but enable neither protection flag.
     */
    private void setProtectionType(String type) {
        type = type.toLowerCase();

        if (type.equals("dos")) {
            dosProtectionEnabled = true;
        } else if (type.equals("system")) {
            systemProtectionEnabled = true;
        }
    }

    @Override
    public boolean isEmpty() {
        return rules.isEmpty();
    }

    @Override
    public List<Rule> getAllRules() {
        // Returns a copy, so callers cannot change the set; its order follows the HashSet and is
        // unspecified.
        return new ArrayList<Rule>(rules);
    }

    public boolean isDosProtectionEnabled() {
        return this.dosProtectionEnabled;
    }

    public boolean isSystemProtectionEnabled() {
        return this.systemProtectionEnabled;
    }
}
