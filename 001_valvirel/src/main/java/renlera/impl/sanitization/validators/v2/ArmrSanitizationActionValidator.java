/*
 * Limits the actions a sanitize rule may declare to detect and protect. The symbol table and the
 * SANITIZATION rule type are passed to ArmrActionValidator2_0Plus, and allowedKeys answers with
 * that fixed pair.
 */
package renlera.impl.sanitization.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.validation.ArmrActionValidator2_0Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Validator for actions in a sanitize rule
 */
public class ArmrSanitizationActionValidator extends ArmrActionValidator2_0Plus {

    /**
     * Fixed-size list shared by every instance and returned as is from allowedKeys, so adding to
     * it throws UnsupportedOperationException.
     */
    private static final List<ArmrConstant> SUPPORTED_ACTIONS = Arrays.asList(
            ArmrGeneralConstants.DETECT_KEY, ArmrGeneralConstants.PROTECT_KEY
    );


    public ArmrSanitizationActionValidator(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.SANITIZATION);
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return SUPPORTED_ACTIONS;
    }

}
