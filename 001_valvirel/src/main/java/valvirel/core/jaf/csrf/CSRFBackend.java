/*
 * Answers CSRF questions from the CSRF_STP and CSRF_CONFIG rule sets: whether protection is on,
 * which HTTP methods and URIs are covered, which optional checks apply, and which token name to
 * use. It also compares session and request tokens and raises a CSRFException whose message
 * callers can pass to logAndApplyAction. That method logs against the STP rule and returns the
 * rule's allow decision. Fixed header and attribute names are handed out through getters.
 */
package valvirel.core.jaf.csrf;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.CSRFConfigRuleSet;
import valvirel.core.jaf.CSRFRule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.utils.StringUtils;

@Inaccessible
public class CSRFBackend {
	
	private static final String LOG_MESSAGE_MISSING_SESSION_TOKEN = "Session CSRF token is missing";
	private static final String LOG_MESSAGE_MISSING_REQUEST_TOKEN = "Request CSRF token is missing";
	private static final String LOG_MESSAGE_TOKEN_MISMATCH = "CSRF tokens failed to match";
	private static final String TOMCAT_DEFAULT_SERVLET = "org.apache.catalina.servlets.DefaultServlet";
	private static final String REQUEST_URL_HEADER_NAME = "X-Obnonex-Request-URL";
    private static final String X_REQUESTED_WITH_HEADER = "X-Requested-With";
    private static final String SERVLET_RESPONSE_OBJECT_KEY = "_OBNONEX_SERVLET_RESPONSE_OBJECT";
    private static final String SCHEMES_SUPPORTED[] = {"HTTP","HTTPS"};
		
	public static boolean isRuleEnabled() {
		return ! RuleSet.getJvcRuleSet(RuleType.CSRF_STP).isEmpty();
	}
	
    /**
     * Case-insensitive match against HTTP and HTTPS; null or any other scheme gives false.
     */
    public boolean isSchemeSupported(String scheme) {
        for(String supportedScheme : SCHEMES_SUPPORTED) {
            if(supportedScheme.equalsIgnoreCase(scheme)) {
                return true;
            }
        }
        return false;
    }

	public boolean logAndApplyAction(String exceptionMessage, String requestURI) {
		// Precondition: a CSRF_STP rule must be found for the empty parameter, because the result
		// is cast and used directly.
		CSRFRule csrfRule = (CSRFRule) RuleSet.getTypedRule(RuleType.CSRF_STP, "");
        csrfRule.logEvent(exceptionMessage, requestURI);
		return csrfRule.isAllowed();
	}

	public boolean isURIWhitelisted(String relativeURI) {
		return ((CSRFConfigRuleSet)RuleSet.getJvcRuleSet(RuleType.CSRF_CONFIG)).isURIWhitelisted(relativeURI);
	}
	
	/**
	 * When the config names methods, the config decides; otherwise only POST is protected. For
	 * example, "post" resolves to POST and is covered, while GET is not.
	 */
	public boolean isRuleEnforcingProtectionForMethod(String httpMethod) {
		CSRFConfigRuleSet configRuleSet = (CSRFConfigRuleSet)RuleSet.getJvcRuleSet(RuleType.CSRF_CONFIG);
		if( configRuleSet.containsConfigType(ConfigType.METHODS)) {
			return configRuleSet.isMethodProtectionEnabled(httpMethod);
		}
		else {
			return CSRFHttpMethod.POST == CSRFHttpMethod.resolve(httpMethod);
		}
	}
	
    /**
     * The header check defaults to on and is turned off only by explicit config.
     */
    public boolean isValidateXRequestedWithHeaderEnabled() {
        CSRFConfigRuleSet configRuleSet = (CSRFConfigRuleSet)RuleSet.getJvcRuleSet(RuleType.CSRF_CONFIG);
        if( !configRuleSet.containsConfigType(ConfigType.VALIDATE_X_REQUESTED_WITH_HEADER)){
            return true;
        } else {
            return configRuleSet.isValidateXRequestedWithHeaderEnabled();
        }
    }
	
	/**
	 * Single-token mode, unlike the header check, defaults to off when it is not configured.
	 */
	public boolean isSingleTokenEnabled() {
		CSRFConfigRuleSet configRuleSet = (CSRFConfigRuleSet)RuleSet.getJvcRuleSet(RuleType.CSRF_CONFIG);
		return (configRuleSet.containsConfigType(ConfigType.SINGLE_TOKEN) && configRuleSet.isSingleTokenEnabled());
	}

    /**
     * Checks run in order: a missing session token, then a missing request token (null and empty
     * both count as missing), then an exact, case-sensitive mismatch.
     */
    public void verifyCSRFTokens(final String sessionToken, final String requestToken) throws CSRFException {
        if(StringUtils.isNullOrEmpty(sessionToken)) {
            throw new CSRFException(LOG_MESSAGE_MISSING_SESSION_TOKEN);
        } else if (StringUtils.isNullOrEmpty(requestToken)) {
            throw new CSRFException(LOG_MESSAGE_MISSING_REQUEST_TOKEN);
        } else if (!requestToken.equals(sessionToken)) {
            throw new CSRFException(LOG_MESSAGE_TOKEN_MISMATCH);
        }
    }
    
    public String getRequestCSRFTokenName() {
        return ((CSRFConfigRuleSet)RuleSet.getJvcRuleSet(RuleType.CSRF_CONFIG)).getCSRFTokenName();
    }
    
    public String getResponseHeaderRequestURL() {
        return REQUEST_URL_HEADER_NAME;
    }
    
    public String getXRequestedWithHeader() {
        return X_REQUESTED_WITH_HEADER;
    }

    public String getServletResponseKey() {
        return SERVLET_RESPONSE_OBJECT_KEY;
    }
    
    /**
     * Compares the exact runtime class name, so a subclass of the default servlet does not match;
     * servlet must not be null.
     */
    public boolean isDefaultServlet(Object servlet) {        
        return servlet.getClass().getName().equals(TOMCAT_DEFAULT_SERVLET);
    }
}
