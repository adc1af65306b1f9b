package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import java.util.Collections;

import valvirel.core.jaf.csrf.ConfigType;
import valvirel.core.jaf.csrf.Configuration;
import valvirel.core.utils.StringUtils;

/**
 * ArmrRule class for the CSRF configs that user can enter in the rules file
 */
@Inaccessible
public class CSRFConfigRule extends Rule
{
    /**
     * Field initializers run after super(...) returns, so this parses the parameter the Rule
     * already holds. setConfig may replace the result later.
     */
    private Configuration config = Configuration.getConfiguration(parameter);
    /**
     * True only for the built-in static MIME whitelist, which is exempt from duplicate checks.
     */
    private final boolean isWhitelistedStaticMIMEResources;


    public CSRFConfigRule(String parameter, ArmrActionableRule armrRule) throws InvalidRuleException
    {
        super(RuleType.CSRF_CONFIG, parameter, Action.ALLOW, armrRule);
        this.isWhitelistedStaticMIMEResources = false;
    }

    /**
     * Used to de-serialize the built-in CSRF rule storing the white-listed MIME types of static resources.
     * */
    @Deprecated
    CSRFConfigRule(String parameter) throws InvalidRuleException
    {
        // Takes no ArmrActionableRule; CSRFConfigRuleSet's static block uses it to build the
        // built-in whitelist.
        super(RuleType.CSRF_CONFIG, parameter, Action.ALLOW);
        this.isWhitelistedStaticMIMEResources = true;
    }

    @Override
    protected String getNoopParameter()
    {
        return "singleToken=false";
    }


    public void setConfig(Configuration config)
    {
        this.config = config;
    }

    /**
     * Checks if the given URI string was entered as a whitelisted URI
     * @param uri The input URI string
     * @return true if the given URI was entered as a whitelisted URI
     */
    boolean isURIWhitelisted(String uri)
    {
        // Value forms: "^x^" matches URIs containing x, "^x" matches URIs ending with x, "x^"
        // matches URIs starting with x, and plain x needs an exact match. E.g. "^/static^" matches
        // "/a/static/b".
        boolean found = false;
        if (this.getConfigType() == ConfigType.WHITELIST)
        {
            for (String whitelistedURI : config.getValues())
            {
                if (whitelistedURI.charAt(0) == '^' && whitelistedURI.charAt(whitelistedURI.length() - 1) == '^')
                {
                    whitelistedURI = StringUtils.trimCharacter(whitelistedURI, '^'); // trim the wildcard
                    if (uri.contains(whitelistedURI))
                    {
                        found = true;
                        break;
                    }
                }
                else if (whitelistedURI.charAt(0) == '^')
                {
                    whitelistedURI = StringUtils.trimCharacter(whitelistedURI, '^'); // trim the wildcard
                    if (uri.endsWith(whitelistedURI))
                    {
                        found = true;
                        break;
                    }
                }
                else if (whitelistedURI.charAt(whitelistedURI.length() - 1) == '^')
                {
                    whitelistedURI = StringUtils.trimCharacter(whitelistedURI, '^'); // trim the wildcard
                    if (uri.startsWith(whitelistedURI))
                    {
                        found = true;
                        break;
                    }
                }
                else if (uri.equals(whitelistedURI))
                {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Checks if the single token whole URIs is enabled
     * @return true or false based on the user config, or returns false if the config is invalid or missing
     */
    public boolean isSingleTokenEnabled()
    {
        // Only the first value is read. parseBoolean gives true only for "true" in any case, so
        // any other value disables the feature.
        if (this.getConfigType() == ConfigType.SINGLE_TOKEN)
            return Boolean.parseBoolean(config.getValues().get(0));

        return false;
    }


    /**
     * Checks whether to validate the X-Requested-With header or not
     * @return true or false based on the user config, or returns false if the config is invalid or missing
     */
    public boolean isValidateXRequestedWithHeaderEnabled()
    {
        if (this.getConfigType() == ConfigType.VALIDATE_X_REQUESTED_WITH_HEADER)
            return Boolean.parseBoolean(config.getValues().get(0));

        return false;
    }

    /**
     * Checks whether a given method protection is enabled by the configuration
     * @param httpMethod The HTTP string represents the request method
     * @return true if the given HTTP method is protected, otherwise false
     */
    boolean isMethodEnabled(String httpMethod)
    {
        boolean found = false;
        if (this.getConfigType() == ConfigType.METHODS)
        {
            for (String method : config.getValues())
            {
                // Comparison ignores case, so "post" matches a configured "POST".
                if (httpMethod.equalsIgnoreCase(method))
                {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Returns the configured CSRF token name if any, otherwise will return null
     */
    String userDefinedCSRFTokenName()
    {
        // Returning null lets the rule set fall back to the default token name.
        if (this.getConfigType() == ConfigType.CSRF_TOKEN_NAME)
            return config.getValues().get(0);

        return null;
    }

    public ConfigType getConfigType()
    {
        return config.getType();
    }

    /**
     * Only WHITELIST and METHODS rules may be given more than once; CSRFConfigRuleSet.addRule
     * rejects a repeat of any other type.
     */
    protected boolean isRedefinable()
    {
        ConfigType configType = this.getConfigType();
        return  configType == ConfigType.WHITELIST || configType == ConfigType.METHODS;
    }

    /**
     * Called on a rule that is already stored. Any shared value counts as a duplicate, except when
     * this is the built-in MIME rule, so user whitelists may repeat its entries.
     */
    protected boolean hasSameConfigValue(CSRFConfigRule csrfConfigRule)
    {
        return !isWhitelistedStaticMIMEResources && !Collections.disjoint(config.getValues(), csrfConfigRule.config.getValues());
    }
}
