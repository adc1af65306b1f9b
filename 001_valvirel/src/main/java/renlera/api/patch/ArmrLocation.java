/*
 * Abstract patch location made up of a target object, its patch type and a list of occurrences.
 */
package renlera.api.patch;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;

public abstract class ArmrLocation implements ArmrObject
{
	public abstract ArmrObject getTarget();
	public abstract ArmrPatchType getType();
	public abstract ArmrList getOccurrences();
}
