package renlera.impl.sql.validators.v2;

import renlera.api.ArmrObject;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.constants.ArmrSqlConstants;
import renlera.impl.core.ArmrRuleBuilder;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrInputValidator;
import renlera.impl.core.validation.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.core.validation.TargetOSValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.sql.ArmrSqlRuleBuilder;
import renlera.impl.sql.validation.ArmrSqlActionValidator;
import renlera.impl.sql.validation.ArmrSqlInjectionTypeValidator;
import renlera.impl.sql.validation.ArmrSqlVendorValidator;

import java.util.Map;

/**
 * Handles the logic of parsing the tree of .armr files in compliance with 2.0 syntax. This class is used
 * as the entry point to parse the tree. There is no need for other classes to access methods aside from
 * <code>validate()</code>.
 */
public class ArmrSqlValidator2_0 implements Validatable {

    /**
     * This is the object that is built with the parsed results. The order of calls is determined in the
     * <code>validate()</code> method.
     */
    protected final ArmrSqlRuleBuilder builder = new ArmrSqlRuleBuilder();

    private final ArmrRuleStructureValidator2_0Plus structureValidator;
    private final RuleNameValidator ruleNameValidator;
    private final ArmrSqlVendorValidator vendorValidator;
    private final ArmrInputValidator inputValidator;
    private final ArmrSqlInjectionTypeValidator injectionTypeValidator;
    private final ArmrSqlActionValidator actionValidator;
    private final TargetOSValidator targetOSValidator;

    /**
     * @param visitorSymbolTable This is simply the symbol table that is shared among the visitor elements. It
     *                           is used to get the validated ParseTreeVisitor results to populate new elements
     *                           of the rule syntax tree.
     */
    public ArmrSqlValidator2_0(Map<String, ArmrObject> visitorSymbolTable) {
        // The OS value is looked up inside the SQL_KEY entry of the symbol table, the same entry
        // the rule name is read from.
        targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(
                ArmrGeneralConstants.OS_KEY, visitorSymbolTable.get(ArmrSqlConstants.SQL_KEY.toString())));
        structureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.SQL);
        ruleNameValidator = new RuleNameValidator(visitorSymbolTable.get(ArmrSqlConstants.SQL_KEY.toString()));
        vendorValidator = new ArmrSqlVendorValidator(visitorSymbolTable);
        inputValidator = new ArmrInputValidator(visitorSymbolTable);
        injectionTypeValidator = new ArmrSqlInjectionTypeValidator(visitorSymbolTable);
        actionValidator = new ArmrSqlActionValidator(visitorSymbolTable);
    }

    /**
     * Checks the declarations first, then fills the builder field. Calling this twice reuses that
     * same builder.
     */
    @Override
    public ArmrRuleBuilder<? extends ArmrRule> validate() throws InvalidArmrRuleException {
        // The structure validator receives the four validators before validateAllowedDeclarations
        // runs, so this call stays first.
        structureValidator.feedValidators(vendorValidator, inputValidator, injectionTypeValidator, actionValidator);
        structureValidator.validateAllowedDeclarations();
        // Each validator runs in this order. The first InvalidArmrRuleException stops the chain,
        // and the later values are never added to the builder.
        return builder.addRuleName(ruleNameValidator.validateRuleName())
                .addVendor(vendorValidator.validateVendor())
                .addDataInput(inputValidator.validateDataInputs())
                .addInjectionType(injectionTypeValidator.validateInjectionType())
                .addAction(actionValidator.validateArmrAction())
                .addTargetOSList(targetOSValidator.validateTargetOSList());
    }
}
