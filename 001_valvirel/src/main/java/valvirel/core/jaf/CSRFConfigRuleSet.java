/*
 * Groups CSRF configuration rules by their ConfigType and answers the questions the CSRF checks
 * ask: whether a URI is whitelisted, whether an HTTP method is protected, whether single-token
 * mode and X-Requested-With validation are on, and which token name to use. A static initializer
 * builds one built-in WHITELIST rule from the known MIME types, and each new set starts with that
 * rule already added. addRule lets only the WHITELIST and METHODS types hold several rules, and
 * those rules must not share values; every other type allows one rule.
 */
package valvirel.core.jaf;

import sylara.misc.BuildInfo;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.jaf.csrf.ConfigType;
import valvirel.core.utils.MimeTypeUtils;
import valvirel.core.utils.StringUtils;

/**
 * A collection of all CSRF configuration rules
 */
@Inaccessible
public class CSRFConfigRuleSet extends RuleSet
{
    /**
     * Read once at class load; it gates the null-type assertion in addRule.
     */
    private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

    public static final String DEFAULT_CSRF_TOKEN_NAME = "_X-CSRF-TOKEN";
    /**
     * Shared by every instance, and null only if its construction failed in the static
     * initializer.
     */
    private static CSRFConfigRule allowedStaticMimeRule;

    /**
     * Each per-type list keeps insertion order, so getFirst returns the earliest rule added for
     * that type.
     */
    private Map<ConfigType, LinkedList<CSRFConfigRule>> ruleConfigs = new HashMap<ConfigType, LinkedList<CSRFConfigRule>>();
    /**
     * Cached token name, filled on the first getCSRFTokenName call.
     */
    private String csrfToken;


    /**
     * Creates a new CSRF config RuleSet
     */
    public CSRFConfigRuleSet()
    {
        try
        {
            // The static initializer has run before any instance is built, so this adds the
            // built-in MIME whitelist whenever it was created; the set is still empty here, so
            // addRule finds no clash.
            if(allowedStaticMimeRule != null)
                addRule(allowedStaticMimeRule);
        }
        catch (InvalidRuleException e)
        {
            VMLog.error("Failed to set the default whitelist for the static MIME types. This ruleSet should be empty at this point!");
        }
    }

    static
    {
        // Each MIME type gets a leading '^', which CSRFConfigRule.isURIWhitelisted treats as an
        // ends-with match.
        Set<String> mimesWithWilcardPrefix = addWildcardPrefixToMIMEs(MimeTypeUtils.getMimeTypeArray());
        try
        {
            allowedStaticMimeRule = new CSRFConfigRule(ConfigType.WHITELIST.toString() + "=" + StringUtils.join(mimesWithWilcardPrefix, ","));
        }
        catch (InvalidRuleException e)
        {
            VMLog.error("This can never happen! Did we change our CSRF config rules format?");
        }
    }

    /**
     * Builds a HashSet, so duplicate entries collapse and order is not kept; for example {"abc",
     * "abc", "de"} becomes {"^abc", "^de"}.
     */
    private static Set<String> addWildcardPrefixToMIMEs(String[] mimeTypes)
    {
        Set<String> mimes = new HashSet<String>(mimeTypes.length);
        for (String mime : mimeTypes)
            mimes.add('^' + mime);
        return mimes;
    }

    @Override
    public Rule getRule(String parameter)
    {
        // Compares the whole parameter text case-insensitively and returns the first match; the
        // order across types follows HashMap iteration and is not fixed.
        for (Rule rule : getAllRules())
        {
            if (rule.getParameter().equalsIgnoreCase(parameter))
            {
                return rule;
            }
        }

        return null;
    }

    @Override
    public void addRule(Rule rule) throws InvalidRuleException
    {
        // Rules of any other class are ignored without error.
        if (rule instanceof CSRFConfigRule)
        {
            CSRFConfigRule configRule = (CSRFConfigRule) rule;
            ConfigType csrfConfig = configRule.getConfigType();
            if (DEBUG_BUILD)
            {
                // this should never be null, but just in case we are changing configs and forget to update them here
                VMLog.__assert(csrfConfig != null, "ConfigType should never be null. Rule parameter was: " + configRule.getParameter());
            }

            // A second rule for a type that already has one is rejected unless the type is
            // WHITELIST or METHODS, and even then it is rejected when its values overlap an
            // existing rule's values, such as two METHODS rules that both list PUT.
            if (ruleConfigs.containsKey(csrfConfig))
            {
                boolean redefinable = configRule.isRedefinable();
                if (!redefinable)
                    throwInvalidRuleException(rule.getParameter());

                checkDuplicate(configRule);
            }

            // Reached only when no exception was thrown; a type seen for the first time gets a
            // fresh list.
            LinkedList<CSRFConfigRule> rules = ruleConfigs.get(csrfConfig);
            if (rules == null)
            {
                rules = new LinkedList<CSRFConfigRule>();
                ruleConfigs.put(csrfConfig, rules);
            }
            rules.add(configRule);
        }
    }

    @Override
    public boolean isEmpty()
    {
        return ruleConfigs.isEmpty();
    }

    @Override
    public List<Rule> getAllRules()
    {
        List<Rule> rules = new ArrayList<Rule>();
        for (ConfigType key : ruleConfigs.keySet())
        {
            rules.addAll(getAllRules(key));
        }
        return rules;
    }

    public boolean containsConfigType(ConfigType ct)
    {
        List<CSRFConfigRule> rules = getAllRules(ct);
        return rules != null && !rules.isEmpty();
    }


    private LinkedList<CSRFConfigRule> getAllRules(ConfigType csrfType)
    {
        // Returns null when the type has no rules, which is why the public query methods check for
        // null; a null type gives an empty list instead.
        return csrfType != null ? ruleConfigs.get(csrfType) : new LinkedList<CSRFConfigRule>();
    }

    /**
     * This is for whitelisting the URIs to ignore CSRF protection for them
     * @param uri an input URI associated with the HTTP request
     * @return true if the given URI was whitelisted by the users
     */
    public boolean isURIWhitelisted(String uri)
    {
        // True as soon as any whitelist rule matches, the built-in MIME rule included.
        List<CSRFConfigRule> rules = getAllRules(ConfigType.WHITELIST);
        if (rules != null)
        {
            for (CSRFConfigRule rule : rules)
            {
                if (rule.isURIWhitelisted(uri))
                    return true;
            }
        }
        return false;
    }

    /**
     * Checks if this HTTP method triggered by the client must be protected
     * @param httpMethod  The HTTP string represents the request method
     * @return true if this HTTP method must go through validation
     */
    public boolean isMethodProtectionEnabled(String httpMethod)
    {
        List<CSRFConfigRule> rules = getAllRules(ConfigType.METHODS);
        if (rules != null)
        {
            for (CSRFConfigRule rule : rules)
            {
                if (rule.isMethodEnabled(httpMethod))
                    return true;
            }
        }
        return false;
    }

    public boolean isValidateXRequestedWithHeaderEnabled()
    {
        LinkedList<CSRFConfigRule> rules = getAllRules(ConfigType.VALIDATE_X_REQUESTED_WITH_HEADER);
        // When no X-Requested-With rule was added this returns true; otherwise the stored rule's
        // value decides.
        return rules == null || rules.getFirst().isValidateXRequestedWithHeaderEnabled();
    }

    public boolean isSingleTokenEnabled()
    {
        LinkedList<CSRFConfigRule> rules = getAllRules(ConfigType.SINGLE_TOKEN);
        // Without a SINGLE_TOKEN rule single-token mode is off; the type is not redefinable, so
        // the list holds one rule.
        return rules != null && rules.getFirst().isSingleTokenEnabled();
    }

    public String getCSRFTokenName()
    {
        // Once cached, CSRF_TOKEN_NAME rules added to this set later do not change the answer.
        if (csrfToken != null)
            return csrfToken;

        LinkedList<CSRFConfigRule> rules = getAllRules(ConfigType.CSRF_TOKEN_NAME);
        // Falls back to "_X-CSRF-TOKEN" when no token-name rule exists or its value is null.
        if (rules != null && rules.getFirst().userDefinedCSRFTokenName() != null)
            csrfToken = rules.getFirst().userDefinedCSRFTokenName();
        else
            csrfToken = DEFAULT_CSRF_TOKEN_NAME;
        return csrfToken;
    }

    private void checkDuplicate(CSRFConfigRule rule) throws InvalidRuleException {
        // hasSameConfigValue is called on each existing rule, so the built-in MIME rule never
        // reports a clash and user whitelist entries may repeat its values.
        for (CSRFConfigRule csrfConfigRule : getAllRules(rule.getConfigType()))
            if (csrfConfigRule.hasSameConfigValue(rule)) throwInvalidRuleException(rule.getParameter());
    }

    private void throwInvalidRuleException(String parameter) throws InvalidRuleException {
        throw new InvalidRuleException("Only one CSRF config rule allowed for parameter '" + parameter + "'");
    }
}
