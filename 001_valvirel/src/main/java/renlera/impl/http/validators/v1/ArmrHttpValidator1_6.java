package renlera.impl.http.validators.v1;

import renlera.api.ArmrObject;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.http.validation.ArmrHttpActionValidator1_6;

import java.util.Map;

/**
 * Validator for ARMR 1.6 http rules: method validation only allows protect and detect.
 */
@Deprecated
public class ArmrHttpValidator1_6 extends ArmrHttpValidator1_5 {

    public ArmrHttpValidator1_6(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
        this.actionValidator = new ArmrHttpActionValidator1_6(visitorSymbolTable.get(ArmrGeneralConstants.ACTION_KEY.toString()));
    }
}
