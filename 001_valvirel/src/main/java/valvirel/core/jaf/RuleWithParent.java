package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

/**
 * Rule that keeps a reference to its parent rule.
 */
public class RuleWithParent extends Rule {
    
    /**
     * The parent rule; this rule itself if there is no parent.
     */
    private final Rule parentRule;
    
    /**
     * Name of the Arm'R rule this rule belongs to.
     */
    private final String armrRuleName;
    
    /**
     * With parameter "b", a parent whose parameter is "a" and no Arm'R rule, the Arm'R rule name
     * becomes "a".
     */
    protected RuleWithParent(RuleType type, String parameter,
            Action action, Rule oldRule, ArmrActionableRule param) {
        super(type, parameter, action, param);
        this.parentRule = validateParentRule(oldRule);
        
        // determine the armrRuleName:
        // 1. If we have an ArmrActionableRule, use its name
        // 2. Otherwise, if there is a parent rule, use its parameter
        // 3. Otherwise, use our own parameter
        this.armrRuleName
                = (param != null) ? param.getRuleName().toString()
                : oldRule != null ? oldRule.parameter
                : parameter;
        
    }

    @Override
    protected String getArmrRuleName() {
        return armrRuleName;
    }
    
    /**
     * A root rule is its own parent, so getParentRule never returns null.
     */
    private Rule validateParentRule(final Rule parent) {
        // In case the parent is null,
        // the next parent is ourself
        if (parent == null) {
            return this;
        }
        // the parent is the parent:
        return parent;
    }
    
    public Rule getParentRule() {
        return parentRule;
    }
    
}
