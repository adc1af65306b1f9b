package renlera.impl.patch.validators.v1;

import renlera.api.ArmrObject;

import java.util.Map;

/**
 * Validator for ARMR 1.3 patch rules, whose syntax is the one of ARMR 1.2.
 */
public class ArmrPatchValidator1_3 extends ArmrPatchValidator1_2 {

    public ArmrPatchValidator1_3(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
    }
}
