package valvirel.core.armr;

import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;

/**
 * Base class for storing and committing rules of a single rule type.
 * Each implementation handles one type of rule.
 */
public abstract class ArmrRuleStorage<T extends ArmrRule> {
    protected final ArmrLogger logger;

    protected ArmrRuleStorage(ArmrLogger logger){
        // Fails at construction so that the shared logger never has to be null-checked by
        // subclasses.
        if (logger == null) {
            throw new NullPointerException("RuleLogger cannot be null");
        }
        this.logger = logger;
    }

    public abstract boolean addRule(T rule);

    /**
     * ArmrRules commits only non-empty storages.
     */
    public abstract boolean isEmpty();

    public abstract ArmrRuleType getRuleType();

    /**
     * ArmrRules treats false as a failed commit and puts the previous cycle's storage for this
     * type back into the active set.
     */
    public abstract boolean commit();

    /**
     * ArmrRules calls this on the storage being replaced.
     */
    public abstract void clear();


    public ArmrLogger getLogger() {
        return logger;
    }
}
