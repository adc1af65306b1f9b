package valvirel.core.logging;

import renlera.api.core.ArmrRule;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.jaf.Rule;

/**
 * CefEventLimiter checks and containing the data
 * There is one instance of {@link CefEventLimiter} per rule
 * There are two implementations of it: {@link CefEventLimiterForArmrRule}
 * which is used for RenleRa rules and {@link CefEventLimiterForRule} which
 * is used for Java rules.
 *
 */
public abstract class CefEventLimiter {
    private static final ArmrLogger ARMR_LOGGER = new ArmrLogger();
    /**
     * Shared by every rule when limits are not configured. It never counts and never suppresses.
     */
    private static final CefEventLimiter NO_LIMITS = new CefEventLimiter(ARMR_LOGGER) {
        @Override
        public boolean isAboveLimit() {
            return false;
        }

        @Override
        protected void generateThreasholdReachedEvent() {
            // do nothing
        }
    };

    /**
     * Public for Java rules. The RenleRa overload below is package-private.
     */
    public static CefEventLimiter makeInstance(ArmrLogger armrLogger, Rule rule) {
        if (CefEventLimits.areLimitsSet()) {
            return new CefEventLimiterForRule(armrLogger, rule);
        } else {
            return NO_LIMITS;
        }
    }

    static CefEventLimiter makeInstance(ArmrLogger armrLogger, ArmrRule rule) {
        if (CefEventLimits.areLimitsSet()) {
            return new CefEventLimiterForArmrRule(armrLogger, rule);
        } else {
            return NO_LIMITS;
        }
    }

    protected ArmrLogger armrLogger;

    private volatile int counter = 0;
    /**
     * Starts 1 ms in the past, so the first call is counted rather than suppressed.
     */
    private volatile long limitTimeMillis = System.currentTimeMillis() - 1L;

    protected CefEventLimiter(ArmrLogger armrLogger) {
        this.armrLogger = armrLogger;
    }

    /**
     * True if limits were reached.
     * Returns true if events limit was reached for rule
     * for particular moment in system time.
     * @return true if count of event generated for limited rule is above limit
     */
    public boolean isAboveLimit() {
        long timeMillis = System.currentTimeMillis();
        synchronized (this) {
            boolean retVal;
            // During the cooldown every event is suppressed and none is counted.
            if (timeMillis < limitTimeMillis) {
                //previous counter reset wasn't reached
                //so that limit is still be active
                retVal = true;
            } else {
                //increment events counter
                counter++;
                // The counter is reset only when it passes the limit, not on a timer. With a limit
                // of 10, events 1 to 10 pass, and the 11th starts the cooldown and is itself
                // suppressed.
                if (counter > CefEventLimits.MAX_EVENTS_PER_RULE) {
                    setNextTimeMillisLimit(timeMillis);
                    counter = 0;

                    // Runs while holding this limiter's lock.
                    generateThreasholdReachedEvent();

                    retVal = true;
                } else {
                    retVal = false;
                }
            }
            return retVal;
        }
    }

    /**
     * Set next time for earnest counter reset
     * @param currentSystemTimeMillis current system time in millis
     */
    private void setNextTimeMillisLimit(long currentSystemTimeMillis) {
        // The delay is in seconds. For example, 60 gives now + 60000 ms.
        this.limitTimeMillis = currentSystemTimeMillis + 1000 * CefEventLimits.MAX_EVENTS_DELAY;
    }

    /**
     * Generates threshold reached notification CE event and commits it
     * There are two implementations, depending on rule type: RenleRa or Java
     */
    protected abstract void generateThreasholdReachedEvent();
}
