package renlera.impl.core;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionableRule;
import renlera.utils.ObjectUtils;

public abstract class ArmrActionableRuleBase extends ArmrRuleBase implements ArmrActionableRule {

    private final ArmrAction action;

    protected ArmrActionableRuleBase(ArmrString appName, ArmrString ruleName, ArmrAction action, ArmrList targetOSList) {
        super(appName, ruleName, targetOSList);
        this.action = action;
    }

    @Override
    public ArmrAction getAction() {
        return action;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ObjectUtils.equals(action, ((ArmrActionableRuleBase) o).action);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(super.hashCode(), action);
    }
}
