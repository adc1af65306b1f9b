package valvirel.core.jaf;

import renlera.api.core.ArmrRule;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.PrintStream;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRules;
import valvirel.core.config.Flag;
import valvirel.core.env.Environment;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;

/**
 * Loads the local rules file and the optional rules directory into one policy and applies it.
 * initRules and refreshRules are synchronized, so only one load runs at a time.
 */
@Inaccessible
public class JavaApplicationFirewall {

	private boolean isRulesLoaded = false;
    private boolean isInitialized = false;

	static final PrintStream WARNINGS_PRINT_STREAM = System.err;

	private static final String DEFAULT_RULES_FILENAME = "rules.armr";

	/** The local rules file. */
	private final File rulesFile;
    /**
     * Whether the rules file was read before. If it is later found deleted,
     * a warning and a NO_RULES_MESSAGE are logged; otherwise nothing is logged.
     */
	private boolean rulesFileExisted;

		/** The directory where to find the ARMR rules. */
		private final RulesDir rulesDir;

    private final Environment environment;

	/**
        * A counter of how many times rules have been (re)loaded
        * Used to record how many times the rules have changed.
        */
	private volatile int rulesReloadCounter = 0;

	/**
	 * Rules parsed from the local file; ARMR rules from the directory are added into these same
	 * sets before commit. Reset on every refresh so a load never keeps rules from the previous
	 * one.
	 */
	private RuleSet[] pendingLegacyRuleSets = RuleSet.newRuleSetArray();

	/** Logged when no rules were loaded. */
	private static final String NO_RULES_MESSAGE = "No ARMR policy is in effect";
    private static final String NEW_RULES_MESSAGE =  "New ARMR policy has been applied";

    public File getRulesFile() {
        return rulesFile;
    }

    public RulesDir getRulesDir() {
        return rulesDir;
    }

    private boolean noRulesWereLoaded() {
        return !isRulesLoaded;
    }

    public JavaApplicationFirewall() {
        this(Environment.getEnvironment(), resolveRulesFile(), RulesDir.createfromPath(Flag.getValue("com.obnonex.rules.dir")));
    }

    JavaApplicationFirewall(Environment environment, File rulesFile, RulesDir rulesDir) {
        this.environment = environment;
        this.rulesFile = rulesFile;
        this.rulesDir = rulesDir;
    }

    private static File resolveRulesFile() {
        String rulesFilePath = Flag.getValue("com.obnonex.rules.local");
        if (rulesFilePath != null) {
            return new File(rulesFilePath);
        } else {
            return new File(Environment.getEnvironment().getDefaultRulesDirectory(), DEFAULT_RULES_FILENAME);
        }
    }

	/**
	 * Logs a policy summary event with the given message
	 *
	 * @param summary String message to be logged
	 *
	 */
	private static void logRuleUpdate(final String summary)
	{
		ArmrLogger.policySummaryEvent(summary).commit();
	}

	/**
	 * Initializes the {@link JavaApplicationFirewall}. This method may only be called once.
	 *
	 * @throws InvalidRuleException if the local rules file exists but cannot be parsed
	 */
	public synchronized void initRules()
        throws InvalidRuleException
    {
        // Allowed once only. The flag is set before loading, so even a failed first load counts as
        // initialized and later loads must go through refreshRules.
        if(isInitialized()) {
            throw new IllegalStateException("Rules can only be initialized once. Refresh rules instead.");
        }
        isInitialized = true;
		// Pending ARMR rules are prepared first, then filled from the file and the directory.
		// Legacy sets are committed before ARMR rules, and the summary is logged last so it covers
		// both sources.
		ArmrRules.prepareForNewRules();
		// If the file cannot be parsed, the exception leaves here: the directory is not read and
		// nothing new is committed.
		onNewRulesFile();
        refreshRulesFromRulesDir();
		commitLegacyRules();
        ArmrRules.commitRules();
        reportOnNewRules();
	}

	/**
	 * Reloads the local rules file and the rules directory
	 * after initialization of {@link JavaApplicationFirewall}.
	 *
	 * @throws InvalidRuleException if the local rules file exists but cannot be parsed
	 */
	public synchronized void refreshRules()
        throws InvalidRuleException
    {
        if(!isInitialized()) {
            throw new IllegalStateException("Rules can only refreshed once they have been initialized.");
        }
		ArmrRules.prepareForNewRules();
        // Starts from empty sets, so a missing or unreadable file yields no legacy rules rather
        // than the previous ones.
        pendingLegacyRuleSets = RuleSet.newRuleSetArray();
		if (getRulesFile().exists()) {
			onNewRulesFile();
		} else {
            onRulesFileDeleted();
		}
        refreshRulesFromRulesDir();
		commitLegacyRules();
        ArmrRules.commitRules();
        reportOnNewRules();
	}

		/** Logs whether a policy is now in effect. */
        protected void reportOnNewRules()
        {
            // isRulesLoaded is true when the file or any directory file gave new rules.
            logRuleUpdate(noRulesWereLoaded() ? NO_RULES_MESSAGE : NEW_RULES_MESSAGE);
    }

    /**
	 * Parses the local rules file, if it can be read, into the pending rule sets.
	 * On a parse error the event is logged, pending rules are cleared and the error is rethrown.
	 */
	private void onNewRulesFile()
		throws InvalidRuleException
	{
        // Nothing to load if the rules file cannot be read
		if (!getRulesFile().canRead()) {
			// Warns only for a user-set path; the default file may legitimately be absent.
			if (isLocalRulesFilePathSpecifiedByUser()) {
				printWarningForInaccessibleRulesFile();
			}
			isRulesLoaded = false;
			return;
		}

        // Recorded before parsing, so a later deletion warns even if this parse fails.
        rulesFileExisted = true;
        Parser parser = new Parser(rulesFile);
        try {
            pendingLegacyRuleSets = parser.parseFile();
            parser.addValidArmrRules(pendingLegacyRuleSets);
        } catch (final InvalidRuleException e) {
            final CefEvent event;
            if( e instanceof InvalidArmrRuleException) {
                ArmrRule armrRule = ((InvalidArmrRuleException) e).getArmrRule();
                event = ArmrLogger.makeCefEvent(null, armrRule.getApp(), armrRule.getRuleName().toString(), false, CefEventType.LOAD_RULE, CefSeverity.MEDIUM);
            } else {
                event = ArmrLogger.engineEvent(CefEventType.LOAD_RULE, CefSeverity.MEDIUM);
                event.addExtension("reason", "error in file " + rulesFile.getAbsolutePath());
            }
            event.addExtension("msg", e.getMessage());
            event.commit();
            // Pending ARMR rules are dropped before rethrowing, so none from a bad file are
            // committed.
            ArmrRules.clearPendingRules();
            throw e;
        } finally {
            // Counted in finally, so a failed parse still counts as a reload.
            rulesReloadCounter++;
        }
        // Reached only after a successful parse. The directory pass can add to this flag but never
        // clear it.
        isRulesLoaded = parser.newLegacyRulesToLoad() || parser.newArmrRulesToLoad();
    }

    /**
     * Adds rules from every ARMR file in the rules directory, if one is configured. A file that
     * fails to parse is logged and skipped without stopping the others.
     */
    private void refreshRulesFromRulesDir() {
        boolean loaded = false;
        if(rulesDir != null) {
            ArmrOnlyParser.init();
            for(File f : rulesDir.getArmrFiles()) {
                try {
                    ArmrOnlyParser parser = new ArmrOnlyParser(f);
                    parser.parseFile();
                    parser.addValidArmrRules(pendingLegacyRuleSets);
                    loaded |= parser.newArmrRulesToLoad();
                } catch (InvalidRuleException e) {
                    ArmrOnlyParser.logParsingProblem(f, e.getMessage());
                }
            }
            ArmrOnlyParser.reset();
        }
        // OR-ed in so rules found in the local file still count when the directory adds none.
        this.isRulesLoaded |= loaded;
    }

    private void commitLegacyRules() {
		RuleSet.setNewRules(environment, pendingLegacyRuleSets);
	}

	protected boolean isLocalRulesFilePathSpecifiedByUser() {
		return Flag.isSpecifiedByUser("com.obnonex.rules.local");
	}

	private void onRulesFileDeleted()
	{
        // Legacy rules are emptied at once, before the rest of the refresh runs.
        RuleSet.setNewRules(environment, RuleSet.newRuleSetArray());
        isRulesLoaded = false;
		rulesReloadCounter++;
        // affects warning and logging
		if (rulesFileExisted) {
			printWarningForInaccessibleRulesFile();
			logRuleUpdate(NO_RULES_MESSAGE);
		}
        // Cleared so later refreshes without the file do not repeat the warning.
        rulesFileExisted = false;
	}

	protected void printWarningForInaccessibleRulesFile()
	{
		logWarningMessage("Acmesoft rules file '" + rulesFile.getAbsolutePath()
				+ "' defined in '" + "com.obnonex.rules.local" + "' does not exist or is inaccessible. No security rules were loaded!");
	}

	/**
	 * Written both to standard error and as a low-severity CEF event.
	 */
	protected void logWarningMessage(final String message)
	{
		WARNINGS_PRINT_STREAM.println("Warning: " + message);
		final CefEvent event = ArmrLogger.engineEvent(CefEventType.RELOAD_RULES, CefSeverity.LOW);
		event.addExtension("msg", message);
		event.commit();
	}

	/**
      * Return value from {@link #rulesReloadCounter}.
      */
	public int getRulesReloadCounter()
	{
		return rulesReloadCounter;
	}

    public boolean isInitialized()
    {
        return isInitialized;
    }
}
