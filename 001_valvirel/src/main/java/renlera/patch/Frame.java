package renlera.patch;

import renlera.api.patch.ArmrFrame;

/**
 * The frame a patch sees: the variables and operands of the patched code at the patch location,
 * and a way to return from the patched method.
 */
public abstract class Frame extends ArmrFrame
{
}
