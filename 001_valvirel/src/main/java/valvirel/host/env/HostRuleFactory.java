/*
 * Extends the secure-agent rule factory with host rule sets and rules for NETWORK_TCPTOSSL and
 * NETWORK_TLSUPGRADE; every other rule type is built by the superclass.
 */
package valvirel.host.env;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.agent.secure.SecureAgentRuleFactory;
import valvirel.core.jaf.Action;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.host.jaf.tcptossl.TCPtoSSLRule;
import valvirel.host.jaf.tcptossl.TCPtoSSLRuleSet;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeRule;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeRuleSet;

/**
 * Instances of this class encapsulate the creation of security rules, in a way that makes sense to Rule
 * in the core.
 */
@Inaccessible
public final class HostRuleFactory extends SecureAgentRuleFactory {

    @Override
    protected RuleSet createRuleSetImpl(RuleType type) {
        // There is no default branch: any type other than the two listed leaves the switch and is
        // built by the superclass.
        switch(type) {
            case NETWORK_TCPTOSSL:
                return new TCPtoSSLRuleSet();
            case NETWORK_TLSUPGRADE:
                return new TLSUpgradeRuleSet();
        }
        return super.createRuleSetImpl(type);
    }

    @Override
    protected Rule createRuleImpl(RuleType type, String agentName, Action action, Rule replacedRule, ArmrActionableRule newArmr) throws InvalidRuleException {

        // Only NETWORK-category types reach the inner switch; a NETWORK type other than the two
        // upgrade types breaks out to the superclass, as does every other category. The two host
        // rules are built without replacedRule, which is passed only to the superclass.
        switch(type.getCategory()) {
            case NETWORK:
                switch(type) {
                    case NETWORK_TCPTOSSL:
                        return new TCPtoSSLRule(type, agentName, action, newArmr);
                    case NETWORK_TLSUPGRADE:
                        return new TLSUpgradeRule(type, agentName, action, newArmr);
                }
               break;
        }

        return super.createRuleImpl(type, agentName, action, replacedRule, newArmr);
    }
}
