/*
 * Reads one rules file line by line through a single LineNumberReader that it shares with a
 * version parser and an ARMR app reader. Legacy colon-separated lines become rule sets, and the
 * rules of ARMR apps are collected separately. parseFile must run first: it detects the syntax
 * version, fills one rule set per rule-type ordinal and records app rules. addValidArmrRules then
 * merges those app rules into whatever rule sets the caller passes. A bad legacy line aborts the
 * whole file with InvalidRuleException, while a bad app is logged and skipped.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.impl.core.InvalidArmrAppException;
import renlera.impl.interpreter.ArmrAppReader;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRules;
import valvirel.core.jaf.parser.ParsingUtilities;
import valvirel.core.jaf.search.NativeRuleTree;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.StringUtils;

/**
 * Parses files that can contain both legacy (ARMR 1.2 and below) rules or
 * ARMR language apps.
 */
@Inaccessible
public class Parser
{
	/**
	 * A legacy rule line has exactly four colon-separated parts: category, subcategory, parameter
	 * and action, at the indexes below.
	 */
	private static final int NUMBER_OF_RULE_COMPONENTS = 4;

	private static final int CATEGORY_INDEX = 0;
	private static final int SUBCATEGORY_INDEX = 1;
	private static final int PARAMETER_INDEX = 2;
	private static final int ACTION_INDEX = 3;

    protected final File file;
    /**
     * File length cast to int. It is the read-ahead limit for every mark, so reset can return to
     * the marked point, and it lets an empty file be handled early.
     */
    private final int fileLength;

        /** Configured to give the line number of the rules line. */
        protected final LineNumberReader reader;

    /** Attempts to parse the version of JAF rule syntax of the input file. */
	protected RulesVersionParser versionParser;

    /**
     * Substitutes environment variables in the parameter and action of legacy rules.
     */
    private final EnvironmentVariablesSubstitutor envVariablesSubstitutor;

    /**
     * Replaced with fresh empty sets on each parseFile call and filled by addRuleToRuleSet.
     */
    private RuleSet[] newRuleSets;
    private boolean newLegacyRulesToLoad;
    private boolean newArmrRulesToLoad;

    /**
     * Reads from the same reader as the line loop, so both share one position in the file.
     */
    private final ArmrAppReader appReader;
    /**
     * Rules of every app that passed verifyArmrApp; they reach rule sets only through
     * addValidArmrRules.
     */
    protected final List<ArmrRule> validArmrRulesParsed = new ArrayList<ArmrRule>();

    /**
	 * Initialise a new rules parser which will parse the given rules file.
	 *
	 * @param file the rules file
	 */
	public Parser(final File file)
	{
        // The reader is opened here, so a missing file fails at construction with
        // IllegalArgumentException rather than in parseFile.
        this.reader = getRuleReader(file);
        this.versionParser = new RulesVersionParser(reader, file.getAbsoluteFile());
        this.file = file;
        this.fileLength = (int) file.length();
        this.envVariablesSubstitutor = new EnvironmentVariablesSubstitutor(System.getenv());
        this.appReader = new ArmrAppReader(reader, fileLength);
	}

    boolean newLegacyRulesToLoad() {
        return newLegacyRulesToLoad;
    }

    boolean newArmrRulesToLoad() {
        return newArmrRulesToLoad;
    }


    /**
	 * Return the version of the JAF rules syntax.
	 *
	 * @see RulesVersion
	 * @return detected version
	 */
	RulesVersion getRulesFileVersion()
	{
		return versionParser.getVersion();
	}

	/**
		Parses the rules file into rule sets, one per rule type.
	 *
	 * @return rule sets containing the parsed rules
	 *
	 * @throws InvalidRuleException If cannot parse rules due to invalid syntax
	 */
	RuleSet[] parseFile()
			throws InvalidRuleException
	{
        newRuleSets = RuleSet.newRuleSetArray();
        // An empty file yields the empty rule sets without touching the version parser or the
        // reader.
        if(fileLength == 0) {
            return newRuleSets;
        }
        LineNumberReader reader = this.reader;
		try
		{
            // Marks the start of the file so it can be reread if no version header is found.
            reader.mark(fileLength);
			try {
				versionParser.parse();
			} catch (final EOFException eofe) {
                // A file that ends while its version is being read holds no rules.
                return newRuleSets;
			}

			if (versionParser.containsVersionHeader())
				// Skip past the header
				reader.mark(fileLength);
			else
				// No header, reread from the start
				reader.reset();

            readRulesFromFile();
		}
		catch (final InvalidRuleException e)
		{
			// Rule errors pass through unchanged; any other failure, including an unsupported
			// version, is wrapped with the file name.
			throw e;
		}
		catch (final Throwable t)
		{
			throw new InvalidRuleException(file.getName() + " - Failed to load file", t);
		}
		finally
		{
			// The reader is closed on every outcome, so one Parser reads its file only once.
			if (reader != null)
				try
				{
					reader.close();
				}
				catch (final Throwable t)
				{
				}
		}

		return newRuleSets;
	}

	private static LineNumberReader getRuleReader(File file)
	{
		try
		{
			return new LineNumberReader(new FileReader(file));
		}
		catch (final FileNotFoundException e)
		{
			throw new IllegalArgumentException(String.format("Cannot find file %s", file.getName()), e);
		}
	}

    private void readRulesFromFile()
            throws IOException, InvalidRuleException {
        String line;
        while ((line = reader.readLine()) != null) {
            try {
                if( isLineACommentOrBlank(line) ) {
                    continue;
                }
                // The detected version decides the syntax: 1.3 allows ARMR apps mixed with legacy
                // lines, while 1.0 and 1.2 accept legacy lines only.
                switch( versionParser.getVersion() )
                {
                    case V1_3 :
                        parse1_3RuleOrLower(line);
                        break;
                    case V1_2:
                    case V1_0:
                        parseLegacyRule(line);
                        break;
                    default:
                        throw new IllegalStateException( "Unsupported rule version: " + versionParser.getVersion());
                }
            } finally {
                // mark the start of the next line
                reader.mark(this.fileLength);
            }
        }
    }

    private void parse1_3RuleOrLower(String line) throws IOException, InvalidRuleException {
        // After trimming, any line beginning with "app" in any case starts an ARMR app. reset
        // returns to the mark set at the start of this line, so the app reader sees the app from
        // its first line.
        if (line.trim().toLowerCase().startsWith("app")) {
            reader.reset();
            parseArmrApp(line);
        } else {
            parseLegacyRule(line);
        }
    }

    /**
         * Checks a parsed app before its rules are used. Accepts every app by default.
         *
         * @return whether the app can proceed to being turned into rules
         */
        protected boolean verifyArmrApp(ArmrApp app)
        {
            // Subclasses may override this to drop an app; that app's rules are then left out
            // without any logging.
            return true;
	}

    protected void parseArmrApp(String line) throws IOException {
        try {
            ArmrApp app = appReader.readApp();
            if(!verifyArmrApp(app)){
                return;
            }
            // Rules are collected one at a time, so if iteration fails part way, rules added
            // before the failure stay in the list.
            ArmrRuleIterator ruleIterator = app.getRuleIterator();
            while(ruleIterator.hasNext().toBoolean()) {
                validArmrRulesParsed.add(ruleIterator.next());
            }
        } catch (Throwable e) {
            String msg = e.getMessage();
            // Only InvalidArmrAppException messages reach the event; other exceptions go to the VM
            // log and get a generic message.
            if(!(e instanceof InvalidArmrAppException)) {
                VMLog.error("Unexpected exception:");
                VMLog.error(e);
                msg = "Unexpected exception while parsing rule app. Check Acmesoft internal logging";
            }
            ArmrLogger.syntaxErrorEngineEvent(msg, "Error loading ARMR App at line " + reader.getLineNumber() + " : " + line).commit();
            // Skipping to the end of the app lets parsing resume with the next line, so one bad
            // app does not stop the file.
            appReader.skipUntilEndApp();
        }
    }

    protected void parseLegacyRule(final String line)
            throws InvalidRuleException
    {
        final String trimmedLine = line.trim();
        try {
            for (final Rule rule : createRules(trimmedLine)) {
                if(!addRuleToRuleSet(rule)) {
                    // A null rule or a failed native-set check aborts the line; this exception is
                    // caught below, logged and rethrown like any other.
                    throw new InvalidRuleException(file.getName() + " - error loading rule at line: " + reader.getLineNumber());
                }
            }
        } catch (final Throwable e) {
            Throwable t = e;
            final InvalidRuleException exceptionToLog;
            if (t instanceof InvalidRuleException) {
                exceptionToLog = (InvalidRuleException) t;
            } else {
                VMLog.error("Unexpected exception:");
                VMLog.error(t);
                // Unexpected errors are reduced to their innermost cause before being wrapped with
                // the file name and line number.
                while (t.getCause() != null) {
                    t = t.getCause();
                }
                exceptionToLog = new InvalidRuleException(file.getName() + " - error loading rule at line: " + reader.getLineNumber(), t);
            }
            final String message = "Error loading Rule at line " + reader.getLineNumber() + " : " + trimmedLine;
            ArmrLogger.syntaxErrorEngineEvent(exceptionToLog.getMessage(), message).commit();
            // Rethrowing stops the whole file from loading, unlike a bad app.
            throw exceptionToLog;
        }
    }

    private boolean isLineACommentOrBlank(String line) {
        final String trim = line.trim();
        // A line is skipped when, after trimming, it is empty or begins with #.
        return trim.startsWith("#") || trim.length() == 0;
    }

    private List<Rule> createRules(String line) throws InvalidRuleException {
        final String[] ruleComponents = splitRuleLineIntoComponents(line);
        // Environment variables are substituted only in the parameter and action, and only after
        // splitting, so substituted values containing colons cannot change the split.
        ruleComponents[PARAMETER_INDEX] = envVariablesSubstitutor.substitute(ruleComponents[PARAMETER_INDEX]);
        ruleComponents[ACTION_INDEX] = envVariablesSubstitutor.substitute(ruleComponents[ACTION_INDEX]);
        return createRules(ruleComponents);
    }

	private String[] splitRuleLineIntoComponents(String line)
			throws InvalidRuleException
	{
		final String[] ruleComponents = splitStringBasedOnColon(line);
        final String[] ruleElements;
        // Extra colons belong to the parameter. For example, a:b:p1:p2:act splits into five pieces
        // and actionIndex is 4, so parts 2 to 3 rejoin as p1:p2, with act as the action.
        if( ruleComponents.length > NUMBER_OF_RULE_COMPONENTS) {
            ruleElements = new String[NUMBER_OF_RULE_COMPONENTS];
            final int actionIndex = ruleComponents.length - 1;
            ruleElements[CATEGORY_INDEX] = ruleComponents[CATEGORY_INDEX];
            ruleElements[SUBCATEGORY_INDEX] = ruleComponents[SUBCATEGORY_INDEX];
            ruleElements[PARAMETER_INDEX] = reJoinParameter(ruleComponents, actionIndex);
            ruleElements[ACTION_INDEX] = ruleComponents[actionIndex];
        } else {
            ruleElements = ruleComponents;
        }

		// Fewer than four parts, such as a:b:act, is a syntax error.
		if (ruleElements.length != NUMBER_OF_RULE_COMPONENTS)
			throw new InvalidRuleException(file.getName() + " - syntax error at line: " + reader.getLineNumber());

		return ruleElements;
	}

        private String reJoinParameter(final String[] ruleComponents, final int actionIndex)
        {
            return StringUtils.join(ArraysUtils.copyOfRange(ruleComponents, PARAMETER_INDEX, actionIndex), ":");
        }

    private boolean addRuleToRuleSet(final Rule rule) throws InvalidRuleException {
        if(rule == null) {
            return false;
        }
        // Each rule goes into the set at its rule type's ordinal.
        final RuleSet ruleSet = newRuleSets[rule.getRuleType().ordinal()];
        ruleSet.addRule(rule);
        // The flag is set as soon as a rule is added, even if the native check below then fails.
        newLegacyRulesToLoad = true;

        if(rule.getRuleType().equals(RuleType.FILE_NATIVE)) {
            // The FILE_NATIVE set is cast to NativeRuleTree. When it returns false, the offending
            // rule has already been added.
            final NativeRuleTree nativeRuleSet = (NativeRuleTree)ruleSet;
            // A native rule set may not contain both a blacklist and a whitelist
            return !(nativeRuleSet.nativeBlacklistPresent && nativeRuleSet.nativeWhitelistPresent);
        }
        return true;
    }

    /**
         * @throws InvalidRuleException with the file name and line number of the invalid rule.
         */
        List<Rule> createRules(final String[] rule) throws InvalidRuleException {

            RuleType ruleType = null;
            try {
                final Category category = Category.fromString(rule[CATEGORY_INDEX]);
                final SubCategory subCategory = SubCategory.fromString(rule[SUBCATEGORY_INDEX]);
                ruleType = getRuleType(category, subCategory);

                final List<String> parameters = parseParameter(ruleType, rule[PARAMETER_INDEX]);

                final Action action = Action.fromString(rule[ACTION_INDEX]);
                // The action is checked against the resolved rule type before any rules are
                // generated; legacy lines get a null parent rule.
                action.checkIsValid(ruleType);
                return RuleFactory.generateRulesFromParameters(ruleType, parameters, action, null);
            }
            // Wrap exception with line number to help user identify bad line
            catch (final InvalidRuleException e) {
                // ruleType is still null if the category or subcategory lookup failed, so the
                // readable name is then left out of the message.
                throw new InvalidRuleException(file.getName() + " at line: " + reader.getLineNumber() + ", "
                        + (ruleType != null ? ruleType.getReadableName() + ", " : "")
                        + "error: " + e.getMessage(), e);
            }
        }

	private static RuleType getRuleType(final Category category, final SubCategory subCategory) throws InvalidRuleException
	{
		// A category and subcategory that each parse but have no rule type together are rejected
		// here.
		final RuleType ruleType = RuleType.getRuleType(category, subCategory);
		if (ruleType == null)
		{
			throw new InvalidRuleException("Category : " + category + " and SubCategory : " + subCategory + " do not correspond");
		}
		return ruleType;
	}

    private static String[] splitStringBasedOnColon(String line)
    {
        String remainingString = line;
        List<String> splits = new ArrayList<String>();
        while(true)
        {
            // Unlike a regex split, trailing empty pieces are kept. For example, a:b:c: gives four
            // parts with an empty last one, so the action is empty rather than missing.
            int i = remainingString.indexOf(":");
            if(i == -1) {
                splits.add(remainingString);
                break;
            }

            String split = remainingString.substring(0,i);
            splits.add(split);
            remainingString = remainingString.substring(i+1);
        }
        return splits.toArray(new String[splits.size()]);
    }

    // Parses the parameter component of a legacy rule
	private List<String> parseParameter(final RuleType ruleType, String parameterString) throws InvalidRuleException
	{
		// An empty parameter, as in a:b::act, is rejected before parameter parsing.
		if (parameterString.length() == 0)
			throw new InvalidRuleException("A parameter must be specified");
        else
            return ParsingUtilities.parseParameter(parameterString, ruleType);
	}

    void addValidArmrRules(RuleSet[] ruleSets) throws InvalidRuleException {
        for( ArmrRule armrRule : validArmrRulesParsed) {
            // The flag turns true if any single add returns true and then stays true. This must
            // run after parseFile, which fills the list.
            newArmrRulesToLoad |= ArmrRules.addRule(armrRule, ruleSets);
        }
    }

}
