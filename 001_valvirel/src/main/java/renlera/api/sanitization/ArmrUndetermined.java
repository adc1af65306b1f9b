/*
 * Pair of flags for an undetermined value: whether it is safe and whether to log it.
 */
package renlera.api.sanitization;

import renlera.api.ArmrBoolean;

public interface ArmrUndetermined
{
	ArmrBoolean isSafe();
	ArmrBoolean shouldLog();
}
