package valvirel.core.jaf;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple container for a CSRFRule object
 */
public class CSRFRuleSet extends RuleSet
{
    /**
     * the CSRF rule to protect one or all endpoints with
     */
    private CSRFRule csrfRule;

    @Override
    protected Rule getRule(String parameter)
    {
        // The parameter is ignored: the single rule, if set, answers every lookup.
        if (csrfRule != null)
        {
            return csrfRule;
        }
        // no CSRF rule set
        return null;
    }

    @Override
    public void addRule(Rule rule) throws InvalidRuleException
    {
        // Holds at most one rule, and a second add throws. A rule of another class fails the cast.
        if (csrfRule != null)
        {
            throw new InvalidRuleException("Only one, non-config, CSRF rule is allowed");
        }
        csrfRule = (CSRFRule) rule;
    }

    @Override
    public boolean isEmpty()
    {
        return csrfRule == null;
    }

    @Override
    public List<Rule> getAllRules()
    {
        List<Rule> rules = new ArrayList<Rule>();
        rules.add(csrfRule);
        return rules;
    }
}
