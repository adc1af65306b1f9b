/*
 * Carries the ArmrRule that failed validation alongside the message, for callers that need the
 * rule itself.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrRule;

class InvalidArmrRuleException extends InvalidRuleException
{
    private final ArmrRule armrRule;

    InvalidArmrRuleException(ArmrRule armrRule, String message)
    {
        super(message);
        this.armrRule = armrRule;
    }

    ArmrRule getArmrRule()
    {
        return armrRule;
    }
}
