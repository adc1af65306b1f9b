/*
 * Holds network:tcptossl rules in a map from source port to rule, with port 0 as the catch-all for
 * ports that have no rule of their own. The backend asks shouldUpgradePort whether a server socket
 * becomes SSL, and getRuleForPortOrAllPorts which rule to log against. addRule fills the map and
 * rejects a second rule for a port.
 */
package valvirel.host.jaf.tcptossl;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.parser.TCPtoSSLParser;

@Inaccessible
public class TCPtoSSLRuleSet extends RuleSet
{
    /**
     * Keyed by each rule's parsed port, and addRule keeps it to at most one rule per port.
     */
    private final HashMap<Integer, TCPtoSSLRule> rulesMap;
    
    public TCPtoSSLRuleSet()
    {
        rulesMap = new HashMap<Integer, TCPtoSSLRule>();
    }
    
    @Override
    public Rule getRule(String parameter)
    {
        int port = TCPtoSSLParser.getSourcePortNumber(parameter);
        return getRule(port);
    }
    
    TCPtoSSLRule getRule(int port)
    {
        return rulesMap.get(port);
    }
    
    @Override
    public void addRule(Rule rule)
    throws InvalidRuleException
    {
        // A rule of any other type fails here with a ClassCastException.
        TCPtoSSLRule tcpToSSLRule = (TCPtoSSLRule) rule;
        final Integer port = tcpToSSLRule.getPortNumber();
        
        if (rulesMap.containsKey(port))
            throw new InvalidRuleException("Only one network:tcptossl rule with the same port number (" + port + ") is allowed to be defined.");
        
        rulesMap.put(port, tcpToSSLRule);
    }
    
    @Override
    public boolean isEmpty()
    {
        return rulesMap.isEmpty();
    }

    @Override
    public List<Rule> getAllRules()
    {
        // Snapshot copy, so later adds don't show, in HashMap iteration order.
        return Collections.unmodifiableList(new ArrayList<Rule>(rulesMap.values()));
    }
    
    private boolean ruleExistsForPort(int port)
    {
        return rulesMap.containsKey(port);
    }
    
    /**
     * Obtains the rule associated with the given port. If there is no rule for the given port,
     * attempts to obtain the rule with source port = 0.
     */
    TCPtoSSLRule getRuleForPortOrAllPorts(int port)
    {
        TCPtoSSLRule rule = getRule(port);
        return rule == null ? getRule(0) : rule;
    }
    
    private boolean isRuleWithPortInAllow(int port)
    {
        TCPtoSSLRule rule = getRule(port);
        return rule != null && rule.isAllowed();
    }
    
    private boolean shouldUpgradeAllPorts()
    {
        return ruleExistsForPort(0) && !getRule(0).isAllowed();
    }

    boolean shouldUpgradePort(int port)
    {
        // Example: with {0: not allowed, 443: allowed}, port 443 gives false, while port 80 falls
        // back to port 0 and gives true. Port 0 always takes the fallback path.
        if (port == 0 || !ruleExistsForPort(port))
            return shouldUpgradeAllPorts();
        else
            return !isRuleWithPortInAllow(port);
    }
}
