package renlera.impl.http.validators.v1;

import renlera.api.ArmrObject;

import java.util.Map;

/**
 * Validator for ARMR 1.5 http rules, whose syntax is the one of ARMR 1.4.
 */
@Deprecated
public class ArmrHttpValidator1_5 extends ArmrHttpValidator1_4 {

    public ArmrHttpValidator1_5(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
    }
}
