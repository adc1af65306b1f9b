package renlera.api.core;

import renlera.api.ArmrList;

/**
 * A rule that names the sources of its data (ArmrInput values).
 */
public interface ArmrDataInputsRule extends ArmrRule {
    ArmrList getDataInputs();
}
