/*
 * Extends the up-to-2.0 patch validation with 2.1 function and location checks. The constructor
 * swaps in 2.1 validators, and validate reuses the inherited checks before adding a function name
 * and a location parameter to the same builder. validate casts the shared validator fields to the
 * 2.1 types, so the constructor must install them first.
 */
package renlera.impl.patch.validators.v2;

import renlera.api.ArmrObject;
import renlera.impl.constants.ArmrPatchConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.patch.ArmrPatchRuleBuilder;
import renlera.impl.patch.validation.ArmrFunctionValidator2_1;
import renlera.impl.patch.validation.ArmrLocationValidator2_1;

import java.util.Map;

/**
 * <p>ArmrPatchValidator for ARMR 2.1 and above</p>
 */
public class ArmrPatchValidator2_1 extends ArmrPatchValidatorUpTo2_0 {
    public ArmrPatchValidator2_1(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);

        // Overrides the validators set by the parent constructors. Assigning any other type here
        // would make the casts in validate throw ClassCastException.
        super.functionValidator = new ArmrFunctionValidator2_1(visitorSymbolTable.get(ArmrPatchConstants.FUNCTION_KEY.toString()));
        super.locationValidator = new ArmrLocationValidator2_1(visitorSymbolTable);
    }

    @Override
    public ArmrPatchRuleBuilder validate() throws InvalidArmrRuleException {
        // All inherited checks run first. If any of them throws, the 2.1 additions are never
        // applied.
        super.validate();

        builder.addFunctionName(
                ((ArmrFunctionValidator2_1) super.functionValidator).validateFunctionString(builder.getArmrCode().getLanguage())
        );

        // The location specifier is checked against the patch type held by the superclass and
        // against the language of the builder's code.
        builder.addLocationParameter(
                ((ArmrLocationValidator2_1) super.locationValidator).validateLocationSpecifier(
                        super.rulePatchType, builder.getArmrCode().getLanguage()
                )
        );

        return builder;
    }
}
