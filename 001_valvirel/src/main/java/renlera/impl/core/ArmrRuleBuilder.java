package renlera.impl.core;

import renlera.api.ArmrString;
import renlera.api.core.ArmrRule;

/**
 * Collects the validated parts of one rule and creates it.
 */
public abstract class ArmrRuleBuilder<T extends ArmrRule> {

    public abstract T createArmrRule(ArmrString appName);
}
