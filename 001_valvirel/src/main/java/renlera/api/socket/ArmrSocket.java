/*
 * Actionable rule whose settings are held in a single socket operation.
 */
package renlera.api.socket;

import renlera.api.core.ArmrActionableRule;

public interface ArmrSocket extends ArmrActionableRule
{
	ArmrSocketOperation getSocketOperation();
}
