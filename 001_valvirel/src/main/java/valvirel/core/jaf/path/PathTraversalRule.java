/*
 * Holds a path-traversal rule whose single parameter value selects the "absolute" or "relative"
 * check, and formats its log events.
 */
package valvirel.core.jaf.path;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.ParameterType;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.TaintedRule;
import valvirel.core.jaf.TaintedRuleParameterParser;
import valvirel.core.logging.CefExtensionValue;

@Inaccessible
public class PathTraversalRule extends TaintedRule {

    private final String traversalType;

    private static final String DEFAULT_MESSAGE_PREFIX = "path traversal for ";

    public static final String ABSOLUTE_RULE_PARAMETER = "absolute";
    public static final String RELATIVE_RULE_PARAMETER = "relative";

    public PathTraversalRule(String name, Action action, ArmrActionableRule actionableRule) throws InvalidRuleException {
        super(RuleType.PATH_TRAVERSAL, name, action, actionableRule);
        // The value is kept as written; the constructor check ignores case and
        // PathTraversalRuleSet lower-cases it for its key, so "Relative" is valid.
        traversalType = new TaintedRuleParameterParser(parameter).getValue(ParameterType.SINGLE_VALUE);
        if (!ABSOLUTE_RULE_PARAMETER.equalsIgnoreCase(traversalType) &&
                !RELATIVE_RULE_PARAMETER.equalsIgnoreCase(traversalType)) {
            throw new InvalidRuleException("invalid path traversal parameter value: '" + parameter + "'");
        }
    }

    @Override
    protected String getNoopParameter() {
        // Returns "absolute", one of the two values the constructor accepts.
        return ABSOLUTE_RULE_PARAMETER;
    }

    String getTraversalType() {
        return traversalType;
    }

    /**
     * The taint description is attached as a "taintData" extension next to the file path.
     */
    void logEvent(String filePath, String firstTaintedElement) {
        logEvent(filePath, new CefExtensionValue("taintData", firstTaintedElement));
    }

}
