/*
 * Builds CEF events for a rule's lifecycle (load, unload, link, unlink, execute) and for the
 * engine itself. Rule events take the app name and required version from the rule's app and pass a
 * null vendor. Engine events use DEFAULT_APP_VENDOR, the environment's agent label, the manifest
 * implementation version and ARMR_ENGINE_LABEL as the rule name. The log* methods build and commit
 * in one step. buildRuleExecutionEvent and the static engine factories return uncommitted events,
 * so the caller can add more extensions, such as an outcome, before committing.
 */
package valvirel.core.armr;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;

import valvirel.core.env.Environment;
import valvirel.core.env.JarManifestHelper;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;

/**
 * ArmrLogger.
 *
 * allows for centralized logging of ruleset events and formatting.
 */
public class ArmrLogger {

    public static final String DEFAULT_APP_VERSION = "2.0";
    /**
     * Only engine events carry this vendor; every rule event built here passes null.
     */
    public static final String DEFAULT_APP_VENDOR = "ExampleVendor";
    /**
     * Fills the rule-name slot of engine events, so engine events can be told apart from events
     * named after a rule.
     */
    private static final String ARMR_ENGINE_LABEL = "Engine";

    public ArmrLogger() {
    }

    public void logRuleLoadFailure(final ArmrActionableRule rule, final String msg) {
        // Severity comes from the rule action's own declared severity, converted through its
        // string form, so the event matches what the rule declares.
        logRuleLoadFailure(rule, msg, CefSeverity.fromString(rule.getAction().getSeverity().toString()));
    }

    public void logRuleLoadFailure(final ArmrRule rule, final String msg, final CefSeverity severity) {
        final CefEvent event = newRuleFailureEvent(rule, CefEventType.LOAD_RULE, msg, severity);
        event.commit();
    }

    public void logRuleLoad(final ArmrRule rule) {
		final CefEvent event = newRuleSuccessEvent(rule, CefEventType.LOAD_RULE, CefSeverity.LOW);
        event.commit();
    }

    public void logRuleUnload(final ArmrRule rule) {
		final CefEvent event = newRuleSuccessEvent(rule, CefEventType.UNLOAD_RULE, CefSeverity.LOW);
        event.commit();
    }

    public void logRuleLinkFailure(final ArmrRule rule, final String msg, final CefSeverity severity) {
        final CefEvent event = newRuleFailureEvent(rule, CefEventType.LINK_RULE, msg, severity);
        event.commit();
    }

    public void logRuleLinkSkipped(final ArmrRule rule, final String msg) {
		// A skipped link gets no outcome extension, neither success nor failure, only a msg and
		// the fixed reason "skipped".
		final CefEvent event = makeCefEvent(null, rule.getApp(), rule.getRuleName().toString(), false, CefEventType.LINK_RULE, CefSeverity.LOW);
        event.addExtension("msg", msg);
        event.addExtension("reason", "skipped");
        event.commit();
    }

    public void logRuleLink(final ArmrRule rule) {
		final CefEvent event = newRuleSuccessEvent(rule, CefEventType.LINK_RULE, CefSeverity.LOW);
        event.commit();
    }

    public void logRuleUnlinkFailure(final ArmrRule rule, final String msg) {
        // Unlink failures are always VERY_HIGH, whatever the rule declares.
        final CefEvent event = newRuleFailureEvent(rule, CefEventType.UNLINK_RULE, msg, CefSeverity.VERY_HIGH);
        event.commit();
    }

    public void logRuleUnlink(final ArmrRule rule) {
		final CefEvent event = newRuleSuccessEvent(rule, CefEventType.UNLINK_RULE, CefSeverity.LOW);
        event.commit();
    }

   public void logRuleExecutionFailure(final ArmrRule rule, final String msg, final CefSeverity severity) {
        final CefEvent event = newRuleFailureEvent(rule, CefEventType.EXECUTE_RULE, msg, severity);
        event.commit();
   }

    public CefEvent buildRuleExecutionEvent(final ArmrActionableRule rule, final String msgOverride, final boolean isActionable) {
        return buildRuleExecutionEvent(rule, CefSeverity.fromString(rule.getAction().getSeverity().toString()), msgOverride, isActionable);
    }

   /**
    * The event is not committed; the caller adds an outcome through outcomeSuccess or
    * outcomeFailure and then commits. Only ArmrActionableRule instances get the act and msg
    * extensions, and a plain ArmrRule yields an event without them.
    */
   public CefEvent buildRuleExecutionEvent(final ArmrRule rule, final CefSeverity severity, final String msgOverride, final boolean isActionable) {
        final CefEvent event = makeCefEvent(null, rule.getApp(), rule.getRuleName().toString(), isActionable, CefEventType.EXECUTE_RULE, severity);
        if (rule instanceof ArmrActionableRule) {
            final ArmrAction action = ((ArmrActionableRule)rule).getAction();
            event.addExtension("act", action.getActionType().getName().toString());
            event.addExtension("msg", getRuleMessageOrDefault(action, msgOverride));
        }
        return event;
    }

    public static void outcomeSuccess(final CefEvent event) {
        event.addExtension("outcome", "success");
    }

    public static void outcomeFailure(final CefEvent event) {
        event.addExtension("outcome", "failure");
    }

    /**
     * Failure events are always marked non-actionable, and the caller's message goes into the
     * reason extension, not msg.
     */
    private CefEvent newRuleFailureEvent(final ArmrRule rule, final CefEventType type, final String msg, final CefSeverity severity) {
        final CefEvent event = makeCefEvent(null, rule.getApp(), rule.getRuleName().toString(), false, type, severity);
        outcomeFailure(event);
        event.addExtension("reason", msg);
        return event;
    }

    private CefEvent newRuleSuccessEvent(final ArmrRule rule, final CefEventType type, final CefSeverity severity) {
        final CefEvent event = makeCefEvent(null, rule.getApp(), rule.getRuleName().toString(), false, type, severity);
        outcomeSuccess(event);
        return event;
    }

    private static String getRuleMessageOrDefault(final ArmrAction action, final String defaultMsg) {
        // The rule's own log message wins, and the override is used only when that message is
        // empty, so a rule without a message still produces a msg extension.
        if (action.getLogMessage().isEmpty() == ArmrBoolean.TRUE) {
            return defaultMsg;
        } else {
            return action.getLogMessage().toString();
        }
    }

    public static CefEvent makeCefEvent(final String vendor, final ArmrApp app, final String ruleName, final boolean isActionable, final CefEventType eventType, final CefSeverity severity) {
        // Vendor may be null; app name and version are taken from the app's own values as strings.
        return new CefEvent(vendor, app.getAppName().toString(), app.getRequiredVersion().toString(), isActionable, ruleName, eventType, severity);
    }

	/**
	 * The rule text goes into msg and the failure description into reason, at fixed VERY_HIGH
	 * severity, returned uncommitted.
	 */
	public static CefEvent syntaxErrorEngineEvent(final String rule, final String reason) {
		final CefEvent event = engineEvent(CefEventType.SYNTAX_ERROR, CefSeverity.VERY_HIGH);
		event.addExtension("msg", rule);
		event.addExtension("reason", reason);
		return event;
	}

	public static CefEvent engineEvent(final CefEventType type, final CefSeverity severity) {
		return newEngineEvent(type, severity);
	}

	public static CefEvent policySummaryEvent(final String msg) {
		// A reload summary is always LOW with a success outcome already set; the caller still
		// commits it.
		final CefEvent event = newEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.LOW);
		outcomeSuccess(event);
		event.addExtension("msg", msg);
		return event;
	}

	private static CefEvent newEngineEvent(final CefEventType type, final CefSeverity severity) {
		return new CefEvent(DEFAULT_APP_VENDOR, Environment.getEnvironment().getAgentLabel(), JarManifestHelper.getImplementationVersion(), false, ARMR_ENGINE_LABEL, type, severity);
	}
}
