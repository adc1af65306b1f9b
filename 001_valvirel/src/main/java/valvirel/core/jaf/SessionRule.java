/*
 * Rule of type SESSION_PROTECT whose action is always ALLOW; only the parameter and Arm'R settings
 * vary.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

@Inaccessible
public final class SessionRule extends Rule {

    public SessionRule(final String parameter, final ArmrActionableRule param) {
        super(RuleType.SESSION_PROTECT, parameter, Action.ALLOW, param);
    }
    
}
