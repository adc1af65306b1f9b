/*
 * Decides whether a redirect location sends the client to an external host chosen by tainted
 * input, returning true when the redirect should be blocked. isRedirectAttack drops empty or
 * untainted locations. verify takes the single redirect rule and extracts the host with the
 * location's taint carried onto it, and checkExternalRedirectAttack compares that host with the
 * server name and the client address. A detected attack is logged and blocked unless the rule
 * allows it.
 */
package valvirel.core.jaf.redirect;

import sylara.unsafe.Inaccessible;

import java.net.URI;
import java.net.URISyntaxException;

import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.utils.NetworkUtils;

@Inaccessible
public class RedirectBackend {
    /**
     * Here true means attack, the opposite polarity to PathTraversalBackend.
     */
    private static final boolean ATTACK = true;
    private static final boolean NO_ATTACK = false;

    public boolean isRuleEnabled() {
        return !RuleSet.getJvcRuleSet(RuleType.REDIRECT_SERVLET).isEmpty();
    }

    private RedirectRule getRule() {
        return (RedirectRule) ((RedirectRuleSet) RuleSet.getJvcRuleSet(RuleType.REDIRECT_SERVLET)).getRule(null);
    }

    public boolean isRedirectAttack(String location, String remoteAddr, String localAddr, String localName) {
        if (location == null || location.length() == 0) return NO_ATTACK;
        if (!TaintBackend.isTainted(location)) return NO_ATTACK;
        return verify(location, remoteAddr, localAddr, localName);
    }

    boolean verify(String location, String remoteAddr, String localAddr, String localName) {
        RedirectRule rule = getRule();
        if (rule == null)
            return NO_ATTACK;

        // When the location has no host or does not parse, localName comes back, and the next
        // check treats it as local.
        String hostName = getHostName(location, localName);
        boolean attack = checkExternalRedirectAttack(hostName, remoteAddr, localName, rule);
        if (attack) {
            rule.logEvent(location, remoteAddr, localAddr, localName, TaintData.getFirstTaintDescription(
                    TaintBackend.getTaintData(hostName), rule.getTaintSources().getSources()));
            return !rule.isAllowed();
        } else {
            return NO_ATTACK;
        }
    }

    private boolean checkExternalRedirectAttack(String hostName, String remoteAddr, String localName, RedirectRule rule) {
        // A host equal to the server name in any case, or exactly equal to the client's address,
        // is not an attack.
        if (hostName.equalsIgnoreCase(localName) || hostName.equals(remoteAddr))
            return NO_ATTACK;

        if (isTainted(rule, hostName)) {
            // With exclude=subdomains, a tainted host is blocked only when NetworkUtils finds it
            // outside the server's root domain.
            return rule.shouldExcludeSubdomains() ?
                    !NetworkUtils.isSameRootDomain(localName, hostName) :
                    ATTACK;
        }

        return NO_ATTACK;
    }

    private boolean isTainted(RedirectRule rule, String data) {
        TaintData[] taintData = getTaintData(data);
        return taintData != null && rule.getTaintSources().presentIn(taintData);
    }

    TaintData[] getTaintData(String data) {
        return TaintBackend.getTaintData(data);
    }

    protected String getHostName(String location, String defaultHostName) {
        if (location == null)
            return defaultHostName;
        location = location.trim();
        if (location.length() == 0)
            return defaultHostName;
        try {
            URI uri = new URI(location);
            String hostName = uri.getHost();
            if (hostName == null) {
                return defaultHostName;
            } else {
                return propagateURLTaintDataToHost(location, hostName);
            }
        } catch (URISyntaxException e) {
            return defaultHostName;
        }
    }

    private String propagateURLTaintDataToHost(String location, String hostName) {
        int index = location.indexOf(hostName);
        if (index > 0) {
            TaintData[] currentTaintData = TaintBackend.getTaintData(location);
            return (TaintBackend.isTainted(currentTaintData, index, index + hostName.length() - 1))
                    ? TaintBackend.newTaintedString(hostName, TaintBackend.copyOf(currentTaintData, index, hostName.length()))
                    : hostName;
        } else {
            return hostName;
        }
    }
}
