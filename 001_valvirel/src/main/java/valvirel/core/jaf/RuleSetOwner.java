package valvirel.core.jaf;

/**
 * Told about rule set changes by RuleSet; a dead container receives no tainting update.
 */
public interface RuleSetOwner {

    boolean containerIsDead();

    boolean isBooted();

    boolean isTaintingSupported();

    /**
     * @param value true means container supports tainting and the mode is enabled
     *              false means container supports tainting but the mode is disabled
     */
    boolean setTaintingEnabled(boolean value);
}
