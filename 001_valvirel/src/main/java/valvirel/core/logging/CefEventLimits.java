package valvirel.core.logging;

import renlera.api.core.ArmrRule;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.Flag;

/**
 * Common Event Count limiter implementation.
 * The purpose of the class is to track count of Common Events which are
 * coming from rules execution in a limited time period
 *
 */
public final class CefEventLimits {

    /**
     * Read once when the class is initialized. Later flag changes are not seen.
     */
    protected final static int MAX_EVENTS_PER_RULE = Flag.getInteger("com.obnonex.MaxEventsPerRule");
    protected final static int MAX_EVENTS_DELAY = Flag.getInteger("com.obnonex.MaxEventsDelay");

    /**
     * Built even when limits are off. It is only used by threshold notices.
     */
    static final String THRESHOLD_REACHED_MESSAGE = "Events count reached " + MAX_EVENTS_PER_RULE
            + " threshold. Events delivery will resume after " + MAX_EVENTS_DELAY + " seconds.";

    /**
     * Limiting is on only if the user set both flags. One flag alone leaves it off.
     */
    private static final boolean ARE_LIMITS_SET = Flag.isSpecifiedByUser("com.obnonex.MaxEventsPerRule") &&
            Flag.isSpecifiedByUser("com.obnonex.MaxEventsDelay");
    private static final ArmrLogger ARMR_LOGGER = new ArmrLogger();
    private static final ConcurrentHashMap<ArmrRule, CefEventLimiter> ARMR_RULE_LIMITS
            = new ConcurrentHashMap<ArmrRule, CefEventLimiter>();

    /**
     * Clears data about CEF events for rules from the collection 
     * from the storage
     *
     * @param rules - collection of rules to be cleared
     */
    public static void clear(Collection<? extends ArmrRule> rules) {
        // With limits off the map is never filled, so there is nothing to clear.
        if (!ARE_LIMITS_SET) {
            return;
        }
        for (ArmrRule rule : rules) {
            clear(rule);
        }
    }

    /**
     * Clears data about CEF events for a particular rule from the storage
     *
     * @param rule - to be cleared
     */
    public static void clear(ArmrRule rule) {
        if (!ARE_LIMITS_SET || rule == null) {
            return;
        }
        // Dropping the limiter discards its count and cooldown. The rule's next event starts
        // fresh.
        ARMR_RULE_LIMITS.remove(rule);
    }

    /**
     * True if limits were reached.
     * Returns true if events limit was reached for rule
     * for particular moment in system time.
     * @return true if count of event generated for limited rule is above limit
     */
    public static boolean isAboveLimit(final ArmrRule actionableRule) {
        if (!ARE_LIMITS_SET) {
            return false;
        }

        // The lookup runs without the lock. A null rule throws NullPointerException, as
        // ConcurrentHashMap rejects null keys.
        CefEventLimiter limiter = ARMR_RULE_LIMITS.get(actionableRule);
        if (limiter == null) {
            synchronized (ARMR_RULE_LIMITS) {
                // The lock plus putIfAbsent keep a single limiter per rule, and the re-read
                // returns the one that was stored.
                ARMR_RULE_LIMITS.putIfAbsent(actionableRule,
                        CefEventLimiter.makeInstance(ARMR_LOGGER, actionableRule));
                limiter = ARMR_RULE_LIMITS.get(actionableRule);
            }
        }
        return limiter.isAboveLimit();
    }

    static boolean areLimitsSet() {
        return ARE_LIMITS_SET;
    }

}
