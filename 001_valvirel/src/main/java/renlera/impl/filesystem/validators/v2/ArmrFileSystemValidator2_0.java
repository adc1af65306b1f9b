/*
 * Validates a file-system rule read from a visitor symbol table and collects the results into a
 * rule builder. The constructor gives every part validator the same table, while the rule-name and
 * target-OS validators read only the file-system entry. validate runs the structure check first,
 * then each part's check, then a cross-check, and only then fills the builder. Any failing step
 * throws InvalidArmrRuleException, and validate stops there.
 */
package renlera.impl.filesystem.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrAction;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.impl.constants.ArmrFileSystemConstants;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrInputValidator;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.core.validation.TargetOSValidator;
import renlera.impl.filesystem.ArmrFileSystemRuleBuilder;
import renlera.impl.filesystem.validation.ArmrFileSystemActionValidator;
import renlera.impl.filesystem.validation.ArmrFileSystemOperationValidator;
import renlera.impl.filesystem.validation.ArmrFileSystemStructureValidator;
import renlera.impl.filesystem.validation.ArmrTraversalValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;

import java.util.List;
import java.util.Map;

public class ArmrFileSystemValidator2_0 implements Validatable {

    /**
     * Created once per instance, and validate returns this same object.
     */
    protected final ArmrFileSystemRuleBuilder builder;
    private final TargetOSValidator targetOSValidator;
    private final ArmrFileSystemStructureValidator structureValidator;
    private final RuleNameValidator ruleNameValidator;
    private final ArmrFileSystemOperationValidator operationValidator;
    private final ArmrInputValidator inputValidator;
    private final ArmrTraversalValidator traversalValidator;
    private final ArmrFileSystemActionValidator actionValidator;

    public ArmrFileSystemValidator2_0(Map<String, ArmrObject> visitorSymbolTable) {
        builder = new ArmrFileSystemRuleBuilder();
        // Gets only the value named by the OS key inside the file-system entry, not the whole
        // symbol table.
        targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY,
                visitorSymbolTable.get(ArmrFileSystemConstants.FILESYSTEM_KEY.toString())));
        structureValidator = new ArmrFileSystemStructureValidator(visitorSymbolTable);
        ruleNameValidator = new RuleNameValidator(visitorSymbolTable.get(ArmrFileSystemConstants.FILESYSTEM_KEY.toString()));
        operationValidator = new ArmrFileSystemOperationValidator(visitorSymbolTable);
        inputValidator = new ArmrInputValidator(visitorSymbolTable);
        traversalValidator = new ArmrTraversalValidator(visitorSymbolTable);
        actionValidator = new ArmrFileSystemActionValidator(visitorSymbolTable);
    }

    public ArmrFileSystemRuleBuilder validate() throws InvalidArmrRuleException {
        // The structure validator receives the part validators before its declaration check and
        // cross-check are called on it.
        structureValidator.feedValidators(operationValidator, inputValidator, traversalValidator, actionValidator);
        structureValidator.validateAllowedDeclarations();
        ArmrFileSystemOperation operation = operationValidator.validateOperation();
        List<ArmrConstant> traversalOptions = traversalValidator.validateTraversalOptions();
        ArmrList inputs = inputValidator.validateDataInputs();
        ArmrAction action = actionValidator.validateArmrAction();
        ArmrList targetOSList = targetOSValidator.validateTargetOSList();
        // Runs after the four part checks because it needs each of their results; the target OS
        // list is not passed to it.
        structureValidator.crossValidate(operation, traversalOptions, inputs, action);
        // Paths are checked only here because they need both the operation and the target OS list,
        // so a bad name or path is reported only after every earlier check has passed.
        return builder.addRuleName(ruleNameValidator.validateRuleName())
                .addFileOperation(operation)
                .addFilePaths(operationValidator.validatePaths(operation, targetOSList))
                .addDataInputs(inputs)
                .addTraversalOptions(traversalOptions)
                .addAction(action)
                .addTargetOSList(targetOSList);
    }
}
