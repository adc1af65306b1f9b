package renlera.impl.http.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.ArmrActionWithAttributeValidator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Actions of ARMR 2.x http rules. correct(http-response: {set-header: {Name: "value", ...}})
 * sets response headers.
 */
public class ArmrHttpActionValidator extends ArmrActionWithAttributeValidator {

    private static final List<ArmrConstant> SUPPORTED_ACTIONS = Arrays.asList(
            ArmrGeneralConstants.ALLOW_KEY, ArmrGeneralConstants.DETECT_KEY, ArmrGeneralConstants.PROTECT_KEY,
            ArmrGeneralConstants.CORRECT_KEY);

    public ArmrHttpActionValidator(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.HTTP);
    }

    @Override
    protected ArmrActionTarget lookForActionTarget(ArmrConstant name) {
        ArmrActionTarget target = ArmrActionTarget.fromConstant(name);
        return target == ArmrActionTarget.HTTP_RESPONSE ? target : null;
    }

    @Override
    protected ArmrList validateAttributeConfigMap(ArmrObject targetObjValue, ArmrActionAttribute attributeType) throws InvalidArmrRuleException {
        if (attributeType != ArmrActionAttribute.SET_HEADER || !(targetObjValue instanceof ArmrList)
                || ((ArmrList) targetObjValue).isEmpty()) {
            throw new InvalidArmrRuleException("action target \"" + ArmrActionTarget.HTTP_RESPONSE + "\" only supports \""
                    + ArmrActionAttribute.SET_HEADER + "\" with a dictionary of header names and string values");
        }
        for (ArmrObject header : ((ArmrList) targetObjValue).getArmrObjects()) {
            if (!(header instanceof ArmrNamedValue) || !(((ArmrNamedValue) header).getArmrObject() instanceof ArmrString)) {
                throw new InvalidArmrRuleException("\"" + ArmrActionAttribute.SET_HEADER + "\" entries must be header names with string values");
            }
        }
        return (ArmrList) targetObjValue;
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return SUPPORTED_ACTIONS;
    }
}
