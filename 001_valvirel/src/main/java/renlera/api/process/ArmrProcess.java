/*
 * Actionable rule whose settings include a list of processes.
 */
package renlera.api.process;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

public interface ArmrProcess extends ArmrActionableRule
{

	public ArmrList getProcessList();
}
