package valvirel.core.servlet;

import renlera.api.core.ArmrRuleType;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.sanitization.SanitizationRuleStorage;
import valvirel.core.jaf.TaintSources;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.html.HtmlDocumentLexer;
import valvirel.core.logging.CefEvent;
import valvirel.core.tainting.TaintBackend;

/**
 * Verdict of the sanitization rule on one tainted value. The value is lexed as HTML on its own: a
 * syntax mutation makes it XSS, a value the lexer cannot finish is UNDETERMINED, anything else is
 * SAFE. Whether an undetermined value counts as malicious is the rule's choice.
 */
enum Validator {
    SAFE,
    UNDETERMINED,
    XSS;

    boolean isMalicious() {
        if (this == UNDETERMINED) {
            SanitizationRuleStorage storage = getStorage();
            return storage != null && !storage.areUndeterminedValuesSafe();
        }
        return this == XSS;
    }

    /**
     * Undetermined values are logged here when the rule asks for it.
     */
    static Validator match(String value) {
        HtmlDocumentLexer lexer = new HtmlDocumentLexer();
        lexer.registerTagVerifier();
        Result result = lexer.lex(value, 0, value.length(), TaintBackend.getTaintData(value),
                TaintSources.DEFAULT_TAINT_SOURCES);
        if (result.isSyntaxMutation()) {
            return XSS;
        }
        if (result.incomplete) {
            SanitizationRuleStorage storage = getStorage();
            if (storage != null) {
                storage.logUndetermined(value);
            }
            return UNDETERMINED;
        }
        return SAFE;
    }

    static boolean hasSanitizationRule() {
        SanitizationRuleStorage storage = getStorage();
        return storage != null && !storage.isEmpty();
    }

    static boolean shouldBlock() {
        SanitizationRuleStorage storage = getStorage();
        return storage != null && storage.shouldBlock();
    }

    static CefEvent makeCEFEvent(String msg) {
        return getStorage().buildSanitizationCEFEvent(msg);
    }

    private static SanitizationRuleStorage getStorage() {
        return ArmrRules.getRulesFor(ArmrRuleType.SANITIZATION);
    }
}
