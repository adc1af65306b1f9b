package valvirel.core.jaf.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import renlera.api.core.ArmrRuleIterator;
import renlera.api.dns.ArmrDns;
import renlera.impl.interpreter.ArmrAppReader;
import valvirel.core.jaf.ArmrRuleToLegacyRule;
import valvirel.core.jaf.InvalidRuleParameterException;
import valvirel.core.jaf.InstalledRuleSets;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

/**
 * ARMR dns rules joined into the active NETWORK_DNS rule set decide the lookups that the DNS
 * trampoline asks the backend about. No name here is resolved: the backend only decides.
 */
public class DNSLookupCheckTest {

    private static final DNSLookupBackend BACKEND = DNSLookupBackend.getBackend();

    /** Reads one app of dns rules and adds them, as the rules loader does, to the active sets. */
    private static int transfer(String rules) throws Exception {
        String text = "app(\"dns-test\"):\n  requires(version: ARMR/2.2)\n" + rules + "endapp\n";
        ArmrRuleIterator it = new ArmrAppReader(new LineNumberReader(new StringReader(text)), text.length())
                .readApp().getRuleIterator();
        RuleSet[] active = new RuleSet[RuleType.CACHED_VALUES.length];
        for (RuleType type : RuleType.CACHED_VALUES) {
            active[type.ordinal()] = RuleSet.getJvcRuleSet(type);
        }
        int added = 0;
        while (it.hasNext().toBoolean()) {
            added += ArmrRuleToLegacyRule.transfer((ArmrDns) it.next(), active) ? 1 : 0;
        }
        return added;
    }

    private static String dns(String target, String action) {
        return "  dns(\"" + target + "\"):\n    lookup(\"" + target + "\")\n    " + action + "()\n  enddns\n";
    }

    @BeforeClass
    public static void installRules() throws Exception {
        InstalledRuleSets.get(RuleType.NETWORK_DNS);
        assertTrue(RuleSet.isEmpty(RuleType.NETWORK_DNS));
        assertTrue(BACKEND.isLookupAllowed("bad.example.com"));
        assertEquals(3, transfer(dns("bad.example.com", "protect") + dns("example.org", "protect")
                + dns("ok.example.org", "allow")));
    }

    @Test
    public void forbiddenHostIsRefusedAndOtherHostPasses() {
        assertFalse(BACKEND.isLookupAllowed("bad.example.com"));
        assertTrue(BACKEND.isLookupAllowed("good.example.com"));
        assertTrue(BACKEND.isLookupAllowed("localhost"));
    }

    @Test
    public void mostSpecificParentDomainDecides() {
        assertFalse(BACKEND.isLookupAllowed("Mail.Example.ORG."));
        assertTrue(BACKEND.isLookupAllowed("a.ok.example.org"));
        // a shared suffix without the dot is no parent domain
        assertTrue(BACKEND.isLookupAllowed("badexample.org"));
    }

    @Test
    public void ruleWrittenWithTrailingDotHoldsForTheName() throws Exception {
        assertEquals(1, transfer(dns("fqdn.example.net.", "protect")));
        assertFalse(BACKEND.isLookupAllowed("fqdn.example.net"));
        assertFalse(BACKEND.isLookupAllowed("www.fqdn.example.net."));
    }

    @Test
    public void ruleForANameOfTheLongestValidLengthHolds() throws Exception {
        char[] label = new char[63];
        Arrays.fill(label, 'l');
        String name = new String(label) + "." + new String(label) + "." + new String(label) + "." + new String(label, 0, 61);
        assertEquals(1, transfer(dns(name, "protect")));
        assertFalse(BACKEND.isLookupAllowed(name));
    }

    @Test
    public void targetsNoRuleCanHoldAreLeftOutOrRejected() throws Exception {
        assertEquals(0, transfer(dns("0:0:0:0:0:0:0:2", "protect")));
        try {
            transfer(dns("bad_host.example.net", "protect"));
            fail();
        } catch (InvalidRuleParameterException e) {
            assertTrue(BACKEND.isLookupAllowed("bad_host.example.net"));
        }
    }
}
