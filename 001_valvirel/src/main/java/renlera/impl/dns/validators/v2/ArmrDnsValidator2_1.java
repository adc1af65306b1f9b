/*
 * Validates a DNS rule read from the visitor's symbol table and fills an ArmrDnsRuleBuilder with
 * the rule name, lookup target, action and target OS list. The constructor takes the DNS and
 * lookup entries out of the table and gives each one to its own sub-validator. validate() first
 * feeds the lookup and action validators to the structure validator and checks the allowed
 * declarations. It then chains each sub-validator's result into the builder.
 */
package renlera.impl.dns.validators.v2;

import renlera.api.ArmrObject;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrDnsConstants;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.ArmrRuleBuilder;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.core.validation.TargetOSValidator;
import renlera.impl.dns.ArmrDnsRuleBuilder;
import renlera.impl.dns.validation.ArmrDnsActionValidator;
import renlera.impl.dns.validation.DnsLookupValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;

import java.util.Map;

public class ArmrDnsValidator2_1 implements Validatable {

    protected final ArmrDnsRuleBuilder builder = new ArmrDnsRuleBuilder();

    private final TargetOSValidator targetOSValidator;
    private final ArmrRuleStructureValidator2_0Plus structureValidator;
    private final RuleNameValidator ruleNameValidator;
    private final DnsLookupValidator lookupValidator;
    private final ArmrDnsActionValidator actionValidator;

    public ArmrDnsValidator2_1(Map<String, ArmrObject> visitorSymbolTable) {
        // The OS list is read as a named value inside the DNS entry, not as a separate key of the
        // symbol table.
        targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(
                ArmrGeneralConstants.OS_KEY, visitorSymbolTable.get(ArmrDnsConstants.DNS_KEY.toString())));
        this.structureValidator= new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.DNS);
        this.ruleNameValidator = new RuleNameValidator(visitorSymbolTable.get(ArmrDnsConstants.DNS_KEY.toString()));
        this.lookupValidator = new DnsLookupValidator(visitorSymbolTable.get(ArmrDnsConstants.LOOKUP_KEY.toString()));
        this.actionValidator = new ArmrDnsActionValidator(visitorSymbolTable);
    }

    @Override
    public ArmrRuleBuilder<? extends ArmrRule> validate() throws InvalidArmrRuleException {
        // The lookup and action validators are fed before the declaration check so that the check
        // runs with them in place. If it throws InvalidArmrRuleException, no builder method is
        // reached.
        structureValidator.feedValidators(lookupValidator, actionValidator);
        structureValidator.validateAllowedDeclarations();
        return builder.addRuleName(ruleNameValidator.validateRuleName())
                .addLookupTarget(lookupValidator.validateTarget())
                .addAction(actionValidator.validateArmrAction())
                .addTargetOSList(targetOSValidator.validateTargetOSList());
    }
}
