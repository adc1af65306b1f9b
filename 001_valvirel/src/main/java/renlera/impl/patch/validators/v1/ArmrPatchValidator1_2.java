package renlera.impl.patch.validators.v1;

import renlera.api.ArmrObject;

import java.util.Map;

/**
 * Validator for ARMR 1.2 patch rules, whose syntax is the one of ARMR 1.1.
 */
public class ArmrPatchValidator1_2 extends ArmrPatchValidator1_1 {

    public ArmrPatchValidator1_2(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
    }
}
