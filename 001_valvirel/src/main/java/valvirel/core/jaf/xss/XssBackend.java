/*
 * Decides, for a request URI, whether HTML output must be lexed and what to do when the lexer
 * reports a syntax mutation. verify returns non-mutation results unchanged. For a mutation, it
 * looks up the rule for the URI, falling back to the "*" rule, and logs the event with the taint
 * descriptions. It then throws an XssException whose result is a pass, a not-mutation copy, or the
 * mutation itself.
 */
package valvirel.core.jaf.xss;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.XSSHTMLRule;
import valvirel.core.jaf.XSSHTMLRuleSet;
import valvirel.core.lexer_new.Result;
import valvirel.core.logging.CefExtensionValue;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;

@Inaccessible
public final class XssBackend {
    private static final LogCategory LOG_CATEGORY = LogCategory.XSS;
    private static final boolean DEBUG = BuildInfo.isDebugBuild();

    /**
     * Looks up the rule for the URI in the XSS HTML rule set; the callers treat null as no match.
     */
    static XSSHTMLRule getXSSRule(String uri) {
        XSSHTMLRuleSet ruleSet = (XSSHTMLRuleSet) RuleSet.getJvcRuleSet(RuleType.XSS_HTML);
        return (XSSHTMLRule) ruleSet.getRule(uri);
    }

    /*
    * Get the xss rule for the URI, falling back to the default "*" rule
     */
    public static XSSHTMLRule getXSSRuleForURIorDefault(String uri) {
        XSSHTMLRule rule = getXSSRule(uri);
        if (rule != null) {
            return rule;
        }

        return getXSSRule("*");
    }

    /**
     * Unlike verify, this uses only the URI lookup with no "*" fallback, so a URI covered only by
     * the default rule is not lexed.
     */
    public static boolean shouldEnforceHTMLLexing(String uri) {
        final boolean enforced = getXSSRule(uri) != null;
        if (DEBUG) {
            VMLog.debug(LOG_CATEGORY, "XSS verification enforced=" + enforced + " for URI=" + uri);
        }
        return enforced;
    }

    public static Result verify(String uri, Result result, String data, int start, int end) throws XssException {
        if (result.isSyntaxMutation()) {
            XSSHTMLRule rule = getXSSRuleForURIorDefault(uri);
            // For a mutation, the outcome is always carried by a thrown exception, even when it
            // turns out to be a pass.
            throw getExceptionForAttack(rule, result);
        }
        debugLogIsNotSyntaxMutation(data);
        return result;
    }

    private static XssException getExceptionForAttack(XSSHTMLRule rule, Result result) {
        // Reached when neither the URI nor "*" has a rule.
        if (rule == null) {
            // If no rule exists and syntax mutation was detected, just pass
            return new XssException(Result.PASS);
        }
        try {
            rule.logEvent(result.getLexedData(),
                    new CefExtensionValue(
                            "taintData",
                            TaintData.getConcatenatedTaintDataDescriptions(result.getTaintData())));
        } catch (Throwable ex) {
            if (DEBUG) {
                VMLog.__assert(false, ex);
            }
            // We return PASS instead of a mutation if the event cannot be logged.
            return new XssException(Result.PASS);
        }

        // Let the rule decide whether the result is a mutation or a pass
        return new XssException(getResultForAttack(rule, result));
    }

    private static Result getResultForAttack(XSSHTMLRule rule, Result result) {
        // An allowed rule still has its event logged but turns the result into a non-mutation with
        // cloned data; otherwise the original mutation result is returned.
        return rule.isAllowed() ? Result.makeNotMutationWithClonedData(result) : result;
    }

    private static void debugLogIsNotSyntaxMutation(String data) {
        if (DEBUG) {
            VMLog.debug(LOG_CATEGORY, "Verification did not identify HTML mutation for data=" + data);
            VMLog.debug(LOG_CATEGORY, "data was " + (TaintBackend.isTainted(data) ? "" : "not ") + "tainted");
        }
    }
}
