package renlera.impl.patch.validators.v1;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.patch.ArmrPatchType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.constants.ArmrPatchConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrCodeValidator2_0;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.core.validation.TargetOSValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.patch.ArmrPatchRuleBuilder;
import renlera.impl.patch.validation.ArmrFunctionValidatorUpTo2_0;
import renlera.impl.patch.validation.ArmrLocationValidator;
import renlera.impl.patch.validation.ArmrPatchStructureValidator;

import java.util.Map;

/**
 * Validator for patch rules:
 * <pre>
 * patch("name"):
 *   function("pkg/Cls.method(I)V", checksums: ["..."])
 *   entry()                             # one location, see ArmrLocationValidator
 *   code(language: java):
 *     ...
 *   endcode
 * endpatch
 * </pre>
 * Later versions replace the function, location and code validators.
 */
public class ArmrPatchValidator1_1 implements Validatable {

    protected final ArmrPatchRuleBuilder builder = new ArmrPatchRuleBuilder();
    protected final Map<String, ArmrObject> visitorSymbolTable;
    protected ArmrPatchType rulePatchType;
    protected ArmrFunctionValidatorUpTo2_0 functionValidator;
    protected ArmrLocationValidator locationValidator;
    protected ArmrCodeValidator2_0 codeValidator;

    private final ArmrPatchStructureValidator structureValidator;
    private final RuleNameValidator ruleNameValidator;
    private final TargetOSValidator targetOSValidator;

    public ArmrPatchValidator1_1(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
        ArmrObject ruleObject = visitorSymbolTable.get(ArmrPatchConstants.PATCH_KEY.toString());
        this.structureValidator = new ArmrPatchStructureValidator(visitorSymbolTable);
        this.ruleNameValidator = new RuleNameValidator(ruleObject);
        this.targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, ruleObject));
        this.functionValidator = new ArmrFunctionValidatorUpTo2_0(visitorSymbolTable.get(ArmrPatchConstants.FUNCTION_KEY.toString()));
        this.locationValidator = new ArmrLocationValidator(visitorSymbolTable);
        this.codeValidator = new ArmrCodeValidator2_0(
                visitorSymbolTable.get(ArmrGeneralConstants.CODE_KEY.toString()),
                visitorSymbolTable.get(ArmrGeneralConstants.SOURCE_CODE_KEY.toString()));
    }

    @Override
    public ArmrPatchRuleBuilder validate() throws InvalidArmrRuleException {
        rulePatchType = structureValidator.validatePatchStructure();
        return builder.addRuleName(ruleNameValidator.validateRuleName())
                .addFunctionName(functionValidator.validateFunctionString())
                .addChecksums(validateChecksums())
                .addCode(codeValidator.validateCode())
                .addLocationParameter(locationValidator.validateLocationSpecifier(rulePatchType))
                .addTargetOSList(targetOSValidator.validateTargetOSList());
    }

    private ArmrList validateChecksums() throws InvalidArmrRuleException {
        ArmrObject checksums = ArmrInterpreterUtils.findArmrNamedValue(ArmrPatchConstants.CHECKSUMS_KEY,
                visitorSymbolTable.get(ArmrPatchConstants.FUNCTION_KEY.toString()));
        if (checksums == null) {
            return ArmrList.EMPTY;
        }
        if (checksums instanceof ArmrList) {
            boolean allStrings = true;
            for (ArmrObject checksum : ((ArmrList) checksums).getArmrObjects()) {
                allStrings &= checksum instanceof ArmrString;
            }
            if (allStrings) {
                return (ArmrList) checksums;
            }
        }
        throw new InvalidArmrRuleException("\"" + ArmrPatchConstants.CHECKSUMS_KEY + "\" must be a list of strings");
    }
}
