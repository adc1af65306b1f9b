package valvirel.core.jaf.dns;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.InvalidRuleParameterException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleType;
import valvirel.core.logging.CefExtensionValue;
import valvirel.core.logging.Metadata;
import valvirel.core.utils.NetworkUtils;

/**
 * DNS lookup monitoring rule representation.
 */
@Inaccessible
public class DNSLookupRule extends Rule {

    /**
     * Default rule parameter.
     */
    public static final String DEFAULT_PARAMETER = "*";
    /**
     * Max length of a valid IP or hostname.
     */
    static final int MAX_ALLOWED_LENGTH = 253;

    /**
     * Construct the DNSLookup rule instance.
     * @param type the DNSLookup type
     * @param parameter the rule parameter text
     * @param action the {@code Action}
     * @param watchRule the corresponding {@code ArmrActionableRule}
     * @throws InvalidRuleException if the rule parameter or action is invalid
     * @see Action
     * @see ArmrActionableRule
     * @see RuleType
     */
    public DNSLookupRule(RuleType type, String parameter, Action action, ArmrActionableRule watchRule) throws InvalidRuleException {
        // The parameter is trimmed and lowercased before storage, so " Example.COM " is kept and
        // matched as "example.com".
        super(type, (parameter == null) ? null : parameter.trim().toLowerCase(), action, watchRule);

        // Validates the normalized value stored by the superclass, not the raw argument.
        if (!isParameterValid(this.parameter)) {
            throw new InvalidRuleParameterException(this.parameter);
        }

        /* DNS lookup rules don't support disconnect */
        if(Action.DISCONNECT.equals(action)) {
            throw new InvalidRuleException("invalid rule action: '" + action + "'");
        }
    }

    /**
     * Returns the parameter to use in the Noop connectivity rule.
     * @return the parameter default string
     */
    @Override
    protected String getNoopParameter() {
        return DEFAULT_PARAMETER;
    }

    /**
     * Check for presence of '*' wildcard, or being an
     * IPv4 address or being a hostname/domain.
     * @param parameter the connectivity rule parameter
     * @return {@code false} if the parameter is not valid
     */
    static boolean isParameterValid(String parameter) {
        // Case-sensitive, so callers must lowercase first. Length must be 1 to 253. Hostnames may
        // have up to 128 dot-separated labels of 1 to 63 characters and one optional trailing dot.
        // Dotted IPv4 already fits that pattern. The IPv6 loopback passes only in its exact full
        // form.
        return parameter.length() != 0
                && parameter.length() <= MAX_ALLOWED_LENGTH
                && (parameter.equals(DEFAULT_PARAMETER)
                || parameter.equals(DNSLookupRuleSet.LocalhostLabel.LOCALHOST_IPV6.getLabel())
                || parameter.matches("^([a-z0-9-]{1,63}\\.){0,127}[a-z0-9-]{1,63}[\\.]{0,1}$")
                || NetworkUtils.isValidIPv4Address(parameter));
    }

    /**
     * Add a corresponding CEF log for the looked up hostname.
     * @param hostname the looked up hostname
     */
    @Override
    public void logEvent(String hostname) {
        // Logs the hostname as the caller passed it, not the normalized lookup key.
        super.logEvent(hostname, Metadata.EMPTY,
                new CefExtensionValue("hostname", hostname));
    }
}
