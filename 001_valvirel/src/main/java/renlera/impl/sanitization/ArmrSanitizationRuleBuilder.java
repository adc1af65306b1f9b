package renlera.impl.sanitization;

import renlera.api.ArmrString;
import renlera.api.sanitization.ArmrSanitization;
import renlera.api.sanitization.ArmrUndetermined;
import renlera.impl.core.ArmrActionableRuleBuilder;

public class ArmrSanitizationRuleBuilder extends ArmrActionableRuleBuilder<ArmrSanitization, ArmrSanitizationRuleBuilder> {

    private ArmrUndetermined undetermined;

    public ArmrSanitizationRuleBuilder addUndetermined(ArmrUndetermined undetermined) {
        this.undetermined = undetermined;
        return this;
    }

    @Override
    public ArmrSanitization createArmrRule(ArmrString appName) {
        return new ArmrSanitizationImpl(appName, ruleName, action, targetOSList, undetermined);
    }
}
