/*
 * Represents one network:tlsupgrade rule keyed by a local port. The port is parsed from the
 * inherited rule parameter, and the rule set uses it as its map key. logEvent reports a connection
 * on a matching port along with its supported protocols.
 */
package valvirel.host.jaf.tlsupgrade;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.parser.TLSUpgradeParser;
import valvirel.core.logging.CefExtensionValue;
import valvirel.core.logging.Metadata;

@Inaccessible
public class TLSUpgradeRule extends Rule
{
    private final Integer localPort;

    public TLSUpgradeRule(RuleType ruleType, String name, Action securityAction, ArmrActionableRule actionableRule)
    throws InvalidRuleException
    {
        super(ruleType, name, securityAction, actionableRule);
        // Parsed after super so the inherited parameter is available, and fixed for the rule's
        // lifetime.
        localPort = TLSUpgradeParser.getSourcePortNumber(TLSUpgradeParser.getSourcePortValueFromParameter(parameter));
    }

    @Override
    protected String getNoopParameter()
    {
        return "sourceport=0";
    }
    
    void logEvent(int port, String supportedProtocols)
    {
        // The first value is the configured port, so a port-0 rule matching port 8443 logs 0 with
        // localPort 8443.
        logEvent(
                getLocalPortNumber().toString(),
                Metadata.EMPTY,
                new CefExtensionValue("localPort", Integer.toString(port)),
                new CefExtensionValue("supportedProtocols", supportedProtocols));
    }

    Integer getLocalPortNumber()
    {
        return localPort;
    }
}
