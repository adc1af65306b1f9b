package valvirel.core.jaf.dns;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

import sun.net.dns.ResolverConfiguration;

/**
 * Encapsulate a collection of DNS lookup rules.
 * The DNSLookupRuleSet is returned when ARM Java Core loads it's rules,
 * and will correspond to a DNSLookupRule defined parameter or wildcard.
 */
public class DNSLookupRuleSet extends RuleSet {

    /**
     * Enumerations of localhost labels.
     */
    enum LocalhostLabel {
        /**
         * Each label becomes an always-allowed lookup key. The IPv6 form must match the spelling
         * that DNSLookupRule.isParameterValid accepts.
         */
        LOCALHOST("localhost"),
        LOCALHOST_IP("127.0.0.1"),
        LOCALHOST_IPV6("0:0:0:0:0:0:0:1");

        private final String label;

        LocalhostLabel(String value) {
            label = value;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Get an array of the labels of the enum values.
         * @return array of enum labels
         */
        static String[] getLabels() {
            return new String[] {LOCALHOST.label, LOCALHOST_IP.label, LOCALHOST_IPV6.label};
        }
    }

    /**
     * Keys are normalized rule parameters. The "*" rule is never stored here.
     */
    private HashMap<String, DNSLookupRule> rulesMap = new HashMap<>();
    private DNSLookupRule wildcardRule;

    /**
     * {@link DNSLookupRule} instances that should always lead to an allow and not consume resources.
     * This optimization is not meant to be exploited to grant security exceptions.
     */
    private final HashMap<String, DNSLookupRule> rulesForAlwaysAllowedLookups;

    /**
     * Constructs DNS lookup rule set
     */
    public DNSLookupRuleSet() {
        // Nameserver rules are added first and the localhost rules are merged over them, so a
        // shared key keeps the localhost rule. Both are ALLOW.
        rulesForAlwaysAllowedLookups = makeRulesForAlwaysAllowedDNSServers();
        this.rulesForAlwaysAllowedLookups.putAll(makeRulesForLocalhostLookup());
    }

    /**
     * Retrieve the rule with the exact match or a best match for the given key.
     * The string is parsed by subdomain tree and the nearest rule is selected.
     * Then if there is no match the wildcard is selected.
     * @param key the key is used to select the rule
     * @return {@code DNSLookupRule}
     */
    @Override
    protected Rule getRule(String key) {
        // Lookup order is: exact configured rule, most specific configured parent domain, built-in
        // always-allowed rules, then wildcard. Configured rules therefore win over the built-ins;
        // for example, a BLOCK rule for "localhost" applies. A null or empty key returns null, not
        // the wildcard.
        if (key == null || key.length() == 0) {
            return null;
        }

        // For example, "Example.COM.." becomes "example.com".
        String normalizedKey = key.toLowerCase().replaceAll("\\.+$", ""); // strip out trailing dots
        Rule rule = rulesMap.get(normalizedKey);

        if (rule != null) {
            return rule;
        }

        // For example, "a.b.example.com" uses the rule for "example.com" when there is no rule for
        // "b.example.com".
        String bestMatch = findMostSpecificSubdomain(normalizedKey, rulesMap.keySet());
        if (bestMatch != null) {
            rule = rulesMap.get(bestMatch);
            if (rule != null) {
                return rule;
            }
        }

        rule = rulesForAlwaysAllowedLookups.get(normalizedKey);
        if (rule != null) {
            return rule;
        }

        return wildcardRule;
    }

    /**
     * Given a parameter string insert in the rule map, given the specificity
     * classes: wildcard and other.
     * @param rule a {@code Rule}
     * @throws InvalidRuleException if the rule is invalid
     * @see Rule
     */
    @Override
    public void addRule(Rule rule) throws InvalidRuleException {
        if (!(rule instanceof DNSLookupRule)) {
            throw new InvalidRuleException("Invalid rule type");
        }

        DNSLookupRule dnsRule = (DNSLookupRule) rule;
        // The wildcard is kept apart from the map, and a second "*" rule is rejected like any
        // other duplicate parameter.
        if (DNSLookupRule.DEFAULT_PARAMETER.equals(dnsRule.getParameter())) {
            if (wildcardRule != null) {
                throw new InvalidRuleException("Duplicate parameter: '" + rule.getParameter() + "'");
            }
            wildcardRule = dnsRule;
        } else {
            // keyed without the trailing dot, as getRule strips it from the looked up name
            String key = dnsRule.getParameter().replaceAll("\\.+$", "");
            if (rulesMap.get(key) != null) {
                throw new InvalidRuleException("Duplicate parameter: '" + rule.getParameter() + "'");
            }
            rulesMap.put(key, dnsRule);
        }
    }

    /**
     * Returns {@code true} if neither a wildcard rule nor any other rule was added.
     * @return {@code true} if the rule set is empty
     */
    @Override
    public boolean isEmpty() {
        // Built-in always-allowed rules are not counted, so a set holding only those is empty and
        // the backend allows without lookup.
        return wildcardRule == null && rulesMap.isEmpty();
    }

    /**
     * Construct the rules list.
     * @return a {@code List<Rule>}
     * @see Rule
     */
    @Override
    public List<Rule> getAllRules() {
        // Built-in always-allowed rules are not listed. The wildcard, if any, comes last.
        List<Rule> rules = new ArrayList<>(this.rulesMap.values());
        if (wildcardRule != null) {
            rules.add(wildcardRule);
        }
        return Collections.unmodifiableList(rules);
    }

    /**
     * Return the most specific subdomain between a hostname and a collection of subdomains.
     *
     * @param key the domain needed to find its best match key in the set of domains
     * @param subdomains the subdomains in which we want to find a best match
     * @return the longest subdomain that matches the key, or null if there is no such match.
     */
    static String findMostSpecificSubdomain(String key, Collection<String> subdomains) {
        // Only strictly shorter entries can be a parent domain. An equal-length match would
        // already have been found as an exact key.
        ArrayList<String> filteredRules = new ArrayList<>(subdomains.size());
        for (String subdomain : subdomains) {
            if (subdomain.length() < key.length()) {
                filteredRules.add(subdomain);
            }
        }
        int keyIndexWithoutSuffix = key.length() - 1;
        Iterator<String> it = filteredRules.iterator();
        while (it.hasNext()) {
            String subdomain = it.next();
            // The suffix must start right after a dot. For key "a.example.com" (13 chars) and
            // "example.com" (11), index 13-1-11=1 holds '.', so it matches. "badexample.com" is
            // dropped because 'd' precedes the suffix. Being shorter keeps the index at 0 or
            // above.
            if (!key.endsWith(subdomain) ||
                    '.' != key.charAt(keyIndexWithoutSuffix - subdomain.length())) {
                it.remove();
            }
        }
        if (filteredRules.size() == 0) {
            return null;
        } else if (filteredRules.size() == 1) {
            return filteredRules.get(0);
        }
        // All remaining entries are suffixes of the same key, so equal lengths mean equal strings
        // and no tie can arise.
        return getLongestString(filteredRules);
    }

    /**
     * Helper to get the longest string in a collection of strings.
     * @param strings collection of strings
     * @return the single longest strings or {@code null} if the collection does not contain any string
     */
    static String getLongestString(Collection<String> strings) {
        String longestFound = null;
        int maximumLength = 0;
        for (String string : strings) {
            // A strict comparison keeps the first of equal-length strings. Empty strings are never
            // chosen, so an empty collection returns null.
            if (string.length() > maximumLength) {
                longestFound = string;
                maximumLength = string.length();
            }
        }
        return longestFound;
    }

    private HashMap<String, DNSLookupRule> makeRulesForAlwaysAllowedDNSServers() {
        HashMap<String, DNSLookupRule> ruleMap = new HashMap<>();

        // Nameservers that fail DNSLookupRule validation are skipped silently and get no built-in
        // allow.
        for (String server : ResolverConfiguration.open().nameservers()) {
            try {
                DNSLookupRule makeAllowRule = makeAllowRule(server);
                ruleMap.put(server, makeAllowRule);
            } catch (InvalidRuleException e) {
                // no rule was added, nothing to do
            }
        }

        return ruleMap;
    }

    private HashMap<String, DNSLookupRule> makeRulesForLocalhostLookup() {
        HashMap<String, DNSLookupRule> ruleMap = new HashMap<>();

        for (String localhostLabel : DNSLookupRuleSet.LocalhostLabel.getLabels()) {
            try {
                DNSLookupRule allowRule = makeAllowRule(localhostLabel);
                ruleMap.put(localhostLabel, allowRule);
            } catch (InvalidRuleException e) {
                // no rule was added, nothing to do
            }
        }

        return ruleMap;
    }

    private DNSLookupRule makeAllowRule(String data) throws InvalidRuleException {
        // Built-in rules carry no watch rule.
        return new DNSLookupRule(RuleType.NETWORK_DNS, data, Action.ALLOW, null);
    }

}
