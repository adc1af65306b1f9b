package renlera.impl.http.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionType;
import renlera.api.http.ArmrHttpValidationType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.ArmrActionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.ArmrActionValidator2_0Plus;

import java.util.Arrays;
import java.util.List;

/**
 * Reads the action(...) declaration of an ARMR 1.x http rule:
 * action(protect, message: "...", severity: High).
 */
@Deprecated
public class ArmrHttpActionValidatorUpTo1_5 {

    private static final List<ArmrConstant> SUPPORTED_ACTION_TYPES = Arrays.asList(
            ArmrGeneralConstants.ALLOW_KEY, ArmrGeneralConstants.DETECT_KEY, ArmrGeneralConstants.PROTECT_KEY);

    private final ArmrObject actionValuesList;
    /** The type the rule validates; some versions allow fewer actions for some types. */
    protected ArmrHttpValidationType httpValidationType;

    public ArmrHttpActionValidatorUpTo1_5(ArmrObject actionValuesList) {
        this.actionValuesList = actionValuesList;
    }

    public void setHttpValidationType(ArmrHttpValidationType httpValidationType) {
        this.httpValidationType = httpValidationType;
    }

    public ArmrAction validateArmrAction() throws InvalidArmrRuleException {
        if (!(actionValuesList instanceof ArmrList) || ((ArmrList) actionValuesList).isEmpty()
                || !(((ArmrList) actionValuesList).getArmrObject(0) instanceof ArmrConstant)) {
            throw new InvalidArmrRuleException("\"" + ArmrGeneralConstants.ACTION_KEY + "\" must start with one of " + SUPPORTED_ACTION_TYPES);
        }
        ArmrObject[] entries = ((ArmrList) actionValuesList).getArmrObjects();
        ArmrActionType actionType = validateActionType(((ArmrConstant) entries[0]).asArmrString());
        return new ArmrActionImpl(actionType, ArmrActionValidator2_0Plus.validateMessage(entries),
                ArmrActionValidator2_0Plus.validateSeverity(entries), ArmrActionValidator2_0Plus.validateLog(entries));
    }

    public ArmrActionType validateActionType(ArmrString actionTypeString) throws InvalidArmrRuleException {
        validateHttpActionType(actionTypeString, SUPPORTED_ACTION_TYPES);
        return ArmrActionType.fromConstant(new ArmrConstant(actionTypeString.toString()));
    }

    protected void validateHttpActionType(ArmrString actionTypeString, List<ArmrConstant> supportedActionTypes)
            throws InvalidArmrRuleException {
        if (!supportedActionTypes.contains(new ArmrConstant(actionTypeString.toString()))) {
            throw new InvalidArmrRuleException("unsupported action \"" + actionTypeString + "\""
                    + (httpValidationType == null ? "" : " for " + httpValidationType + " validation")
                    + ", must be one of " + supportedActionTypes);
        }
    }
}
