package renlera.api.core;

/**
 * A rule that carries an action, taken when the rule matches.
 */
public interface ArmrActionableRule extends ArmrRule {
    ArmrAction getAction();
}
