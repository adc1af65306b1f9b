/*
 * Validates the actions of a socket rule: allow, detect and protect are accepted, and connection
 * is the only recognized action target. A target attribute must be a plain constant and carries no
 * further configuration. Both overridden methods refine the behaviour of
 * ArmrActionWithAttributeValidator.
 */
package renlera.impl.socket.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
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
 * Validator for actions in a socket rule
 */
public class ArmrSocketActionValidator extends ArmrActionWithAttributeValidator {

    private static final List<ArmrConstant> SUPPORTED_ACTIONS = Arrays.asList(
            ArmrGeneralConstants.ALLOW_KEY, ArmrGeneralConstants.DETECT_KEY, ArmrGeneralConstants.PROTECT_KEY
    );

    public ArmrSocketActionValidator(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.SOCKET );
    }

    @Override
    protected ArmrActionTarget lookForActionTarget(ArmrConstant name) {
        ArmrActionTarget target = ArmrActionTarget.fromConstant(name);
        if(target == ArmrActionTarget.CONNECTION) {
            return target;
        }
        return null;
    }

    @Override
    protected ArmrList validateAttributeConfigMap(ArmrObject targetObjValue, ArmrActionAttribute attributeType) throws InvalidArmrRuleException {
        // Any constant passes, and no attribute settings are kept: the result is always the shared
        // empty list.
        if(!(targetObjValue instanceof ArmrConstant)) {
            throw new InvalidArmrRuleException( "action target attribute \"" + attributeType + "\" must be a constant");
        }
        return ArmrList.EMPTY;
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return SUPPORTED_ACTIONS;
    }
}
