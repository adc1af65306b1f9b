package valvirel.core.jaf.xss;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import valvirel.core.jaf.TaintSources;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.html.HtmlDocumentLexer;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintData.Source;

/**
 * The XSS check: an HTML response is lexed with the taint of its characters, and tainted text
 * that makes or breaks markup is a syntax mutation, as HtmlLexerHandle lexes a servlet response.
 */
public class XssCheckTest {

    private static final String PAGE_START = "<html><body><p>Hello ";
    private static final String PAGE_END = "</p></body></html>";

    /** The strict check, used when the XSS rule does not allow safe injection. */
    private static HtmlDocumentLexer strictLexer() {
        HtmlDocumentLexer lexer = new HtmlDocumentLexer();
        lexer.registerTagVerifier();
        return lexer;
    }

    /** The check with safe injection allowed, for whitelisted tags. */
    private static HtmlDocumentLexer safeTagLexer() {
        HtmlDocumentLexer lexer = new HtmlDocumentLexer();
        lexer.registerSafeTagVerifier(new XssTokenVerifier());
        return lexer;
    }

    /**
     * Lexes pre + input + post with the input's characters tainted by {@code source}. The taint
     * description is kept as it is: untainting it would reach the tainting backend.
     */
    private static Result lex(HtmlDocumentLexer lexer, String pre, String input, String post, Source source) {
        String text = pre + input + post;
        TaintData[] taints = new TaintData[text.length()];
        Arrays.fill(taints, pre.length(), pre.length() + input.length(), new TaintData(source, "param") {
            @Override
            protected String untaintDescription(String description) {
                return description;
            }
        });
        return lexer.lex(text, 0, text.length(), taints, TaintSources.DEFAULT_TAINT_SOURCES);
    }

    private static boolean isAttack(HtmlDocumentLexer lexer, String pre, String input, String post) {
        return lex(lexer, pre, input, post, Source.HTTP_SERVLET).isSyntaxMutation();
    }

    @Test
    public void taintedScriptInAResponseIsAnAttackButNotUntaintedOrHarmless() {
        String script = "<script>alert(1)</script>";
        assertTrue(isAttack(strictLexer(), PAGE_START, script, PAGE_END));
        assertTrue(isAttack(strictLexer(), PAGE_START, "<img src=x onerror=alert(1)>", PAGE_END));
        // the application's own markup, plain user text, and a source the rule leaves out
        String page = PAGE_START + script + PAGE_END;
        assertTrue(strictLexer().lex(page, 0, page.length(), null, TaintSources.DEFAULT_TAINT_SOURCES).pass);
        assertTrue(lex(strictLexer(), PAGE_START, "Bob &amp; Alice", PAGE_END, Source.SERVLET).pass);
        assertFalse(lex(strictLexer(), PAGE_START, script, PAGE_END, Source.DATABASE).isSyntaxMutation());
    }

    @Test
    public void taintLeavingAnAttributeValueIsAnAttackEvenOnASafeTag() {
        // the added attribute alone would pass on a whitelisted tag: the value rules find it
        assertTrue(isAttack(safeTagLexer(), "<p title=\"", "x\" style=\"color:red", "\">" + PAGE_END));
        assertFalse(isAttack(safeTagLexer(), "<p title=\"", "x style=color:red", "\">" + PAGE_END));
        assertTrue(isAttack(safeTagLexer(), "<p title=", "x style=color:red", ">" + PAGE_END));
        assertFalse(isAttack(safeTagLexer(), "<p title=", "x", ">" + PAGE_END));
    }

    @Test
    public void commentHidesTaintedMarkupUntilTheTaintClosesIt() {
        assertFalse(isAttack(strictLexer(), PAGE_START + "<!-- ", "<script>alert(1)</script>", " -->" + PAGE_END));
        assertTrue(isAttack(strictLexer(), PAGE_START + "<!-- ", "--><script>alert(1)</script>", " -->" + PAGE_END));
    }

    @Test
    public void safeInjectionAllowsWholeWhitelistedTagsWithoutHandlers() {
        assertFalse(isAttack(safeTagLexer(), PAGE_START, "<b title=\"hi\">bold</b><br/>", PAGE_END));
        assertTrue(isAttack(safeTagLexer(), PAGE_START, "<B onClick=alert(1)>x</B>", PAGE_END));
        assertTrue(isAttack(safeTagLexer(), PAGE_START, "<iframe title=x></iframe>", PAGE_END));
        // taint must not end the application's own tag, not even with a "/>"
        assertTrue(isAttack(safeTagLexer(), PAGE_START + "<br", "/", ">" + PAGE_END));
    }

    @Test
    public void tokenSplitAcrossTwoWritesKeepsTheTaintOfBothParts() {
        // the tainted attribute name is cut off by the first write and ends in the second
        HtmlDocumentLexer lexer = strictLexer();
        assertFalse(isAttack(lexer, "<html><body><div title=\"a\" ", "onclick", ""));
        assertTrue(isAttack(lexer, "", "", "=\"alert(1)\"></div>"));

        // a value tainted on both sides of the cut stays inside its quotes
        lexer = strictLexer();
        assertFalse(isAttack(lexer, "<html><body><div title=\"", "x", ""));
        assertFalse(isAttack(lexer, "", "y", "\"></div></body></html>"));
    }

    @Test
    public void unquotedValueMayStartWithASlash() {
        // the '/' is the whole value, so the tainted handler after it is an attribute of its own
        assertTrue(isAttack(strictLexer(), "<html><body><img src=", "/ onerror=alert(1)", "></body></html>"));
    }

    @Test
    public void emptyWriteAtTheEndOfItsTextPasses() {
        String page = PAGE_START + PAGE_END;
        assertTrue(strictLexer().lex(page, page.length(), 0, null, TaintSources.DEFAULT_TAINT_SOURCES).pass);
    }
}
