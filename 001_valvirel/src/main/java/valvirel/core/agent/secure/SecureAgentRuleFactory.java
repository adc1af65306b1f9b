/*
 * Builds the secure agent's rule sets and rules from a RuleType. createRuleSetImpl picks a
 * container per type, and several types share one kind of tree. createRuleImpl dispatches first on
 * the type's category, then on the type itself where a category holds several types. The two
 * TLS-related network types get the shared empty rule set and UnsupportedRule objects. Any type
 * not handled by a switch is rejected with an IllegalArgumentException.
 */
package valvirel.core.agent.secure;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.CSRFConfigRule;
import valvirel.core.jaf.CSRFConfigRuleSet;
import valvirel.core.jaf.CSRFRule;
import valvirel.core.jaf.CSRFRuleSet;
import valvirel.core.jaf.FileRule;
import valvirel.core.jaf.HeaderRule;
import valvirel.core.jaf.HeaderRuleSet;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.NativeRule;
import valvirel.core.jaf.NetworkRule;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.SessionRule;
import valvirel.core.jaf.SessionRuleSet;
import valvirel.core.jaf.UnsupportedRule;
import valvirel.core.jaf.XSSHTMLRule;
import valvirel.core.jaf.XSSHTMLRuleSet;
import valvirel.core.jaf.deserial.DeserialRule;
import valvirel.core.jaf.deserial.DeserialRuleSet;
import valvirel.core.jaf.dns.DNSLookupRule;
import valvirel.core.jaf.dns.DNSLookupRuleSet;
import valvirel.core.jaf.path.PathTraversalRule;
import valvirel.core.jaf.path.PathTraversalRuleSet;
import valvirel.core.jaf.redirect.RedirectRule;
import valvirel.core.jaf.redirect.RedirectRuleSet;
import valvirel.core.jaf.search.FileRuleTree;
import valvirel.core.jaf.search.NativeRuleTree;
import valvirel.core.jaf.search.NetworkRuleTree;
import valvirel.core.jaf.sql.SQLIRule;
import valvirel.core.jaf.sql.SQLIRuleSet;

@Inaccessible
public class SecureAgentRuleFactory extends RuleFactory {

    @Override
    protected RuleSet createRuleSetImpl(final RuleType type) {
        // File execution and native file rules use separate trees. The bind, connect, server-bind
        // and accept network types all share the NetworkRuleTree kind.
        switch (type) {
            case FILE_EXEC:
                return new FileRuleTree();
            case NETWORK_BIND:
            case NETWORK_CONNECT:
            case NETWORK_SERVERBIND:
            case NETWORK_ACCEPT:
                return new NetworkRuleTree();
            case NETWORK_DNS:
                return new DNSLookupRuleSet();
            case NETWORK_TCPTOSSL:
            // TLS-related types get the shared empty set, matching the UnsupportedRule objects
            // they receive below.
            case NETWORK_TLSUPGRADE:
                return RuleSet.EMPTY;
            case SQLI_DATABASE:
                return new SQLIRuleSet();
            case FILE_NATIVE:
                return new NativeRuleTree();
            case XSS_HTML:
                return new XSSHTMLRuleSet();
            case CSRF_STP:
                return new CSRFRuleSet();
            case CSRF_CONFIG:
                return new CSRFConfigRuleSet();
            case SESSION_PROTECT:
                return new SessionRuleSet();
            case PATH_TRAVERSAL:
                return new PathTraversalRuleSet();
            case HEADER_SERVLET:
                return new HeaderRuleSet();
            case REDIRECT_SERVLET:
                return new RedirectRuleSet();
            case DESERIAL_HARDEN:
                return new DeserialRuleSet();
            default:
                // Any RuleType not named above fails here and gets no default set.
                throw new IllegalArgumentException("Unsupported RuleType: " + type);
        }
    }

    @Override
    protected Rule createRuleImpl(final RuleType rtype, final String id, final Action action, final Rule parent, final ArmrActionableRule rule) throws InvalidRuleException {
        // Only FileRule, NativeRule and NetworkRule receive the parent rule; every other rule is
        // built without it.
        switch (rtype.getCategory()) {
            case FILE:
                // FILE_NATIVE becomes a NativeRule, and any other FILE type, such as FILE_EXEC,
                // becomes a FileRule.
                if (rtype.equals(RuleType.FILE_NATIVE)) {
                    return new NativeRule(rtype, id, action, parent, rule);
                } else {
                    return new FileRule(rtype, id, action, parent, rule);
                }
            case NETWORK:
                // Within NETWORK, DNS and the two TLS types have their own cases. For example,
                // NETWORK_CONNECT falls to the default and becomes a NetworkRule with its parent.
                switch (rtype) {
                    case NETWORK_DNS:
                        return new DNSLookupRule(rtype, id, action, rule);
                    case NETWORK_TCPTOSSL:
                    case NETWORK_TLSUPGRADE:
                        return new UnsupportedRule(rtype, id, action, rule);
                    default:
                        return new NetworkRule(rtype, id, action, parent, rule);
                }
            case SQLI:
                return new SQLIRule(rtype, id, action, rule);
            case XSS:
                return new XSSHTMLRule(rtype, id, action, rule);
            case CSRF:
                if (rtype.equals(RuleType.CSRF_CONFIG)) {
                    // CSRF configuration rules and, below, session rules are built from the id and
                    // the source rule only; the action is not passed.
                    return new CSRFConfigRule(id, rule);
                } else {
                    return new CSRFRule(rtype, id, action, rule);
                }
            case SESSION:
                return new SessionRule(id, rule);
            case PATH:
                return new PathTraversalRule(id, action, rule);
            case HEADER:
                return new HeaderRule(id, action, rule);
            case REDIRECT:
                return new RedirectRule(rtype, id, action, rule);
            case DESERIAL:
                return new DeserialRule(rtype, id, action, rule);
            default:
                // A category with no case here is rejected, even if createRuleSetImpl accepted its
                // type.
                throw new IllegalArgumentException("Unsupported RuleType: " + rtype);
        }
    }
}
