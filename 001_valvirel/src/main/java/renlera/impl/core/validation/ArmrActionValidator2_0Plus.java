package renlera.impl.core.validation;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrSeverity;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.ArmrActionImpl;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.Map;

/**
 * Reads the action declaration of a rule, e.g. protect(message: "blocked", severity: High).
 * Exactly one of the keys from allowedKeys() must be declared. message defaults to an empty
 * string, severity to Low, log (on/off) to on.
 */
public abstract class ArmrActionValidator2_0Plus implements FirstClassRuleObjectValidator {

    protected final Map<String, ArmrObject> visitorSymbolTable;
    protected final ArmrRuleType ruleType;

    protected ArmrActionValidator2_0Plus(Map<String, ArmrObject> visitorSymbolTable, ArmrRuleType ruleType) {
        this.visitorSymbolTable = visitorSymbolTable;
        this.ruleType = ruleType;
    }

    public ArmrAction validateArmrAction() throws InvalidArmrRuleException {
        ArmrConstant actionKey = null;
        for (ArmrConstant key : allowedKeys()) {
            if (visitorSymbolTable.containsKey(key.toString())) {
                if (actionKey != null) {
                    throw new InvalidArmrRuleException(ruleType + " rule must declare only one action of " + allowedKeys());
                }
                actionKey = key;
            }
        }
        if (actionKey == null) {
            throw new InvalidArmrRuleException(ruleType + " rule must declare one action of " + allowedKeys());
        }
        ArmrObject parameters = visitorSymbolTable.get(actionKey.toString());
        ArmrObject[] entries = parameters instanceof ArmrList ? ((ArmrList) parameters).getArmrObjects() : new ArmrObject[0];
        return createAction(ArmrActionType.fromConstant(actionKey), validateMessage(entries),
                validateSeverity(entries), validateLog(entries), entries);
    }

    /**
     * Builds the action from its validated parts; the entries are the action's parameters.
     */
    protected ArmrAction createAction(ArmrActionType actionType, ArmrString message, ArmrSeverity severity,
                                      ArmrBoolean shouldLog, ArmrObject[] entries) throws InvalidArmrRuleException {
        return new ArmrActionImpl(actionType, message, severity, shouldLog);
    }

    protected static ArmrObject findNamedValue(ArmrConstant name, ArmrObject[] entries) {
        for (ArmrObject entry : entries) {
            if (entry instanceof ArmrNamedValue && ((ArmrNamedValue) entry).getName().equals(name)) {
                return ((ArmrNamedValue) entry).getArmrObject();
            }
        }
        return null;
    }

    public static ArmrString validateMessage(ArmrObject[] entries) throws InvalidArmrRuleException {
        ArmrObject message = findNamedValue(ArmrGeneralConstants.MESSAGE_KEY, entries);
        if (message == null) {
            return new ArmrString("");
        }
        if (!(message instanceof ArmrString)) {
            throw new InvalidArmrRuleException("action \"" + ArmrGeneralConstants.MESSAGE_KEY + "\" must be a string");
        }
        return (ArmrString) message;
    }

    public static ArmrSeverity validateSeverity(ArmrObject[] entries) throws InvalidArmrRuleException {
        ArmrObject severity = findNamedValue(ArmrGeneralConstants.SEVERITY_KEY, entries);
        if (severity == null) {
            return ArmrSeverity.LOW;
        }
        ArmrSeverity value = severity instanceof ArmrConstant ? ArmrSeverity.fromConstant((ArmrConstant) severity) : null;
        if (value == null) {
            throw new InvalidArmrRuleException("action \"" + ArmrGeneralConstants.SEVERITY_KEY + "\" must be one of "
                    + java.util.Arrays.toString(ArmrSeverity.values()));
        }
        return value;
    }

    public static ArmrBoolean validateLog(ArmrObject[] entries) throws InvalidArmrRuleException {
        ArmrObject log = findNamedValue(ArmrGeneralConstants.LOG_KEY, entries);
        if (log == null || ArmrGeneralConstants.ON_KEY.equals(log)) {
            return ArmrBoolean.TRUE;
        }
        if (ArmrGeneralConstants.OFF_KEY.equals(log)) {
            return ArmrBoolean.FALSE;
        }
        throw new InvalidArmrRuleException("action \"" + ArmrGeneralConstants.LOG_KEY + "\" must be "
                + ArmrGeneralConstants.ON_KEY + " or " + ArmrGeneralConstants.OFF_KEY);
    }
}
