/*
 * Actionable rule with two settings for undetermined values: whether they count as safe and
 * whether to log them.
 */
package renlera.api.sanitization;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrActionableRule;

public interface ArmrSanitization extends ArmrActionableRule
{
	ArmrBoolean areUndeterminedValuesSafe();
	ArmrBoolean shouldLogUndeterminedValues();
	
}
