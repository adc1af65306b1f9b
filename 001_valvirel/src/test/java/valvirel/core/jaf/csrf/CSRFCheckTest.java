package valvirel.core.jaf.csrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.CSRFConfigRule;
import valvirel.core.jaf.CSRFRule;
import valvirel.core.jaf.InstalledRuleSets;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.TaintSources;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.html.HtmlDocumentLexer;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintData.Source;

/**
 * The CSRF check in the order the servlet handle runs it: the config rules decide whether a
 * request is protected, its token is compared with the session's, and a failure is refused under
 * a denying CSRF rule. The GET token is put into links back to the request's own host only.
 */
public class CSRFCheckTest {

    private static final CSRFBackend BACKEND = new CSRFBackend();

    @BeforeClass
    public static void installCsrfRules() throws InvalidRuleException {
        InstalledRuleSets.get(RuleType.CSRF_STP).addRule(new CSRFRule(RuleType.CSRF_STP, CSRFRule.DEFAULT_PARAMETER, Action.DENY, null));
        RuleSet config = InstalledRuleSets.get(RuleType.CSRF_CONFIG);
        config.addRule(new CSRFConfigRule("methods=GET, POST", null));
        config.addRule(new CSRFConfigRule("whitelist=/public/^", null));
    }

    /** Verifies the tokens as the handle does; null means they passed. */
    private static String failure(String sessionToken, String requestToken) {
        try {
            BACKEND.verifyCSRFTokens(sessionToken, requestToken);
            return null;
        } catch (CSRFException e) {
            return e.getMessage();
        }
    }

    @Test
    public void protectedRequestWithoutTheSessionsTokenIsRefusedWhileTheTokenedOnePasses() {
        assertTrue(CSRFBackend.isRuleEnabled());
        assertTrue(BACKEND.isRuleEnforcingProtectionForMethod("POST"));
        assertFalse(BACKEND.isURIWhitelisted("/account/transfer"));
        assertNull(failure("s3cr3t", "s3cr3t"));
        String reason = failure("s3cr3t", "forged");
        assertEquals("CSRF tokens failed to match", reason);
        assertFalse(BACKEND.logAndApplyAction(reason, "{}"));
    }

    @Test
    public void configuredMethodsAndWhitelistsDecideWhichRequestsAreProtected() {
        assertTrue(BACKEND.isRuleEnforcingProtectionForMethod("get"));
        assertFalse(BACKEND.isRuleEnforcingProtectionForMethod("PUT"));
        // "/public/^" is a prefix; the built-in static resource suffixes are always whitelisted
        assertTrue(BACKEND.isURIWhitelisted("/public/logo"));
        assertTrue(BACKEND.isURIWhitelisted("/app/site.css"));
        assertFalse(BACKEND.isURIWhitelisted("/app/public/logo"));
    }

    @Test
    public void missingTokensAreReportedBeforeAnyComparison() {
        assertEquals("Session CSRF token is missing", failure(null, null));
        assertEquals("Request CSRF token is missing", failure("s3cr3t", ""));
    }

    @Test
    public void getTokenGoesOnlyIntoLinksBackToTheRequestsHost() {
        CSRFInjector injector = new CSRFInjector(BACKEND, new String[] {"getToken", "postToken"}, "http://shop.example/cart");
        assertTrue(injector.isInjectableAttributeURL(CSRFHttpMethod.GET, "/pay?amount=5"));
        assertFalse(injector.isInjectableAttributeURL(CSRFHttpMethod.GET, "http://evil.example/pay"));
        assertFalse(injector.isInjectableAttributeURL(CSRFHttpMethod.GET, "/public/logo"));
        assertEquals("/pay?_X-CSRF-TOKEN=getToken&amount=5#top", injector.injectCSRFTokenIntoUrl("/pay?amount=5#top"));
        assertEquals("/pay?_X-CSRF-TOKEN=getToken#top", injector.injectCSRFTokenIntoUrl("/pay#top"));
        assertEquals("/pay?_X-CSRF-TOKEN=getToken", injector.injectCSRFTokenIntoUrl("/pay?_X-CSRF-TOKEN=getToken"));
    }

    private static HtmlDocumentLexer csrfLexer() {
        HtmlDocumentLexer lexer = new HtmlDocumentLexer();
        lexer.registerCsrfInjector(new CSRFInjector(BACKEND, new String[] {"getToken", "postToken"}, "http://shop.example/cart"));
        return lexer;
    }

    /** Lexes data from off on as one write of a page, as HtmlLexerHandle does, and gives the text written out. */
    private static String writtenOut(HtmlDocumentLexer lexer, String data, int off) {
        Result result = lexer.lex(data, off, data.length() - off, null, TaintSources.DEFAULT_TAINT_SOURCES);
        return result.isModified() ? result.getLexedData() : result.incomplete ? "" : data.substring(off);
    }

    @Test
    public void everyLinkGetsTheTokenAlsoInAWriteFromAnOffset() {
        assertEquals("<a href=/a?_X-CSRF-TOKEN=getToken>a</a><a href=/b?_X-CSRF-TOKEN=getToken>b</a>",
                writtenOut(csrfLexer(), "<p>written before</p><a href=/a>a</a><a href=/b>b</a>", 21));
    }

    @Test
    public void onlyTheWholeAttributeNameTakesTheToken() {
        assertEquals("<a hreflang=en href=/p?_X-CSRF-TOKEN=getToken>p</a>", writtenOut(csrfLexer(), "<a hreflang=en href=/p>p</a>", 0));
        assertEquals("<a href title=/about>x</a>", writtenOut(csrfLexer(), "<a href title=/about>x</a>", 0));
    }

    @Test
    public void linkToAnotherHostCutAfterASlashIsJudgedWhole() {
        HtmlDocumentLexer lexer = csrfLexer();
        assertEquals("<a href=https://evil.example/x>e</a>",
                writtenOut(lexer, "<a href=https://evil.example/", 0) + writtenOut(lexer, "x>e</a>", 0));
    }

    @Test
    public void formWithAnEmptyActionGetsTheHiddenToken() {
        assertEquals("<form action=\"\" method=\"post\">\n<input type=\"hidden\" name=\"_X-CSRF-TOKEN\" value=\"postToken\" /></form>",
                writtenOut(csrfLexer(), "<form action=\"\" method=\"post\"></form>", 0));
    }

    @Test
    public void tokenInAQuotedLinkLeavesTheXssVerdictAsItWas() {
        // the link's whole quoted value comes from the request: the XSS check alone lets it pass
        HtmlDocumentLexer lexer = csrfLexer();
        lexer.registerTagVerifier();
        String page = "<a href=\"/x\">t</a>";
        TaintData[] taints = new TaintData[page.length()];
        Arrays.fill(taints, 8, 12, new TaintData(Source.HTTP_SERVLET, "param") {
            @Override
            protected String untaintDescription(String description) {
                return description;
            }
        });
        Result result = lexer.lex(page, 0, page.length(), taints, TaintSources.DEFAULT_TAINT_SOURCES);
        assertFalse(result.isSyntaxMutation());
        assertEquals("<a href=\"/x?_X-CSRF-TOKEN=getToken\">t</a>", result.getLexedData());
    }
}
