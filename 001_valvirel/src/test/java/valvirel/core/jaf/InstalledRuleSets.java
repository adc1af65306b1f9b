package valvirel.core.jaf;

import valvirel.core.agent.secure.SecureAgentRuleFactory;

/**
 * Installs the secure agent's rule factory, once per run, for tests that read the installed rule
 * sets (RuleSet.getJvcRuleSet) as the checks do. Building the DNS rule set reads the JDK's resolver
 * configuration: the tests run with sun.net.dns exported (surefire's argLine).
 */
public final class InstalledRuleSets {

    private static boolean installed;

    private InstalledRuleSets() {
    }

    public static synchronized RuleSet get(RuleType type) {
        if (!installed) {
            RuleFactory.install(new SecureAgentRuleFactory());
            installed = true;
        }
        return RuleSet.getJvcRuleSet(type);
    }
}
