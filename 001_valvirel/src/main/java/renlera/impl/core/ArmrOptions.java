package renlera.impl.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.impl.core.validation.ArmrConfigMapValidator;

import java.util.List;

/**
 * The named options a declaration accepts, their checks and their default values.
 */
public interface ArmrOptions {
    /**
     * @return the value used when the option is not given, null when it has none
     */
    ArmrObject getDefaults(ArmrConstant key);

    /**
     * @return the check of the option, null for an unknown option
     */
    ArmrConfigMapValidator.ConfigValueValidator getOptionValidator(ArmrConstant key);

    List<ArmrConstant> getAllConfigsForTarget(ArmrConstant target);
}
