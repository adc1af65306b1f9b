package renlera.impl.process.validators.v2;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.constants.ArmrProcessConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrPathValidator;
import renlera.impl.core.validation.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.core.validation.TargetOSValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.process.ArmrProcessRuleBuilder;
import renlera.impl.process.validation.ArmrProcessActionValidator;
import renlera.impl.process.validation.ArmrProcessOperationValidator;

import java.util.Map;

/**
 * <p>Type specific validator for the ARMR Process rule composed of a set of common validators.</p>
 */
public class ArmrProcessValidator2_0 implements Validatable {

    /**
     * Each validator owns one builder, and validate() returns this same object rather than a copy.
     */
    protected final ArmrProcessRuleBuilder builder = new ArmrProcessRuleBuilder();
    private final TargetOSValidator targetOSValidator;
    private final ArmrRuleStructureValidator2_0Plus structureValidator;
    private final RuleNameValidator ruleNameValidator;
    private final ArmrProcessOperationValidator operationValidator;
    private final ArmrPathValidator pathValidator;
    private final ArmrProcessActionValidator actionValidator;

    public ArmrProcessValidator2_0(Map<String, ArmrObject> visitorSymbolTable) {
        // With no process entry in the symbol table this is null, and it is passed on unchanged to
        // the OS and rule-name validators.
        ArmrObject processRuleObject = visitorSymbolTable.get(ArmrProcessConstants.PROCESS_KEY.toString());

        targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY,
                processRuleObject));
        structureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.PROCESS);
        ruleNameValidator = new RuleNameValidator(processRuleObject);
        operationValidator = new ArmrProcessOperationValidator(visitorSymbolTable);
        pathValidator = new ArmrPathValidator(visitorSymbolTable);
        actionValidator = new ArmrProcessActionValidator(visitorSymbolTable);
    }

    /**
     * Validates the fields unique or shared with the ARMR Process rule, adds the data to the rule builder, and returns it.
     *
     * @return non-null ArmrProcessRuleBuilder with all allowed fields set.
     * @throws InvalidArmrRuleException when the fields are not valid.
     */
    public ArmrProcessRuleBuilder validate() throws InvalidArmrRuleException {
        // Feed the structure validator - This guarantees that only legal operations are passed to the ARMR rule
        structureValidator.feedValidators(operationValidator, actionValidator);
        structureValidator.validateAllowedDeclarations();
        // Ensure that the ARMR Process rule has an execute declaration
        operationValidator.checkExecuteOperation();
        // The OS list is validated once and reused: it is stored in the builder and also used to
        // check the execute paths against the same platforms.
        ArmrList targetOSList = targetOSValidator.validateTargetOSList();

        // Fields are added in this order. Any InvalidArmrRuleException stops the chain, so the
        // path and action checks run only after the rule-name check succeeds.
        return builder
                .addTargetOSList(targetOSList)
                .addRuleName(ruleNameValidator.validateRuleName())
                .addProcessList(pathValidator.validatePaths(ArmrProcessConstants.EXECUTE_KEY, targetOSList))
                .addAction(actionValidator.validateArmrAction());
    }
}
