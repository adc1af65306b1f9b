/*
 * Picks the agent name from system flags and records it. A name the user gave under
 * com.obnonex.agent.name wins and is returned as is. Otherwise the legacy JVC flags are tried,
 * then the legacy JVM flags, and the first name found is written back to the
 * com.obnonex.agent.name system property so later reads see it. Each legacy path first rejects an
 * explicit name combined with autoname switched on.
 */
package obnonex.controller;

import obnonex.utils.Flag;

public final class AgentNamer {
    private static final String NO_NAME = "";

    public static String makeAgentName() {
        String name;
        if (!Flag.isSpecifiedByUser("com.obnonex.agent.name")) {
            // JVC flags are read before JVM flags, so when both sets yield a name the JVC one is
            // used; a conflicting JVC pair throws here before the JVM flags are looked at.
            name = makeLegacyJVCName();
            if (name != null) {
                System.setProperty("com.obnonex.agent.name", name);
                return name;
            }
            name = makeLegacyJVMName();
            if (name != null) {
                System.setProperty("com.obnonex.agent.name", name);
                return name;
            }
            return NO_NAME;
        } else {
            return Flag.getValue("com.obnonex.agent.name");
        }
    }

    static String makeLegacyJVCName() {
        checkJVCIncompatibleFlagUsage();
        // Autoname takes precedence over an explicit com.obnonex.jvc.name; the check above has
        // already thrown if both were set with autoname true.
        if (Flag.getBoolean("com.obnonex.jvc.autoname")) {
            String prefix = Flag.getValue("com.obnonex.jvc.autoname.prefix");
            return makeLegacyJVCAutoname(prefix);
        } else if (Flag.isSpecifiedByUser("com.obnonex.jvc.name")) {
            return Flag.getValue("com.obnonex.jvc.name");
        } 

        return null;
    }

    static String makeLegacyJVCAutoname(String prefix) {
        if (prefix == null) {
            prefix = NO_NAME;
        } else {
            // Keeps only letters, digits and underscores, so prefix "my-app.1" becomes "myapp1",
            // and with a clock reading of 12345 ms the result is "myapp1ts12345".
            prefix = prefix.replaceAll("[^A-Za-z0-9_]", "");
        }

        return prefix + "ts" + System.currentTimeMillis();
    }

    static String makeLegacyJVMName() {
        checkJVMIncompatibleFlagUsage();
        if (Flag.getBoolean("com.obnonex.jvm.autoname")) {
            return makeLegacyJVCAutoname(NO_NAME);
        } else if (Flag.isSpecifiedByUser("com.obnonex.jvm.name")) {
            return Flag.getValue("com.obnonex.jvm.name");
        }

        return null;
    }

    private static void checkJVCIncompatibleFlagUsage() {
        // Throws only when autoname is both user-specified and true; an explicit name alongside
        // autoname=false is accepted.
        if (Flag.isSpecifiedByUser("com.obnonex.jvc.name") && Flag.isSpecifiedByUser("com.obnonex.jvc.autoname") && Flag.getBoolean("com.obnonex.jvc.autoname")) {
            throw new IllegalArgumentException("Illegal to set both properties com.obnonex.jvc.name and com.obnonex.jvc.autoname");
        }
    }

    private static void checkJVMIncompatibleFlagUsage() {
        if (Flag.isSpecifiedByUser("com.obnonex.jvm.name") && Flag.isSpecifiedByUser("com.obnonex.jvm.autoname") && Flag.getBoolean("com.obnonex.jvm.autoname")) {
            throw new IllegalArgumentException("Illegal to set both properties com.obnonex.jvm.name and com.obnonex.jvm.autoname");
        }
    }
}
