package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

/**
 * Class that represents a String-based rule.
 * This class is used for FILE native rules.
 */
@Inaccessible
public class NativeRule
		extends FileRule
{
	/**
	 * Adds nothing to FileRule; any InvalidRuleException comes from the FileRule constructor.
	 */
	public NativeRule(final RuleType ruleType,
			final String parameter,
			final Action action,
			final Rule parentRule,
            ArmrActionableRule armrActionableRule)
				throws InvalidRuleException
	{
		super(ruleType, parameter, action, parentRule, armrActionableRule);
	}
}
