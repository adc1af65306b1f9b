package valvirel.core.jaf;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrActionableRule;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.library.ArmrLibrary;
import renlera.api.process.ArmrProcess;
import renlera.api.socket.ArmrSocket;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimiter;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefExtensionValue;
import valvirel.core.logging.CefSeverity;
import valvirel.core.logging.Metadata;

/**
 * Base class of the security rules.
 */
@Inaccessible
public abstract class Rule
{
	/**
	 * One logger shared by all rules; each rule has its own event limiter.
	 */
	private static final ArmrLogger ARMR_LOGGER = new ArmrLogger();
	private static final String NOOP_PARAMETER = "";

	/**
	 * Keeps track of this rule's event-log status to limit number of logged entries.
	 */
    private final CefEventLimiter cefEventLimiter = CefEventLimiter.makeInstance(ARMR_LOGGER, this);

    private final RuleType ruleType;

	/**
        * The rule's parameter, or the no-op parameter when none was given.
        */
	protected final String parameter;

	private final Action action;
    private final boolean shouldLog;
    private final String  armrAppVersion;
    private final String armrAppName;
    private final String  armrRuleName;
    private final ArmrActionableRule armrActionableRule;

    /**
    	 * @param ruleType
    	 * @param parameter
    	 * @param action
    	 * The <code>ruleType</code>, <code>parameter</code> and <code>action</code> arguments are only passed to this
    	 * constructor from subclasses.
    	 */
    protected Rule(final RuleType ruleType,
            final String parameter,
            final Action action,
            final ArmrActionableRule armrActionableRule)
        {
            this.ruleType = ruleType;
            // getNoopParameter may be overridden and is called from this constructor, so an
            // override must not rely on subclass fields.
            this.parameter = getParameterOrNoop(parameter);
            this.action = action;
            // Rules without an ARMR rule report version "2.0", the type's readable name as app
            // name, and the parameter as given as rule name, so null stays null.
            this.armrAppVersion = (armrActionableRule != null)? armrActionableRule.getApp().getRequiredVersion().toString() : "2.0";
            this.armrAppName = (armrActionableRule != null)? armrActionableRule.getApp().getAppName().toString() : ruleType.getReadableName();
            this.armrRuleName = (armrActionableRule != null)? armrActionableRule.getRuleName().toString() : parameter;
            this.armrActionableRule = armrActionableRule;
            // Rules without an ARMR rule always log; ARMR rules log only when their action asks.
            this.shouldLog = (this.armrActionableRule == null) || (this.armrActionableRule.getAction().shouldLog() == ArmrBoolean.TRUE);
        }

    /**
     * @deprecated for legacy rules only
     */
    @Deprecated
    protected Rule(final RuleType ruleType,
            final String parameter,
            final Action action)
    {
        this(ruleType, parameter, action, null);
    }

    protected String getArmrRuleName()
    {
        return armrRuleName;
    }

	/** Default is to translate to the {@link #NOOP_PARAMETER}. */
	protected String getNoopParameter()
	{
		return NOOP_PARAMETER;
	}

	/** Falls back to the no-op parameter when no parameter is given. */
        private String getParameterOrNoop(final String parameter)
        {
            return (parameter!=null) ? parameter : getNoopParameter();
        }

	/**
	 * @return Returns true if the rule's action allows the operation, false otherwise
	 */
	public boolean isAllowed()
	{
		return action.isAllowed();
	}

	/**
	 * @param reason
	 * @return message made of this rule's action followed by the given reason in brackets.
	 */
	String getCefLogMessage(final String reason)
	{
		// The action is followed by the reason: reason "/tmp/x" gives "<action> [/tmp/x]".
		return String.format("%s [%s]", action, reason);
	}

	public String getParameter()
	{
		return parameter;
	}

	public RuleType getRuleType()
	{
		return ruleType;
	}

	public Action getAction()
	{
		return action;
	}

	public String getArmrAppVersion() {
		return armrAppVersion;
	}

    public ArmrActionableRule getArmrActionableRule() { return armrActionableRule; }

    /**
	 * Helper function which logs a rule's invocation as a CEF event during runtime.
	 */
	public void logEvent(final String reason)
	{
		logEvent(reason, Metadata.EMPTY);
	}

    /**
     * Helper function which logs a rule's invocation as a CEF event during runtime.
     */
    protected void logEvent(final String reason, final Metadata metadata, final CefExtensionValue... cefExtensions)
    {
        // The rule's action decides if it should be logged
        if (!shouldLog) {
            return;
        }

        final CefEvent event;
        if( this.armrActionableRule != null ) {
            event = ARMR_LOGGER.buildRuleExecutionEvent(
                       this.armrActionableRule,
                       getCefLogMessage(reason),
                       cefEventLimiter.isAboveLimit()
                       );
            // The reason is also set as a type-specific extension: path for file, library and
            // process rules, dst for sockets, payload only for HTTP XSS.
            if( this.armrActionableRule instanceof ArmrFileSystem ||
                this.armrActionableRule instanceof ArmrLibrary ||
                this.armrActionableRule instanceof ArmrProcess) {
                event.addExtension("path", reason);
            }
            if( this.armrActionableRule instanceof ArmrSocket) {
                event.addExtension("dst", reason);
            }
            if( this.armrActionableRule instanceof ArmrHttp) {
                if( ArmrHttpFeaturePattern.XSS.equals( ((ArmrHttp)this.armrActionableRule).getSecurityFeature())) {
                    event.addExtension("payload", reason);
                }
            }
        } else {
            event = new CefEvent(
                    this.armrAppName,
                    this.armrAppName,
                    getArmrAppVersion(),
                    cefEventLimiter.isAboveLimit(),
                    getArmrRuleName(),
                    CefEventType.EXECUTE_RULE,
                    CefSeverity.HIGH);
            event.addExtension("msg", getCefLogMessage(reason));
        }

		// Metadata and extra extensions are added after the rule's own, for both kinds of event.
		metadata.writeCefExtensions(event);
		for (final CefExtensionValue cefExtension : cefExtensions)
			event.addExtension(cefExtension.extension, cefExtension.value);
		event.commit();
	}

        void logRuleLifecycleEvent(final CefEventType cefEventType)
        {
            // Lifecycle events ignore shouldLog and are never marked above the limit.
            final CefEvent event = new CefEvent(
                    armrAppName,
                    armrAppName,
                    getArmrAppVersion(),
                    false,
                    getArmrRuleName(),
                    cefEventType,
                    CefSeverity.LOW);
            ArmrLogger.outcomeSuccess(event);
            event.commit();
        }

    @Override
	public String toString()
	{
		// Initial capacity only; longer strings still build.
		final StringBuilder sb = new StringBuilder(60);
		sb.append("Rule type[").append(ruleType)
		.append("] Parameter[").append(parameter)
		.append("] Action[").append(action)
		.append("]");

		return sb.toString();
	}

}
