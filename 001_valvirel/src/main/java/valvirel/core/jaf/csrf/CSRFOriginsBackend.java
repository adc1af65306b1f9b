/*
 * Static entry points that fetch the HTTP rule storage from ArmrRules and hand CSRF decisions to
 * its CSRF storage.
 */
package valvirel.core.jaf.csrf;

import renlera.api.core.ArmrRuleType;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.http.HttpRuleStorage;

@Inaccessible
public final class CSRFOriginsBackend {

	public static HttpRuleStorage getHttpRuleStorage() {
		return (HttpRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.HTTP);
	}

	/**
	 * The event is logged before isAllowed is read, so the decision follows the recorded event;
	 * the one-argument overload passes null for both value arrays.
	 */
	public static boolean applyAction(String requestURL, String[] values, String[] reportValues) {
		HttpRuleStorage httpRuleStorage = (HttpRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.HTTP);
		httpRuleStorage.getCSRFStorage().logEvent(requestURL, values, reportValues);
		return httpRuleStorage.getCSRFStorage().isAllowed();
	}

	public static boolean applyAction(String requestURL) {
		return applyAction(requestURL, null, null);
	}
}
