package renlera.impl.patch.validators.v1;

import renlera.api.ArmrObject;

import java.util.Map;

/**
 * Validator for ARMR 1.5 patch rules, whose syntax is the one of ARMR 1.3.
 */
public class ArmrPatchValidator1_5 extends ArmrPatchValidator1_3 {

    public ArmrPatchValidator1_5(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
    }
}
