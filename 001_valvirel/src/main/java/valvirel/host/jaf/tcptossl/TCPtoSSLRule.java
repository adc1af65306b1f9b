/*
 * Represents one network:tcptossl rule keyed by a source port. The port is parsed from the
 * inherited rule parameter, and the rule set uses it as its map key. The backend calls logEvent
 * when a server socket binds to a matching port.
 */
package valvirel.host.jaf.tcptossl;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.parser.TCPtoSSLParser;
import valvirel.core.logging.CefExtensionValue;
import valvirel.core.logging.Metadata;

@Inaccessible
public class TCPtoSSLRule extends Rule
{
    private final Integer port;

    public TCPtoSSLRule(RuleType ruleType, String name, Action securityAction, ArmrActionableRule actionableRule)
    throws InvalidRuleException
    {
        super(ruleType, name, securityAction, actionableRule);
        // Runs after super, which supplies the inherited parameter, and the port stays fixed for
        // the rule's lifetime.
        port = TCPtoSSLParser.getSourcePortNumber(TCPtoSSLParser.getSourcePortValueFromParameter(parameter));
    }

    @Override
    protected String getNoopParameter()
    {
        // Names source port 0, the key the rule sets fall back to for any port without its own
        // rule.
        return "sourceport=0";
    }
    
    void logEvent(int localPort, String localName)
    {
        // The first value is the configured port, so a port-0 rule matching a socket bound to 8080
        // reports 0 with localPort 8080.
        logEvent(
                getPortNumber().toString(),
                Metadata.EMPTY,
                new CefExtensionValue("localPort", Integer.toString(localPort)),
                new CefExtensionValue("localName", localName));
    }

    Integer getPortNumber()
    {
        return port;
    }
}
