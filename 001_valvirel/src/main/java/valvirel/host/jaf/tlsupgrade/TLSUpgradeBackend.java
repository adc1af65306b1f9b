/*
 * Decides once, on first use, whether TLS upgrade is on and caches that answer in a lazily created
 * single instance, which isTLSUpgrade reads. logSecurityEvent instead looks up the
 * network:tlsupgrade rules on each call. It logs against the rule for the port, or else the port-0
 * rule.
 */
package valvirel.host.jaf.tlsupgrade;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

@Inaccessible
public class TLSUpgradeBackend
{
    private final boolean isTLSUpgradeEnabled;
    
    private static TLSUpgradeBackend backend = null;
    
    public static TLSUpgradeBackend getInstance()
    {
        if (backend == null) {
            backend = new TLSUpgradeBackend();
        }
        return backend;
    }
    
    private TLSUpgradeBackend()
    {
        TLSUpgradeRuleSet jvcRuleSet = getJvcRuleSet();
        // With no rules the feature stays off; otherwise only an unallowed port-0 rule turns it
        // on, and later rule changes are not seen.
        if (jvcRuleSet.isEmpty())
            isTLSUpgradeEnabled = false;
        else
            isTLSUpgradeEnabled = jvcRuleSet.shouldUpgradeTLS();
    }
    
    public TLSUpgradeRuleSet getJvcRuleSet()
    {
        return (TLSUpgradeRuleSet) RuleSet.getJvcRuleSet(RuleType.NETWORK_TLSUPGRADE);
    }

    /**
     * Logs a network:tlsupgrade rule if the triggered connection matches it.
     */
    public void logSecurityEvent(int localPort, String supportedProtocols)
    {
        TLSUpgradeRuleSet ruleSet = getInstance().getJvcRuleSet();
        if (ruleSet.isEmpty()) return;
        
        TLSUpgradeRule rule = ruleSet.getRuleForPortOrAllPorts(localPort);
        if (rule != null) {
            rule.logEvent(localPort, supportedProtocols);
        }
    }
    
    public static boolean isTLSUpgrade()
    {
        return getInstance().isTLSUpgradeEnabled;
    }
}
