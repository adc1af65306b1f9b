/*
 * Checks the parsed symbols of a socket rule and, if they pass, fills a rule builder from them.
 * The constructor sets up one validator per concern, and the name and target-OS validators read
 * the entry stored under the socket key. validate() runs them in a fixed order: structure first,
 * then operation and action, then a cross-check of both. Only after all of these does it add the
 * name, operation, action and target-OS list to the builder.
 */
package renlera.impl.socket.validators.v2;

import renlera.api.ArmrObject;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrRule;
import renlera.api.socket.ArmrSocketOperation;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.constants.ArmrSocketConstants;
import renlera.impl.core.ArmrRuleBuilder;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.core.validation.TargetOSValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.socket.ArmrSocketRuleBuilder;
import renlera.impl.socket.validation.ArmrSocketActionValidator;
import renlera.impl.socket.validation.ArmrSocketOperationValidator;
import renlera.impl.socket.validation.ArmrSocketStructureValidator;

import java.util.Map;

public class ArmrSocketValidator2_1 implements Validatable {

    /**
     * Created once per instance; validate() adds the checked parts to it and returns it.
     */
    protected final ArmrSocketRuleBuilder builder;
    private final TargetOSValidator targetOSValidator;
    private final ArmrSocketStructureValidator structureValidator;
    private final RuleNameValidator ruleNameValidator;

    private final ArmrSocketOperationValidator operationValidator;
    private final ArmrSocketActionValidator actionValidator;

    public ArmrSocketValidator2_1(Map<String, ArmrObject> visitorSymbolTable) {
        this.builder = new ArmrSocketRuleBuilder();

        // The OS value is looked up in the socket entry here, at construction, not when validate()
        // runs.
        this.targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, visitorSymbolTable.get(ArmrSocketConstants.SOCKET_KEY.toString())));
        this.structureValidator = new ArmrSocketStructureValidator(visitorSymbolTable);
        this.ruleNameValidator = new RuleNameValidator(visitorSymbolTable.get(ArmrSocketConstants.SOCKET_KEY.toString()));

        this.operationValidator = new ArmrSocketOperationValidator(visitorSymbolTable);
        this.actionValidator = new ArmrSocketActionValidator(visitorSymbolTable);
    }

    @Override
    public ArmrRuleBuilder<? extends ArmrRule> validate() throws InvalidArmrRuleException {

        // The structure validator is given the operation and action validators before it checks
        // declarations.
        structureValidator.feedValidators(operationValidator, actionValidator);
        structureValidator.validateAllowedDeclarations();

        ArmrSocketOperation operation = operationValidator.validateOperation();
        ArmrAction action = actionValidator.validateArmrAction();
        // Needs both results, so it runs only after the operation and action have been validated.
        structureValidator.crossValidate(operation, action);

        // The rule name and target-OS list are checked only here, so an exception from any earlier
        // step stops validate() before the builder is filled.
        return builder.addRuleName(ruleNameValidator.validateRuleName())
                .addSocketOperation(operation)
                .addAction(action)
                .addTargetOSList(targetOSValidator.validateTargetOSList());
    }

}
