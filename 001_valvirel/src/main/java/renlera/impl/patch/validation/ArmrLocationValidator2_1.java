package renlera.impl.patch.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.patch.ArmrLocation;
import renlera.api.patch.ArmrPatchType;
import renlera.impl.constants.ArmrPatchConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.patch.validation.signatures.SignatureValidatorFactory;

import java.util.Map;

/**
 * From ARMR 2.1 the call, read and write targets of Java patches must be valid Java signatures.
 */
public class ArmrLocationValidator2_1 extends ArmrLocationValidator {

    public ArmrLocationValidator2_1(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
    }

    public ArmrLocation validateLocationSpecifier(ArmrPatchType type, ArmrConstant language) throws InvalidArmrRuleException {
        ArmrLocation location = validateLocationSpecifier(type);
        if (ArmrPatchConstants.JAVA_KEY.equals(language)) {
            SignatureValidatorFactory.createSignatureValidator(
                    String.valueOf(ArmrInterpreterUtils.findFirstArmrString(location.getTarget())), type).validate();
        }
        return location;
    }
}
