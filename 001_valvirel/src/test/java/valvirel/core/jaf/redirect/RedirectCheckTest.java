package valvirel.core.jaf.redirect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import valvirel.core.access.ServletResponseAccess;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.jaf.Action;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.RuleType;
import valvirel.core.servlet.RedirectHandle;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintData.Source;

/**
 * The open redirect check decides, for the host of a tainted redirect location, whether it leaves
 * the server. isRedirectAttack and verify reach the tainting backend, which lies behind the trial
 * check, so the tests call the decision behind them with the host's taint given here.
 */
public class RedirectCheckTest {

    private static final String SERVER = "www.shop.example";
    private static final String LOCAL_ADDRESS = "192.0.2.7";

    /** Hosts starting with "db." come from the database, all others from the HTTP request. */
    private static final RedirectBackend BACKEND = new RedirectBackend() {
        @Override
        TaintData[] getTaintData(String host) {
            return new TaintData[] {new TaintData(host.startsWith("db.") ? Source.DATABASE : Source.HTTP_SERVLET, "param") {
                @Override
                protected String untaintDescription(String description) {
                    return description;
                }
            }};
        }
    };

    private static boolean isAttack(String ruleParameter, String host) throws Exception {
        Method check = RedirectBackend.class.getDeclaredMethod("checkExternalRedirectAttack",
                String.class, String.class, String.class, RedirectRule.class);
        check.setAccessible(true);
        RedirectRule rule = new RedirectRule(RuleType.REDIRECT_SERVLET, ruleParameter, Action.DENY, null);
        return (Boolean) check.invoke(BACKEND, host, LOCAL_ADDRESS, SERVER, rule);
    }

    @Test
    public void taintedExternalHostIsFoundWhileTheServersOwnHostPasses() throws Exception {
        assertTrue(isAttack("external", "evil.example"));
        assertFalse(isAttack("external", "WWW.Shop.Example"));
        assertFalse(isAttack("external", LOCAL_ADDRESS));
    }

    @Test
    public void subdomainsOfTheServersDomainPassOnlyWhenTheRuleExcludesThem() throws Exception {
        assertTrue(isAttack("external", "cdn.shop.example"));
        assertFalse(isAttack("external;exclude=subdomains", "cdn.shop.example"));
        assertTrue(isAttack("external;exclude=subdomains", "shop.example.evil.example"));
    }

    @Test
    public void hostTaintedBySourceTheRuleLeavesOutPasses() throws Exception {
        assertFalse(isAttack("external", "db.evil.example"));
        assertTrue(isAttack("external;source=database", "db.evil.example"));
    }

    @Test
    public void handleChecksWithTheRequestsLocalAddressLocalNameAndServerName() throws Exception {
        final String[] seen = new String[3];
        RedirectHandle handle = new RedirectHandle();
        Field backend = RedirectHandle.class.getDeclaredField("attachedBackend");
        backend.setAccessible(true);
        backend.set(handle, new RedirectBackend() {
            @Override
            public boolean isRedirectAttack(String location, String localAddress, String localName, String serverName) {
                seen[0] = localAddress;
                seen[1] = localName;
                seen[2] = serverName;
                return false;
            }
        });
        ThreadEvent event = ServletServiceEvent.startEvent();
        try {
            String[][] states = {{"setRequestRemoteAddress", "198.51.100.1"}, {"setRequestLocalAddress", LOCAL_ADDRESS},
                    {"setLocalName", "node-7.internal"}, {"setServerName", SERVER}};
            for (String[] state : states) {
                Method set = ServletServiceEvent.class.getDeclaredMethod(state[0], ThreadEvent.class, Object.class);
                set.setAccessible(true);
                set.invoke(null, event, state[1]);
            }
            Method check = RedirectHandle.class.getDeclaredMethod("isRedirectAttack", Object.class, String.class);
            check.setAccessible(true);
            check.invoke(handle, null, "http://" + SERVER + "/next");
        } finally {
            ServletServiceEvent.endCurrentEvent();
        }
        assertArrayEquals(new String[] {LOCAL_ADDRESS, "node-7.internal", SERVER}, seen);
    }

    @Test
    public void otherRuleParametersAreRefused() {
        for (String parameter : new String[] {"internal", "external;exclude=all", "external;exclude=subdomains,a=b", "external;source=files"}) {
            try {
                new RedirectRule(RuleType.REDIRECT_SERVLET, parameter, Action.DENY, null);
                fail(parameter);
            } catch (InvalidRuleException expected) {
                // refused
            }
        }
    }

    /**
     * Stands in for the container's response: records the error sent. Made without running its
     * constructor, which would reach Environment (the trial check).
     */
    public static final class ErrorRecordingAccess extends ServletResponseAccess {
        static final StringBuilder SENT = new StringBuilder();

        @Override
        public void sendError(Object response, int errorCode, String message) {
            SENT.append(response).append(' ').append(errorCode).append(' ').append(message);
        }
    }

    @Test
    public void blockedRedirectSendsTheRulesErrorStatus() throws Exception {
        if (ServletResponseAccess.get() == null) {
            Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            ServletResponseAccess.install((ServletResponseAccess) unsafe.getClass()
                    .getMethod("allocateInstance", Class.class).invoke(unsafe, ErrorRecordingAccess.class));
        }
        RedirectHandle handle = new RedirectHandle();
        Field backend = RedirectHandle.class.getDeclaredField("attachedBackend");
        backend.setAccessible(true);
        final boolean[] blocked = {false};
        backend.set(handle, new RedirectBackend() {
            @Override
            public boolean isRedirectAttack(String location, String localAddress, String localName, String serverName) {
                return blocked[0];
            }
        });
        Method check = RedirectHandle.class.getDeclaredMethod("isRedirectAttack", Object.class, String.class);
        check.setAccessible(true);
        assertFalse((Boolean) check.invoke(handle, "response-1", "http://evil.example/"));
        assertEquals("", ErrorRecordingAccess.SENT.toString());
        blocked[0] = true;
        assertTrue((Boolean) check.invoke(handle, "response-2", "http://evil.example/"));
        assertEquals("response-2 403 HTTP redirect operation is not allowed", ErrorRecordingAccess.SENT.toString());
    }
}
