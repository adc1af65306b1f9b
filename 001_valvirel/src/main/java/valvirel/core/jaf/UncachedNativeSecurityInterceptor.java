/*
 * Decides whether a native file path may be loaded. A matching FILE_NATIVE rule logs and decides;
 * otherwise a configured native whitelist blocks the unlisted path, and with no whitelist the path
 * is allowed.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionType;

import valvirel.core.jaf.search.NativeRuleTree;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;

public abstract class UncachedNativeSecurityInterceptor {
    public static boolean isAllowed(String cannonicalPath) {
        Rule rule = RuleSet.getRule(RuleType.FILE_NATIVE, cannonicalPath);
		if (rule != null) {
			rule.logEvent(cannonicalPath);
			return rule.isAllowed();
		}

		// No rule matched, so the path is off the whitelist; it is blocked and logged as a
		// high-severity CEF event carrying the protect action and the path.
		if (NativeRuleTree.isNativeWhitelistPresent()) {
		    // a whitelist for file natives was configured. the path was not found in the whitelist so file is blocked
			String ruleName = RuleType.FILE_NATIVE.getReadableName();
            String event = cannonicalPath + " is not on the whitelist";
			
			CefEvent cefEvent = new CefEvent("Examplesec", ruleName, "2.0", false, event, CefEventType.EXECUTE_RULE, CefSeverity.HIGH);
            cefEvent.addExtension("act", ArmrActionType.PROTECT.getName().toString());
            cefEvent.addExtension("path", cannonicalPath);
            cefEvent.commit();
			return false;
		}
		return true;
	}
}
