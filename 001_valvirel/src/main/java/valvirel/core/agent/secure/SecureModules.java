/*
 * Holds one on/off switch per secure-agent module, with every module on by default. When the class
 * initialises, it reads the com.obnonex.DisableModules flag and turns off each module the flag
 * names. It then logs the resulting settings as a table.
 */
package valvirel.core.agent.secure;

import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.config.FlagValueType;

public enum SecureModules {
    TAINT, FILE, DESERIAL, DNS, REFLECT, SERVLET, SQL, NETWORK, METHOD_HOOKS, INVOKE_HOOKS;

    static {
        // The enum constants are built, with enabled true, before this static block runs, so
        // configure only ever needs to turn modules off.
        final String disabled_modules = Flag.getValue("com.obnonex.DisableModules");
        if ((disabled_modules != null) && (disabled_modules.length() > 0)) {
            // Upper-casing makes the names case-insensitive: taint,file disables TAINT and FILE.
            configure(disabled_modules.toUpperCase());
        }
    }

    private static void configure(String modules) {
        // Entries are not trimmed, so "TAINT, FILE" yields " FILE", which valueOf rejects with
        // only a warning. The entry ALL disables every module.
        final String[] names = modules.split(",");
        for (String name : names) {
            if (name.equals("ALL")) {
                for (SecureModules m : values()) {
                    m.enabled = false;
                }
            } else {
                try {
                    valueOf(name).enabled = false;
                } catch (IllegalArgumentException e) {
                    ConsoleLogger.warning("invalid module '" + name + "' for flag '" + "com.obnonex.DisableModules");
                }
            }
        }
        // The table is printed only when the flag was present and non-empty.
        showSettings();
    }

    private static final void showSettings() {
        ConsoleLogger.startOptionTableInfo("com.obnonex.DisableModules Flags");
        for (SecureModules m : SecureModules.values()) {
            String name = m.toString().toLowerCase();
            String value = String.valueOf(m.enabled);
            // Every row shows the same aliases text.
            String aliases = "trampolines,hooks";
            ConsoleLogger.addOptionTableInfo(FlagValueType.BOOLEAN, name, value, aliases);
        }
        ConsoleLogger.endOptionTableInfo();
    }

    /**
     * Nothing in this type sets it back to true once it has been turned off.
     */
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }
}
