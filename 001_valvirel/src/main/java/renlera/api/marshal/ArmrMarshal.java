/*
 * Actionable rule that supplies a list of deserialize types and two boolean settings, one for
 * remote code execution and one for denial of service.
 */
package renlera.api.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

public interface ArmrMarshal extends ArmrActionableRule
{
	ArmrList getArmrDeserializeTypes();
	
	ArmrBoolean onRemoteCodeExecution();
	
	ArmrBoolean onDenialOfService();

}
