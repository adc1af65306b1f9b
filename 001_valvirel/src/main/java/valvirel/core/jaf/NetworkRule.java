package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

/**
 * Instances of this class represent network related rules.
 */
@Inaccessible
public class NetworkRule
		extends RuleWithParent
{
	/** Wildcard meaning any address. */
	static final String ANY_ADDRESS = "*";

	public NetworkRule(final RuleType ruleType,
			final String parameter,
			final Action action,
			final Rule parentRule,
            ArmrActionableRule armrActionableRule)
	{
		super(ruleType, parameter, action, parentRule, armrActionableRule);
	}

	/**
	 * A network rule with no parameter matches any address instead of the empty default. Called
	 * from the Rule constructor.
	 */
	@Override
	protected String getNoopParameter()
	{
		return ANY_ADDRESS;
	}
}
