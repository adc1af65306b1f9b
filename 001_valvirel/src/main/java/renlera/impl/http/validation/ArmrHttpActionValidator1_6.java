/*
 * Extends the up-to-1.5 action validator by adding one check for method validation. The action
 * type must be in the shared CSRF-and-method list before the inherited checks run.
 */
package renlera.impl.http.validation;

import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionType;
import renlera.api.http.ArmrHttpValidationType;
import renlera.impl.constants.ArmrHttpConstants;
import renlera.impl.core.InvalidArmrRuleException;

@Deprecated
public class ArmrHttpActionValidator1_6 extends ArmrHttpActionValidatorUpTo1_5 {

    public ArmrHttpActionValidator1_6(ArmrObject actionValuesList) {
        super(actionValuesList);
    }

    @Override
    public ArmrActionType validateActionType(ArmrString actionTypeString) throws InvalidArmrRuleException {

        // Only the METHOD validation type gets this narrower check. Because it runs before the
        // call to super, both checks must accept the action type.
        if (httpValidationType == ArmrHttpValidationType.METHOD) {
            validateHttpActionType(actionTypeString,
                    ArmrHttpConstants.HTTP_CSRF_AND_METHOD_VALIDATION_SUPPORTED_ACTION_TYPES);
        }

        return super.validateActionType(actionTypeString);
    }
}
