package valvirel.core.jaf.dns;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

/**
 * Backend implementation for monitored DNS lookups.
 */
@Inaccessible
public class DNSLookupBackend {

    /**
     * Instances hold no state. getBackend returns a new one on every call.
     */
    private DNSLookupBackend() {}

    /**
     * Returns a backend instance.
     * @return DNSLookupBackend instance
     */
    public static DNSLookupBackend getBackend() {
        return new DNSLookupBackend();
    }

    /**
     * Returns {@code true} if monitored network.dns rules exist.
     * @return {@code true} if monitored network.dns rules exist
     */
    public boolean isRuleEnabled() {
        return ! RuleSet.getJvcRuleSet(RuleType.NETWORK_DNS).isEmpty();
    }

    /**
     * Apply a network.dns rule on the given hostname if at least one exists, and
     * returns {@code true} unless that rule's action is {@code BLOCK}.
     * @param hostname the lookup target hostname
     * @return {@code true} unless the lookup should be blocked
     */
    public boolean isLookupAllowed(String hostname) {
        // With no configured network.dns rules, every lookup is allowed and nothing is logged.
        if (!isRuleEnabled()) {
            return true;
        }

        DNSLookupRule rule = getRule(hostname);
        // Null only for a null or empty hostname, or when nothing matches and no wildcard rule
        // exists. Such lookups are allowed without a log entry.
        if (rule == null) {
            return true;
        }

        rule.logEvent(hostname);
        return rule.isAllowed();
    }

    /**
     * The cast assumes the NETWORK_DNS rule set is a DNSLookupRuleSet; any other type throws
     * ClassCastException.
     */
    private DNSLookupRule getRule(String hostname) {
        RuleSet ruleSet = RuleSet.getJvcRuleSet(RuleType.NETWORK_DNS);
        return (DNSLookupRule) ((DNSLookupRuleSet) ruleSet).getRule(hostname);
    }

}
