package renlera.impl.core.validation;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrSeverity;
import renlera.impl.core.ArmrActionImpl;
import renlera.impl.core.ArmrActionWithAttributeImpl;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.Map;

/**
 * An action whose parameters may name a target with an attribute:
 * protect(connection: secure) or correct(http-response: {set-header: {X-Frame-Options: "DENY"}}).
 * Without a target it is a plain action.
 */
public abstract class ArmrActionWithAttributeValidator extends ArmrActionValidator2_0Plus {

    protected ArmrActionWithAttributeValidator(Map<String, ArmrObject> visitorSymbolTable, ArmrRuleType ruleType) {
        super(visitorSymbolTable, ruleType);
    }

    /**
     * @return the target of that name this rule accepts, null otherwise
     */
    protected abstract ArmrActionTarget lookForActionTarget(ArmrConstant name);

    /**
     * @param targetObjValue the attribute's value: the attribute constant itself, or the value
     *                       given to it in a dictionary
     */
    protected abstract ArmrList validateAttributeConfigMap(ArmrObject targetObjValue, ArmrActionAttribute attributeType)
            throws InvalidArmrRuleException;

    @Override
    protected ArmrAction createAction(ArmrActionType actionType, ArmrString message, ArmrSeverity severity,
                                      ArmrBoolean shouldLog, ArmrObject[] entries) throws InvalidArmrRuleException {
        for (ArmrObject entry : entries) {
            if (!(entry instanceof ArmrNamedValue)) {
                continue;
            }
            ArmrActionTarget target = lookForActionTarget(((ArmrNamedValue) entry).getName());
            if (target == null) {
                continue;
            }
            ArmrObject value = ((ArmrNamedValue) entry).getArmrObject();
            ArmrObject attributeValue = value;
            ArmrActionAttribute attribute = null;
            if (value instanceof ArmrConstant) {
                attribute = ArmrActionAttribute.fromConstant((ArmrConstant) value);
            } else if (value instanceof ArmrList && ((ArmrList) value).size() == 1
                    && ((ArmrList) value).getArmrObject(0) instanceof ArmrNamedValue) {
                ArmrNamedValue attributeEntry = (ArmrNamedValue) ((ArmrList) value).getArmrObject(0);
                attribute = ArmrActionAttribute.fromConstant(attributeEntry.getName());
                attributeValue = attributeEntry.getArmrObject();
            }
            if (attribute == null) {
                throw new InvalidArmrRuleException("unknown attribute for action target \"" + target + "\": " + value);
            }
            return new ArmrActionWithAttributeImpl(actionType, message, severity, shouldLog, target, attribute,
                    validateAttributeConfigMap(attributeValue, attribute));
        }
        return new ArmrActionImpl(actionType, message, severity, shouldLog);
    }
}
