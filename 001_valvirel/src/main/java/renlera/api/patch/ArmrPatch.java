package renlera.api.patch;

import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrRule;

/**
 * A patch rule: code run at a location of a function.
 */
public interface ArmrPatch extends ArmrRule {
	ArmrFunction getFunction();

	ArmrLocation getLocation();

	ArmrCode getCode();
}
