package valvirel.core.jaf.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

import org.junit.BeforeClass;
import org.junit.Test;

import renlera.api.http.ArmrHttp;
import renlera.impl.core.InvalidArmrAppException;
import renlera.impl.interpreter.ArmrAppReader;
import valvirel.core.jaf.ArmrRuleToLegacyRule;
import valvirel.core.jaf.InstalledRuleSets;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

/**
 * An ARMR http authenticate rule, joined into the active rule sets as the rules loader does,
 * turns on the session ID regeneration that the servlet session handle asks this backend about.
 */
public class SessionCheckTest {

    private static final String AUTHENTICATE = "  http(\"login\"):\n    authenticate()\n    protect()\n  endhttp\n";

    private static ArmrHttp read(String rule) throws IOException {
        String text = "app(\"demo\"):\n  requires(version: ARMR/2.2)\n" + rule + "endapp\n";
        return (ArmrHttp) new ArmrAppReader(new LineNumberReader(new StringReader(text)), text.length())
                .readApp().getRuleIterator().next();
    }

    private static void transfer(String rule) throws Exception {
        RuleSet[] active = new RuleSet[RuleType.CACHED_VALUES.length];
        for (RuleType type : RuleType.CACHED_VALUES) {
            active[type.ordinal()] = RuleSet.getJvcRuleSet(type);
        }
        ArmrRuleToLegacyRule.transferAuthenticate(read(rule), active);
    }

    @BeforeClass
    public static void installRules() throws Exception {
        InstalledRuleSets.get(RuleType.SESSION_PROTECT);
        assertFalse(SessionBackend.getBackend().isRuleEnabled());
        transfer(AUTHENTICATE);
    }

    @Test
    public void authenticateRuleTurnsOnSessionIdRegeneration() {
        assertTrue(SessionBackend.getBackend().isRuleEnabled());
        assertNotNull(RuleSet.getRule(RuleType.SESSION_PROTECT, "RegenerateSid"));
        assertNull(RuleSet.getRule(RuleType.SESSION_PROTECT, "keepSID"));
    }

    @Test
    public void secondAuthenticateRuleIsRefused() throws Exception {
        try {
            transfer(AUTHENTICATE);
            fail();
        } catch (InvalidRuleException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Only one Session rule is allowed"));
        }
        assertTrue(SessionBackend.getBackend().isRuleEnabled());
    }

    @Test
    public void authenticateWithParametersIsRejected() throws IOException {
        try {
            read("  http(\"login\"):\n    authenticate(\"form\")\n    protect()\n  endhttp\n");
            fail();
        } catch (InvalidArmrAppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("\"authenticate\" takes no parameters"));
        }
    }
}
