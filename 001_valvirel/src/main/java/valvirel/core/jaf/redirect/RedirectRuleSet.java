/*
 * Holds at most one redirect rule; lookups ignore their argument, which is why RedirectBackend can
 * pass null.
 */
package valvirel.core.jaf.redirect;

import java.util.Collections;
import java.util.List;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;

public class RedirectRuleSet extends RuleSet {

    private RedirectRule redirectRule;

    @Override
    public Rule getRule(String dontCare) {
        return redirectRule;
    }

    @Override
    public void addRule(Rule rule) throws InvalidRuleException {
        // A second rule is refused, so the first rule added stays in effect.
        if (redirectRule != null) {
            throw new InvalidRuleException("Only one Redirect rule is allowed");
        } else redirectRule = (RedirectRule) rule;
    }

    @Override
    public boolean isEmpty() {
        // RedirectBackend.isRuleEnabled reports false until a rule has been added.
        return redirectRule == null;
    }

    @Override
    public List<Rule> getAllRules() {
        return Collections.singletonList((Rule) redirectRule);
    }

}
