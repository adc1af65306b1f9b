package valvirel.core.armr;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

/**
 * ArmrRuleReader.
 *
 * This is a utility class to easily read some fields from a bunch of different ArmrRules.
 */
public final class ArmrRuleReader {

    public static boolean shouldLog(final ArmrActionableRule rule) {
        return rule.getAction().shouldLog().toBoolean();
    }

    public static String getSeverity(final ArmrActionableRule rule) {
        return rule.getAction().getSeverity().toString();
    }

    /**
     * A null list yields an empty array, never null. Elements go through String.valueOf, so a null
     * element becomes the text "null".
     */
    public static String[] toStringArray(ArmrList list) {
        if (list == null) {
            return new String[0];
        }
        String[] s = new String[list.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = String.valueOf(list.getArmrObject(i));
        }
        return s;
    }
}
