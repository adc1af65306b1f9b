/*
 * Contract for validators that report which top-level declaration keys they accept.
 */
package renlera.impl.core.validation;

import renlera.api.ArmrConstant;

import java.util.List;

public interface FirstClassRuleObjectValidator {
    
    public List<ArmrConstant> allowedKeys();

}
