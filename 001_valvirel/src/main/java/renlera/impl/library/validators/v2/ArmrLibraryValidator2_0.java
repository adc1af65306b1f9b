/*
 * Checks a LIBRARY model held in the visitor's symbol table against the 2.0 rules and, if it
 * passes, fills a rule builder with its name, library paths, action and target OS list. The
 * constructor builds every sub-validator over the same symbol table. validate then runs them in a
 * fixed order and returns the builder. Any InvalidArmrRuleException from a check ends the run
 * before the builder is returned.
 */
package renlera.impl.library.validators.v2;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.constants.ArmrLibraryConstants;
import renlera.impl.core.ArmrRuleBuilder;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrPathValidator;
import renlera.impl.core.validation.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.core.validation.TargetOSValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.library.ArmrLibraryRuleBuilder;
import renlera.impl.library.validation.ArmrLibraryActionValidator;
import renlera.impl.library.validation.ArmrLibraryOperationValidator;

import java.util.Map;

/**
 * Used to validate ARMR models of type LIBRARY that use the 2.0 specification.
 */
public class ArmrLibraryValidator2_0 implements Validatable {
    /**
     * One builder is made per validator, and each validate call fills and returns this same
     * instance.
     */
    protected final ArmrLibraryRuleBuilder builder;
    private final RuleNameValidator ruleNameValidator;
    private final ArmrLibraryOperationValidator operationValidator;
    private final ArmrRuleStructureValidator2_0Plus libraryStructureValidator;
    private final ArmrPathValidator pathValidator;
    private final ArmrLibraryActionValidator actionValidator;
    private final TargetOSValidator targetOSValidator;

    public ArmrLibraryValidator2_0(Map<String, ArmrObject> visitorSymbolTable) {
        this.builder = new ArmrLibraryRuleBuilder();
        // The target OS and the rule name are both read from the entry stored under the library
        // key. The OS value is looked up by name inside that entry.
        this.targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY,
                visitorSymbolTable.get(ArmrLibraryConstants.LIBRARY_KEY.toString())));
        this.libraryStructureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.LIBRARY);
        this.ruleNameValidator = new RuleNameValidator(visitorSymbolTable.get(ArmrLibraryConstants.LIBRARY_KEY.toString()));
        this.operationValidator = new ArmrLibraryOperationValidator(visitorSymbolTable);
        this.pathValidator = new ArmrPathValidator(visitorSymbolTable);
        this.actionValidator = new ArmrLibraryActionValidator(visitorSymbolTable);
    }

    @Override
    public ArmrRuleBuilder<? extends ArmrRule> validate() throws InvalidArmrRuleException {
        // The operation and action validators are handed over before the declaration check runs,
        // so that a model failing both checks is reported for its declarations before a missing
        // load.
        libraryStructureValidator.feedValidators(operationValidator, actionValidator);
        libraryStructureValidator.validateAllowedDeclarations();
        // This throws when the symbol table has no entry under the load key.
        operationValidator.checkLoadOperation();

        // The OS list is validated once and used twice, so the path check and the stored rule see
        // the same list.
        ArmrList targetOSList = targetOSValidator.validateTargetOSList();
        // Each validating call runs just before its value is added. If the paths or action check
        // fails, the values added before it stay in the builder.
        builder.addRuleName(ruleNameValidator.validateRuleName())
                .addLibraryList(pathValidator.validatePaths(ArmrLibraryConstants.LOAD_KEY, targetOSList))
                .addAction(actionValidator.validateArmrAction())
                .addTargetOSList(targetOSList);
        return builder;
    }
}
