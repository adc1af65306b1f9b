/*
 * Holds network:tlsupgrade rules in a map from local port to rule, one rule per port, with port 0
 * as the fallback for ports without their own rule. shouldUpgradeTLS answers for the whole process
 * from the port-0 rule alone. shouldUpgradePort and getRuleForPortOrAllPorts resolve a port by its
 * own rule first and by port 0 second.
 */
package valvirel.host.jaf.tlsupgrade;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.parser.TLSUpgradeParser;

@Inaccessible
public class TLSUpgradeRuleSet extends RuleSet
{
    private final HashMap<Integer, TLSUpgradeRule> rulesMap;
    
    public TLSUpgradeRuleSet()
    {
        rulesMap = new HashMap<Integer, TLSUpgradeRule>();
    }
    
    @Override
    public Rule getRule(String parameter)
    {
        int port = TLSUpgradeParser.getSourcePortNumber(parameter);
        return getRule(port);
    }
    
    TLSUpgradeRule getRule(int port)
    {
        return rulesMap.get(port);
    }
    
    @Override
    public void addRule(Rule rule)
    throws InvalidRuleException
    {
        TLSUpgradeRule tlsUpgradeRule = (TLSUpgradeRule) rule;
        final Integer port = tlsUpgradeRule.getLocalPortNumber();
        
        if (rulesMap.containsKey(port)) {
            // Duplicates are rejected, including a second port-0 rule, so the first rule added for
            // a port stays in the map.
            throw new InvalidRuleException("Only one TLS upgrade rule with the same port number (" + port + ") is allowed to be defined.");
        }

        rulesMap.put(port, tlsUpgradeRule);
    }
    
    @Override
    public boolean isEmpty()
    {
        return rulesMap.isEmpty();
    }

    @Override
    public List<Rule> getAllRules()
    {
        // Snapshot copy in HashMap iteration order; later adds don't show.
        return Collections.unmodifiableList(new ArrayList<Rule>(rulesMap.values()));
    }
    
    boolean ruleExistsForPort(int port)
    {
        return rulesMap.containsKey(port);
    }
    
    /**
     * Obtains the rule associated with the given port. If there is no rule for the given port,
     * attempts to obtain the rule with source port = 0.
     */
    TLSUpgradeRule getRuleForPortOrAllPorts(int port)
    {
        TLSUpgradeRule rule = getRule(port);
        return rule == null ? getRule(0) : rule;
    }
    
    private boolean isRuleWithPortInAllow(int port)
    {
        TLSUpgradeRule rule = getRule(port);
        return rule != null && rule.isAllowed();
    }
    
    private boolean shouldUpgradeAllPorts()
    {
        return ruleExistsForPort(0) && !getRule(0).isAllowed();
    }

    public boolean shouldUpgradePort(int port)
    {
        // Example: with {0: not allowed, 993: allowed}, port 993 gives false and port 25 falls to
        // port 0 and gives true. With no port-0 rule, unlisted ports give false.
        if (port == 0 || !ruleExistsForPort(port))
            return shouldUpgradeAllPorts();
        else
            return !isRuleWithPortInAllow(port);
    }

    public boolean shouldUpgradeTLS()
    {
        // Per-port rules are ignored here; only an existing, unallowed port-0 rule returns true.
        return shouldUpgradeAllPorts();
    }
}
