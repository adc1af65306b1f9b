package renlera.impl.core;

import renlera.api.core.ArmrRule;

/**
 * Validates the symbol table of one rule and returns the builder that creates the rule.
 */
public interface Validatable {
    ArmrRuleBuilder<? extends ArmrRule> validate() throws InvalidArmrRuleException;
}
