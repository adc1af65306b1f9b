/*
 * Keeps header rules in insertion order with at most one rule per header name, and compares names
 * case-insensitively.
 */
package valvirel.core.jaf;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Inaccessible
public class HeaderRuleSet extends RuleSet
{
    private List<HeaderRule> headerRules = new ArrayList<HeaderRule>();


    @Override
    public Rule getRule(String headerName)
    {
        // Returns the rule whose name equals headerName ignoring case, or null.
        for (HeaderRule rule : headerRules)
            if (rule.getHeaderName().equalsIgnoreCase(headerName))
                return rule;

        return null;
    }

    @Override
    public void addRule(Rule rule) throws InvalidRuleException
    {
        // Any other Rule subclass fails this cast with a ClassCastException.
        HeaderRule headerRule = (HeaderRule) rule;
        String headerName = headerRule.getHeaderName();
        // "X-A" and "x-a" count as the same name, so the second one is rejected.
        if (headerNameExists(headerName))
            throw new InvalidRuleException("Only one HEADER rule is allowed for the header name: '" + headerName + "'");

        headerRules.add(headerRule);
    }

    @Override
    public boolean isEmpty()
    {
        return headerRules.isEmpty();
    }

    @Override
    public List<HeaderRule> getAllRules()
    {
        // A read-only view that reflects later additions; getRulesArray returns a copy instead.
        return Collections.unmodifiableList(headerRules);
    }

    public HeaderRule[] getRulesArray()
    {
        return headerRules.toArray(new HeaderRule[headerRules.size()]);
    }

    private boolean headerNameExists(String headerName)
    {
        for (HeaderRule rule : headerRules)
            if (rule.getHeaderName().equalsIgnoreCase(headerName))
                return true;

        return false;
    }
}
