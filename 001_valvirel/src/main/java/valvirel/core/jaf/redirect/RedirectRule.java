/*
 * Parses and represents the redirect rule: the parameter must be "external", optionally with one
 * exclude=subdomains option that turns on subdomain exclusion. It also supplies the 403 response
 * code and message, and formats redirect log events with the location, addresses, server name and
 * taint description.
 */
package valvirel.core.jaf.redirect;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import java.util.Map;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.InvalidRuleParameterException;
import valvirel.core.jaf.ParameterType;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.TaintedRule;
import valvirel.core.jaf.TaintedRuleParameterParser;
import valvirel.core.logging.CefExtensionValue;

@Inaccessible
public class RedirectRule extends TaintedRule {

    private static final String DEFAULT_MESSAGE_PREFIX = "redirect to ";

    private static final int HTTP_ERROR_CODE = 403;
    private static final String HTTP_ERROR_MESSAGE = "HTTP redirect operation is not allowed";

    /**
     * The only accepted leading value; getNoopParameter and getRuleDefaultParameter both return
     * it.
     */
    static final String DEFAULT_PARAMETER = "external";

    public static final String EXCLUDE_PARAMETER = "exclude";
    public static final String SUBDOMAINS_PARAMETER_VALUE = "subdomains";

    private final boolean excludeSubdomains;

    public RedirectRule(RuleType type, String name, Action action, ArmrActionableRule actionableRule) throws InvalidRuleException {
        super(type, name, action, actionableRule);
        // A null or all-whitespace parameter fails here, before any parsing.
        if (!containsParameter(parameter))
            throw new InvalidRuleParameterException("No parameter specified");
        TaintedRuleParameterParser taintedRuleParameterParser = new TaintedRuleParameterParser(parameter);
        // The leading value is compared ignoring case, so "External" is accepted.
        if (!taintedRuleParameterParser.getValue(ParameterType.SINGLE_VALUE).equalsIgnoreCase(DEFAULT_PARAMETER)) {
            throw new InvalidRuleParameterException(parameter);
        }

        Map<String, String> configMap;

        try {
            configMap = taintedRuleParameterParser.getCaseInsensitiveMap(ParameterType.CONFIG_MAP);
        } catch (TaintedRuleParameterParser.MalformedDataException e) {
            throw new InvalidRuleParameterException(parameter, e);
        }

        // More than one option is refused; with exactly one it must be exclude=subdomains, and
        // with none the exclusion stays off.
        if (configMap.size() > 1)
            throw new InvalidRuleParameterException("Invalid number of parameters: " + parameter);

        if (configMap.size() == 1) {
            String excludeParameterValue = configMap.get(EXCLUDE_PARAMETER);
            // The value comparison is exact, so only the lower-case "subdomains" turns the option
            // on.
            excludeSubdomains = excludeParameterValue != null && excludeParameterValue.equals(SUBDOMAINS_PARAMETER_VALUE);
            if (!excludeSubdomains)
                throw new InvalidRuleParameterException(parameter);
        } else {
            excludeSubdomains = false;
        }
    }

    @Override
    protected String getNoopParameter() {
        return DEFAULT_PARAMETER;
    }

    private boolean containsParameter(String parameter) {
        return parameter != null && parameter.trim().length() > 0;
    }

    /**
     * The status and message are static and shared by every redirect rule.
     */
    public static int getHttpErrorCode() {
        return HTTP_ERROR_CODE;
    }

    public static String getHttpErrorMessage() {
        return HTTP_ERROR_MESSAGE;
    }

    public static String getRuleDefaultParameter() {
        return DEFAULT_PARAMETER;
    }

    boolean shouldExcludeSubdomains() {
        return excludeSubdomains;
    }

    /**
     * The prefix "redirect to " is joined to the location, and each argument goes into its own CEF
     * extension value.
     */
    void logEvent(String location, String remoteAddr, String localAddr, String localName, String firstTaintedElement) {
        super.logEvent(DEFAULT_MESSAGE_PREFIX + location,
                new CefExtensionValue("redirectLocation", location),
                new CefExtensionValue("localIpAddress", remoteAddr),
                new CefExtensionValue("localName", localAddr),
                new CefExtensionValue("serverName", localName),
                new CefExtensionValue("taintData", firstTaintedElement));
    }

}
