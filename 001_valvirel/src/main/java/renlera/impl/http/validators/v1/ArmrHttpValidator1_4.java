package renlera.impl.http.validators.v1;

import renlera.api.ArmrObject;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.http.ArmrHttpInputValidation;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.constants.ArmrHttpConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.http.ArmrHttpRuleBuilder;
import renlera.impl.http.validation.ArmrHttpActionValidatorUpTo1_5;
import renlera.impl.http.validation.ArmrHttpInputValidationValidator;
import renlera.impl.http.validation.ArmrHttpStructureValidatorUpTo1_5;

import java.util.Map;

/**
 * Validator for ARMR 1.4 http rules, which only validate request input:
 * <pre>
 * http("name"):
 *   request()
 *   validate(parameters: ["id"], matchers: [integer])
 *   action(protect, message: "...", severity: High)
 * endhttp
 * </pre>
 */
@Deprecated
public class ArmrHttpValidator1_4 implements Validatable {

    protected final ArmrHttpRuleBuilder builder = new ArmrHttpRuleBuilder();
    protected final Map<String, ArmrObject> visitorSymbolTable;
    protected ArmrHttpActionValidatorUpTo1_5 actionValidator;

    private final ArmrHttpStructureValidatorUpTo1_5 structureValidator;
    private final RuleNameValidator ruleNameValidator;

    public ArmrHttpValidator1_4(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
        this.structureValidator = new ArmrHttpStructureValidatorUpTo1_5(visitorSymbolTable);
        this.ruleNameValidator = new RuleNameValidator(visitorSymbolTable.get(ArmrHttpConstants.HTTP_KEY.toString()));
        this.actionValidator = new ArmrHttpActionValidatorUpTo1_5(visitorSymbolTable.get(ArmrGeneralConstants.ACTION_KEY.toString()));
    }

    @Override
    public ArmrHttpRuleBuilder validate() throws InvalidArmrRuleException {
        structureValidator.validateHttpStructure();
        ArmrHttpInputValidation inputValidation = ArmrHttpInputValidationValidator.validate(
                visitorSymbolTable.get(ArmrHttpConstants.VALIDATE_KEY.toString()));
        actionValidator.setHttpValidationType(inputValidation.getType());
        return builder.addRuleName(ruleNameValidator.validateRuleName())
                .addSecurityFeature(ArmrHttpFeaturePattern.INPUT_VALIDATION)
                .addInputValidation(inputValidation)
                .addAction(actionValidator.validateArmrAction())
                .addTargetOSList(ArmrGeneralConstants.ANY_OPERATING_SYSTEM);
    }
}
