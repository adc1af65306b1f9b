package valvirel.core.jaf.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import renlera.api.core.ArmrRule;
import renlera.api.socket.ArmrSocket;
import valvirel.core.jaf.ArmrRuleToLegacyRule;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

/**
 * ARMR socket connect rules transferred into the active NETWORK_CONNECT tree decide the
 * connections the socket hooks ask about ("address:port"; UncachedSecurityInterceptor refuses when
 * the rule found does not allow, and lets through what no rule names). That interceptor reads the
 * Environment first, so the step behind it is asked.
 */
public class NetworkRuleCheckTest {

    private static String connect(String name, String target, String action) {
        return "  socket(\"" + name + "\"):\n    connect(" + target + ")\n    " + action + "()\n  endsocket\n";
    }

    private static int transfer(String rules) throws Exception {
        int added = 0;
        for (ArmrRule rule : ArmrRuleText.read(rules)) {
            added += ArmrRuleToLegacyRule.transfer((ArmrSocket) rule, ArmrRuleText.active()) ? 1 : 0;
        }
        return added;
    }

    /** What the connect hook decides for the address and port. */
    private static boolean connects(String addressAndPort) {
        return allows(RuleType.NETWORK_CONNECT, addressAndPort);
    }

    private static boolean allows(RuleType type, String addressAndPort) {
        Rule rule = RuleSet.getRule(type, addressAndPort);
        return rule == null || rule.isAllowed();
    }

    @BeforeClass
    public static void transferRules() throws Exception {
        assertEquals(5, transfer(connect("one", "client: \"10.1.2.3\", port: 443", "protect")
                + connect("range", "client: \"10.5.0.1\", ports: [8000, 8002]", "protect")
                + connect("smtp", "port: 25", "protect")
                + connect("host", "client: \"10.6.0.1\"", "protect")
                + connect("ssh", "client: \"10.6.0.1\", port: 22", "allow")));
    }

    @Test
    public void connectionToDeniedHostAndPortIsRefusedAndOtherPasses() {
        assertFalse(connects("10.1.2.3:443"));
        assertTrue(connects("10.1.2.3:80"));
        assertTrue(connects("10.1.2.4:443"));
    }

    @Test
    public void portRangeCoversItsEndsAndWildcardAddressCoversEveryHost() {
        assertFalse(connects("10.5.0.1:8000"));
        assertFalse(connects("10.5.0.1:8002"));
        assertTrue(connects("10.5.0.1:8003"));
        assertFalse(connects("192.0.2.7:25"));
        // a port is no prefix of a longer port
        assertTrue(connects("192.0.2.7:250"));
    }

    @Test
    public void exactPortWinsOverAnyPortOfTheHostAndIpv6TargetsAreLeftOut() throws Exception {
        assertFalse(connects("10.6.0.1:8080"));
        assertTrue(connects("10.6.0.1:22"));
        assertEquals(0, transfer(connect("v6", "client: \"::1\", port: 80", "protect")));
    }

    // A bind rule naming both sides; the port 25 rule above for an IPv6 peer

    @Test
    public void bindRuleNamingClientAndServerRefusesBothBinds() throws Exception {
        assertEquals(1, transfer("  socket(\"both\"):\n    bind(client: \"10.7.0.1\", server: \"10.7.0.2\", port: 5000)\n"
                + "    protect()\n  endsocket\n"));
        assertFalse(allows(RuleType.NETWORK_BIND, "10.7.0.1:5000"));
        assertFalse(allows(RuleType.NETWORK_SERVERBIND, "10.7.0.2:5000"));
        assertTrue(allows(RuleType.NETWORK_BIND, "10.7.0.1:5001"));
    }

    @Test
    public void wildcardAddressCoversAnIpv6Peer() {
        assertFalse(connects("2001:db8:0:0:0:0:0:1:25"));
        assertTrue(connects("2001:db8:0:0:0:0:0:1:80"));
    }
}
