package renlera.impl.http.validators.v2;

import renlera.api.ArmrObject;

import java.util.Map;

/**
 * Validator for ARMR 2.1 http rules, whose syntax is the one of ARMR 2.0.
 */
public class ArmrHttpValidator2_1 extends ArmrHttpValidator2_0 {

    public ArmrHttpValidator2_1(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
    }
}
