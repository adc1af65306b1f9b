package valvirel.core.jaf.sql;

import sylara.unsafe.Inaccessible;

import java.util.EnumSet;
import java.util.Set;

import valvirel.core.jaf.Action;

/**
 * A preference for the level of detection to be performed when detecting SQL-based injections.
 *
 */
@Inaccessible
public enum SQLIDetectionMode {
    /**
     * Only actual exploits are to be detected.
     */
    EXPLOITS,
    /**
     * As well as actual exploits, injection attempts are to be detected.
     */
    ATTEMPTS;

    public static SQLIDetectionMode getDefaultDetectionMode() {
        return EXPLOITS;
    }

    /**
     * EXPLOITS also permits DENY and PROTECT. ATTEMPTS permits only ALLOW, DETECT and DISCONNECT.
     */
    Set<Action> getAllowedActions() {
        switch (this) {
            case EXPLOITS:
                return EnumSet.of(Action.ALLOW, Action.DETECT, Action.DISCONNECT, Action.DENY, Action.PROTECT);
        }

        return EnumSet.of(Action.ALLOW, Action.DETECT, Action.DISCONNECT);
    }
}
