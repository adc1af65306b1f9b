/*
 * Rule factory for the patch agent that produces only the shared empty rule set and
 * UnsupportedRule objects.
 */
package valvirel.core.agent.patch;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.UnsupportedRule;

@Inaccessible
public class PatchAgentRuleFactory extends RuleFactory {

    @Override
    protected RuleSet createRuleSetImpl(final RuleType type) {
        // Every rule type gets the shared empty rule set.
        return RuleSet.EMPTY;
    }

    @Override
    protected Rule createRuleImpl(final RuleType rtype, final String id, final Action action, final Rule parent, final ArmrActionableRule rule) throws InvalidRuleException {
        // Every rule becomes an UnsupportedRule, whatever its type, and the parent rule is not
        // passed on.
        return new UnsupportedRule(rtype, id, action, rule);
    }
}
