package renlera.impl.patch.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.patch.ArmrPatchType;
import renlera.impl.constants.ArmrPatchConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.patch.validation.signatures.SignatureValidatorFactory;

/**
 * This validator implements RenleRa's rules for the "function" and "language" fields from version 2.1.
 * <p>
 * "function" format must not be empty if provided.
 * For Java libraries, the "function" must additionally be a valid CALL signature.
 *
 * @see ArmrFunctionValidatorUpTo2_0
 */
public class ArmrFunctionValidator2_1 extends ArmrFunctionValidatorUpTo2_0 {

    /**
     * Creates an instance of {@link ArmrFunctionValidator2_1}
     *
     * @param functionObject the function object
     */
    public ArmrFunctionValidator2_1(final ArmrObject functionObject) {
        super(functionObject);
    }

    /**
     * Does not validate anything. {@link #validateFunctionString(ArmrConstant)} must be invoked instead
     * to verify, depending on the library's language, the function signature.
     *
     * @return always {@code null}
     */
    @Override
    public ArmrString validateFunctionString() {
        // This overload checks nothing, so 2.1 callers must use the language overload to get any
        // validation.
        return null;
    }

    /**
     * Validates the "function" format.
     *
     * @param language the library's language
     * @return if exists, the "function" signature as an instance of {@link ArmrString}, otherwise {@code null}
     * @throws InvalidArmrRuleException if the "function" format is not valid
     */
    public ArmrString validateFunctionString(final ArmrConstant language) throws InvalidArmrRuleException {
        // Calls the parent body through super, so the non-empty check still runs. Calling the
        // overridden method here would just return null.
        final ArmrString functionArmrString = super.validateFunctionString();
        // Comparing from the constant side means a null language skips the signature check.
        if (ArmrPatchConstants.JAVA_KEY.equals(language)) {
            // Java functions must parse as a CALL-type signature.
            SignatureValidatorFactory.createSignatureValidator(functionArmrString.toString(), ArmrPatchType.CALL).validate();
        }
        return functionArmrString;
    }
}
