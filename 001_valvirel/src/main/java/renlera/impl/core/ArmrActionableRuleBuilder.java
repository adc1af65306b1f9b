package renlera.impl.core;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionableRule;

/**
 * Builder parts shared by the actionable rules; B is the concrete builder, so calls chain.
 */
public abstract class ArmrActionableRuleBuilder<T extends ArmrActionableRule, B extends ArmrActionableRuleBuilder<T, B>>
        extends ArmrRuleBuilder<T> {

    protected ArmrString ruleName;
    protected ArmrAction action;
    protected ArmrList targetOSList;

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    public B addRuleName(ArmrString ruleName) {
        this.ruleName = ruleName;
        return self();
    }

    public B addAction(ArmrAction action) {
        this.action = action;
        return self();
    }

    public B addTargetOSList(ArmrList targetOSList) {
        this.targetOSList = targetOSList;
        return self();
    }
}
