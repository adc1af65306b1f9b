/*
 * Reports whether session-protection rules are configured and exposes the fixed name and value of
 * the attribute that marks a regenerated session id. Each getBackend call creates a new stateless
 * instance.
 */
package valvirel.core.jaf.session;

import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

/**
* Backend for session protection rules
*/
public class SessionBackend {
    private static final String SESSION_ID_REGENERATED_ATTRIBUTE_NAME = 
                                    "_OBNONEX_SESSION_ID_REGENERATED";
       private static final String SESSION_ID_REGENERATED_ATTRIBUTE_VALUE = 
    		   														"TRUE";
       
    public SessionBackend() {}
    
    /**
     * @return a new session backend instance
     */
    public static SessionBackend getBackend() {
    	return new SessionBackend(); 	    		 
    }

    /**
     * @return whether any session protection rule is configured
     */
    public boolean isRuleEnabled() {
        // Reads the shared SESSION_PROTECT rule set on every call, so rules added later are seen.
        return !RuleSet.getJvcRuleSet(RuleType.SESSION_PROTECT).isEmpty();
    }

    public static String getSessionIdRegeneratedAttributeName() {
        return SESSION_ID_REGENERATED_ATTRIBUTE_NAME;
    }

    public static String getSessionIdRegeneratedAttributeValue() {
        return SESSION_ID_REGENERATED_ATTRIBUTE_VALUE;
    }
}
