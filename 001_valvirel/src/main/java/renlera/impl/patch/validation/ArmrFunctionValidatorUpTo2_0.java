package renlera.impl.patch.validation;

import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.impl.constants.ArmrPatchConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.ArmrValidatorBase;

/**
 * This validator implements RenleRa's rules for the "function" field up to version 2.0.
 * <p>
 * "function" format must not be empty when present.
 *
 * @see ArmrFunctionValidator2_1
 */
public class ArmrFunctionValidatorUpTo2_0 extends ArmrValidatorBase {

    /**
     * Creates an instance of {@link ArmrFunctionValidatorUpTo2_0}
     *
     * @param functionObject the function object
     */
    public ArmrFunctionValidatorUpTo2_0(final ArmrObject functionObject) {
        super(functionObject);
    }

    /**
     * Validates the "function" format.
     *
     * @return if exists, the "function" signature as an instance of {@link ArmrString}, otherwise {@code null}
     * @throws InvalidArmrRuleException if the "function" format is not valid
     */
    @Deprecated
    public ArmrString validateFunctionString() throws InvalidArmrRuleException {
        // The quoted field name labels the failure in error messages. The 2.1 validator reaches
        // this body through super, so changes here apply there too.
        return validateIsNotEmptyString("\"" + ArmrPatchConstants.FUNCTION_KEY + "\" declaration");
    }
}
