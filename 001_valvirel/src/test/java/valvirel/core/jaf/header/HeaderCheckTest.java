package valvirel.core.jaf.header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.HeaderRule;
import valvirel.core.jaf.InstalledRuleSets;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

/**
 * The header check: each header rule names a response header and its value, which the servlet
 * handle sets on every HTTP response from the backend's rules array.
 */
public class HeaderCheckTest {

    private static final HeaderBackend BACKEND = new HeaderBackend();

    @BeforeClass
    public static void installHeaderRules() throws InvalidRuleException {
        RuleSet headers = InstalledRuleSets.get(RuleType.HEADER_SERVLET);
        headers.addRule(new HeaderRule(" X-Frame-Options = DENY ", Action.ALLOW, null));
        headers.addRule(new HeaderRule("Content-Security-Policy=default-src 'self'; report-uri /csp?a=b", Action.ALLOW, null));
    }

    /** The name/value pairs the handle sets on the response, in order. */
    private static Map<String, String> headersToSet() {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (HeaderRule rule : BACKEND.getRulesArray()) {
            headers.put(rule.getHeaderName(), rule.getHeaderValue());
        }
        return headers;
    }

    @Test
    public void everyHeaderRuleGivesAHeaderToSetOnTheResponse() {
        assertTrue(BACKEND.isRuleEnabled());
        assertEquals("{X-Frame-Options=DENY, Content-Security-Policy=default-src 'self'; report-uri /csp?a=b}",
                     headersToSet().toString());
        assertSame(BACKEND.getRulesArray()[0], BACKEND.getRule("x-frame-options"));
    }

    @Test
    public void secondRuleForTheSameHeaderInAnyCaseIsRefused() {
        try {
            InstalledRuleSets.get(RuleType.HEADER_SERVLET).addRule(new HeaderRule("x-frame-options=SAMEORIGIN", Action.ALLOW, null));
            fail();
        } catch (InvalidRuleException expected) {
            assertEquals("DENY", headersToSet().get("X-Frame-Options"));
        }
    }

    @Test
    public void parametersWithoutANameAValueOrWithAnEscapedNewlineAreRefused() {
        for (String parameter : new String[] {"X-Frame-Options", "=DENY", "X-Frame-Options=  ", "X-A=a\\nSet-Cookie: s=1"}) {
            try {
                new HeaderRule(parameter, Action.ALLOW, null);
                fail(parameter);
            } catch (InvalidRuleException expected) {
                // refused
            }
        }
    }
}
