/*
 * Adds no behaviour to Rule; the constructor passes null, ignoring armrRule.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrRule;

public final class UnsupportedRule extends Rule {

    public UnsupportedRule(RuleType type, String parameter, Action action, ArmrRule armrRule) {
        super(type, parameter, action, null);
    }

}
