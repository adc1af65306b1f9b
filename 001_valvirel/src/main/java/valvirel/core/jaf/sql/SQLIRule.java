/*
 * Builds one SQL injection rule from its parameter string. The constructor parses a vendor name,
 * vendor settings and config options, and asks the verifier factory for a vendor-specific syntax
 * verifier. It then checks that the rule's action is allowed by the chosen detection mode. The
 * vendor value "any" leaves the verifier null and turns on vendor auto-detection. The getters give
 * callers the parsed state, isDuplicateOf lets the rule set reject overlapping rules, and the two
 * log methods report an exploit or a failed query attempt together with its taint data.
 */
package valvirel.core.jaf.sql;

import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrRule;

import sylara.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.Map;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.InvalidRuleParameterException;
import valvirel.core.jaf.ParameterType;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.TaintedRule;
import valvirel.core.jaf.TaintedRuleParameterParser;
import valvirel.core.logging.CefExtensionValue;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;

@Inaccessible
public class SQLIRule extends TaintedRule
{
    private final SQLIDetectionMode detectionMode;

    /**
     * True only when the permit option is present and its value is one Permit accepts; the value
     * itself is not kept.
     */
    private final boolean isQueryProvidedEnabled;

    private final DatabaseVendor vendor;

    /**
     * Null exactly when the vendor is "any", so callers must check autodetection before using it.
     */
    private final SQLSyntaxVerifier<?> verifier;

    private final Map<String, String> settings;

    /**
     * Set from vendor being null, which after construction only happens for the "any" value, since
     * every other null vendor throws.
     */
    private final boolean autoDetection;

    private final ArmrRule armrRule;

    public SQLIRule(RuleType type, String labelParam, Action actionParam, ArmrActionableRule armrRuleParam)
        throws InvalidRuleException
    {
        super(type, labelParam, actionParam, armrRuleParam);

        TaintedRuleParameterParser parser = new TaintedRuleParameterParser(parameter);

        String rawVendor = parser.getValue(ParameterType.SINGLE_VALUE);

        // Returns null for any value it does not recognise, including "any"; the branch below
        // tells the two apart.
        this.vendor = DatabaseVendor.fromParameter(rawVendor);

        this.settings = parser.getSettings();
        this.autoDetection = (vendor == null);
        this.armrRule = armrRuleParam;

        if (vendor == null) {
            if ("any".equals(rawVendor)) {
                verifier = null;
            } else {
                throw new InvalidRuleException("Must specify a valid syntax verifier.");
            }
        } else {
            try {
                // The factory throws IllegalArgumentException both for an unsupported vendor and
                // for a setting the vendor does not accept; rewrapping it makes every construction
                // failure an InvalidRuleException.
                verifier = SQLSyntaxVerifier.SyntaxVerifierFactory.getSyntaxVerifier(vendor, settings);
            } catch (IllegalArgumentException e) {
                throw new InvalidRuleException(e.getMessage(), e);
            }
        }

        SQLIDetectionMode.getDefaultDetectionMode();

        SQLIDetectionMode mode;

        try {
            // Both parsers run before any field is set from them, so a bad mode name or permit
            // value aborts construction with the raw parameter attached to the exception.
            mode = getDetectionModeFromParser(parser);
            this.isQueryProvidedEnabled = isQueryProvidedEnabled(parser);

        } catch (TaintedRuleParameterParser.MalformedDataException e) {
            throw new InvalidRuleParameterException(parameter, e);
        } catch (IllegalArgumentException e) {
            throw new InvalidRuleParameterException(parameter, e);
        }

        this.detectionMode = mode;

        // Make sure the action that was passed in is valid for the given mode.
        if (!mode.getAllowedActions().contains(actionParam)) {
            throw new InvalidRuleException("Invalid action: " + actionParam);
        }
    }

    @Override
    protected String getNoopParameter()
    {
        // Same value that the constructor accepts as "no specific vendor", which gives a null
        // verifier with auto-detection on.
        return "any";
    }

    public SQLIDetectionMode getDetectionMode()
    {
        return detectionMode;
    }

    public DatabaseVendor getVendor()
    {
        return vendor;
    }

    public boolean isDatabaseVendorAutodetectionOn()
    {
        return autoDetection;
    }

    public Map<String, String> getSettings()
    {
        return this.settings;
    }

    public ArmrRule getArmrRule()
    {
        return this.armrRule;
    }

    /**
     * actualVendor must not be null, because its toString goes into the CEF extension.
     */
    protected void logExploitEvent(TaintedParamInfo taintedParam, DatabaseVendor actualVendor)
    {
        super.logEvent(taintedParam.getTaintedParam(),
                       new CefExtensionValue("taintData", taintedParam.getTaintDataDescription()),
                       new CefExtensionValue("databaseVendor", actualVendor.toString()));
    }

    protected void logAttemptEvent(String query, int errorCode)
    {
        super.logEvent(getAttemptLogMessage(query, errorCode),
                       new CefExtensionValue("taintData",
                                             TaintData.getConcatenatedTaintDataDescriptions(TaintBackend.getTaintData(query))));
    }

    /**
     * Sensitive parts of the query are masked before it is embedded in the log message.
     */
    private String getAttemptLogMessage(String cause, int errorCode)
    {
        return "Error Code: " + errorCode + " in '" + TaintBackend.maskSensitiveInformation(cause);
    }

    /**
     * Looked up in a case-insensitive map and upper-cased before valueOf, so any letter case of a
     * constant name works; an unknown name throws IllegalArgumentException, which the constructor
     * wraps.
     */
    private SQLIDetectionMode getDetectionModeFromParser(TaintedRuleParameterParser parser)
        throws TaintedRuleParameterParser.MalformedDataException
    {
        Map<String, String> configOpts = parser.getCaseInsensitiveMap(ParameterType.CONFIG_MAP);

        String modeString = configOpts.get(SQLIRuleOptions.DETECTION_MODE.getName());

        if (modeString == null) {
            return SQLIDetectionMode.getDefaultDetectionMode();
        }

        return SQLIDetectionMode.valueOf(modeString.toUpperCase());
    }

    /**
     * Two auto-detecting rules always count as duplicates, whatever their modes; otherwise the
     * mode and the vendor must both match, and an auto-detecting rule never matches one with a
     * fixed vendor, because null differs from any vendor.
     */
    boolean isDuplicateOf(SQLIRule otherRule)
    {
        // If both rules enable auto-detection, they are both enforcing the same verification rules.
        if (isDatabaseVendorAutodetectionOn() && otherRule.isDatabaseVendorAutodetectionOn()) {
            return true;
        } else if (this.detectionMode == otherRule.detectionMode && this.vendor == otherRule.vendor) {
            return true;
        }
        return false;
    }

    public SQLSyntaxVerifier<?> getSQLSyntaxVerifier()
    {
        return this.verifier;
    }

    /**
     * A missing option means false, and a present but invalid one throws IllegalArgumentException
     * listing every Permit value.
     */
    private boolean isQueryProvidedEnabled(TaintedRuleParameterParser parser)
        throws TaintedRuleParameterParser.MalformedDataException, IllegalArgumentException
    {
        Map<String, String> configOpts = parser.getCaseInsensitiveMap(ParameterType.CONFIG_MAP);
        String permit = configOpts.get(SQLIRuleOptions.PERMIT_OPTION.getName());
        if (permit == null) {
           return false;
        } else if (!Permit.containsValue(permit)){
            throw new IllegalArgumentException("Invalid value for the " + SQLIRuleOptions.PERMIT_OPTION + " option. Valid values: " + Arrays.asList(Permit.values()));
        }
        return true;
    }

    public boolean isQueryProvidedEnabled()
    {
        return this.isQueryProvidedEnabled;
    }
}
