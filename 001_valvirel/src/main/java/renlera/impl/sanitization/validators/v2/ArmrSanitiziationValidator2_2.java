package renlera.impl.sanitization.validators.v2;

import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.constants.ArmrSanitizationConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.core.validation.TargetOSValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.sanitization.ArmrSanitizationRuleBuilder;

import java.util.Map;

/**
 * Validator for sanitization rules, used for every version from v2_2 on.
 */
public class ArmrSanitiziationValidator2_2 implements Validatable {

    protected final ArmrSanitizationRuleBuilder builder = new ArmrSanitizationRuleBuilder();

    private final TargetOSValidator targetOSValidator;
    private final ArmrRuleStructureValidator2_0Plus structureValidator;
    private final RuleNameValidator ruleNameValidator;
    private final UndeterminedValidator2_2 undeterminedValidator;
    private final ArmrSanitizationActionValidator actionValidator;

    public ArmrSanitiziationValidator2_2(Map<String, ArmrObject> visitorSymbolTable) {
        ArmrObject ruleObject = visitorSymbolTable.get(ArmrSanitizationConstants.SANITIZATION_KEY.toString());
        targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, ruleObject));
        structureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.SANITIZATION);
        ruleNameValidator = new RuleNameValidator(ruleObject);
        undeterminedValidator = new UndeterminedValidator2_2(visitorSymbolTable);
        actionValidator = new ArmrSanitizationActionValidator(visitorSymbolTable);
    }

    @Override
    public ArmrSanitizationRuleBuilder validate() throws InvalidArmrRuleException {
        structureValidator.feedValidators(undeterminedValidator, actionValidator);
        structureValidator.validateAllowedDeclarations();
        return builder.addRuleName(ruleNameValidator.validateRuleName())
                .addUndetermined(undeterminedValidator.validate())
                .addAction(actionValidator.validateArmrAction())
                .addTargetOSList(targetOSValidator.validateTargetOSList());
    }
}
