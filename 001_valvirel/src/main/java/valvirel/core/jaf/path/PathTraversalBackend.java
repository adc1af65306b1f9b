/*
 * Decides whether a file-system path may be used, returning true to let the operation proceed. A
 * public entry picks a lexer by separator. The private overload requires tainting to be on and
 * taint data for the path, and verify then fetches the path-traversal rule set on each call.
 * verify0 first asks the lexer for a tainted absolute prefix under the absolute rule, and only
 * then for tainted dot-dot segments under the relative rule; a hit is logged and answered with
 * that rule's isAllowed. Disabled, empty and failing cases all return NO_ATTACK.
 */
package valvirel.core.jaf.path;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.File;
import java.util.HashMap;

import valvirel.core.config.Flag;
import valvirel.core.env.KeepClassMember;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;

@Inaccessible
public class PathTraversalBackend {

    @KeepClassMember
    private static final boolean ACTIVE = !Flag.getBoolean("com.obnonex.ElideTraversal");
    /**
     * In this class true means no attack and lets the call proceed, the same polarity as a rule's
     * isAllowed result.
     */
    private static final boolean NO_ATTACK = true;
    private static final String OS_FILE_SEPARATOR = File.separator;
    public static final String FORWARD_SLASH_FILE_SEPARATOR = "/";

    /**
     * Keyed by separator string; where File.separator is "/" both puts use the same key, so the
     * map holds one lexer, otherwise one for the OS separator and one for "/".
     */
    private static final HashMap<String, PathTraversalLexer> LEXERS = getLexers();

    private static HashMap<String, PathTraversalLexer> getLexers() {
        HashMap<String, PathTraversalLexer> lexers = new HashMap<String, PathTraversalLexer>();
        lexers.put(OS_FILE_SEPARATOR, new PathTraversalLexer(OS_FILE_SEPARATOR));
        lexers.put(FORWARD_SLASH_FILE_SEPARATOR, new PathTraversalLexer(FORWARD_SLASH_FILE_SEPARATOR));
        return lexers;
    }

    private boolean isAnyRuleEnabled(PathTraversalRuleSet rules) {
        return rules != null && !rules.isEmpty();
    }

    private void log(PathTraversalRule rule, String path, int taintDataIndexInfo, TaintData[] taints) {
        rule.logEvent(path, TaintData.getFirstTaintDescription(taints, taintDataIndexInfo, rule.getTaintSources().getSources()));
    }

    // FS API that uses default OS separator
    public boolean verifyAndApplyAction(String path) {
        if (!ACTIVE) {
            return NO_ATTACK;
        } else if (path == null || path.length() == 0) {
            return NO_ATTACK;
        } else {
            return verifyAndApplyAction(path, LEXERS.get(OS_FILE_SEPARATOR));
        }
    }

    // FS API that uses the lexer registered for the given separator
    public boolean verifyAndApplyAction(String path, String fileSeparator) {
        if (!ACTIVE) {
            return NO_ATTACK;
        } else if (path == null || path.length() == 0) {
            return NO_ATTACK;
        } else {
            return verifyAndApplyAction(path, LEXERS.get(fileSeparator));
        }
    }

    private boolean verifyAndApplyAction(String path, PathTraversalLexer lexer) {
        // The lexer reads taints by character position of path, so without a taint array there is
        // nothing to check.
        if (!TaintBackend.isTaintingEnabled()) return NO_ATTACK;

        TaintData[] taints = TaintBackend.getTaintData(path);
        if (taints == null) return NO_ATTACK;

        return verify(path, taints, lexer);
    }

    /**
     * Repeats the ACTIVE check because this package-private method can be called without going
     * through the public entry points.
     */
    boolean verify(String path, TaintData[] taints, PathTraversalLexer lexer) {
        if (!ACTIVE) {
            return NO_ATTACK;
        }
        PathTraversalRuleSet rules = (PathTraversalRuleSet) RuleSet.getJvcRuleSet(RuleType.PATH_TRAVERSAL);
        if (!isAnyRuleEnabled(rules)) {
            return NO_ATTACK;
        }

        return verify0(path, taints, rules, lexer);
    }

    private boolean verify0(String path, TaintData[] taints, PathTraversalRuleSet rules, PathTraversalLexer lexer) {
        try {
            // An absolute-path hit returns at once, so the relative rule is not consulted for that
            // path.
            PathTraversalRule rule = (PathTraversalRule) rules.getRule(PathTraversalRule.ABSOLUTE_RULE_PARAMETER);
            if (rule != null) {
                int taintDataIndexInfo = lexer.lexForAbsolutePath(path, taints, rule.getTaintSources());
                if (PathTraversalLexer.isAttack(taintDataIndexInfo)) {
                    log(rule, path, taintDataIndexInfo, taints);
                    return rule.isAllowed();
                }
            }

            PathTraversalRule relativeRule = (PathTraversalRule) rules.getRule(PathTraversalRule.RELATIVE_RULE_PARAMETER);
            if (relativeRule == null) {
                return NO_ATTACK;
            }
            int taintDataIndexInfo = lexer.lexForRelativePath(path, taints, relativeRule.getTaintSources());
            if (PathTraversalLexer.isAttack(taintDataIndexInfo)) {
                log(relativeRule, path, taintDataIndexInfo, taints);
                return relativeRule.isAllowed();
            }
            return NO_ATTACK;
        } catch (Exception e) {
            VMLog.debug(e);
            VMLog.debug("[PathTraversalBackend] Unexpected exception." +
                    "Returning 'NO ATTACK' as fail-safe.");
            return NO_ATTACK;
        }
    }

}
