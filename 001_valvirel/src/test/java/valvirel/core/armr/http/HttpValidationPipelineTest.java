package valvirel.core.armr.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttp;
import renlera.impl.core.InvalidArmrAppException;
import renlera.impl.interpreter.ArmrAppReader;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.pipeline.Pipeline;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.servlet.InputValidationHandle;
import valvirel.core.servlet.ServletServiceEvent;

/**
 * Rules read by the interpreter: an invalid process rule and an invalid validation regex are
 * rejected, a valid input validation rule becomes the pipeline the HTTP input check runs. The
 * HTTP storages file method, parameter, injection and same-origin CSRF rules where the servlet
 * checks look them up (HttpRuleBackend itself reads the request URI through the servlet layer).
 */
public class HttpValidationPipelineTest {

    private static ArmrApp read(String rule) throws IOException {
        String text = "app(\"demo\"):\n  requires(version: ARMR/2.2)\n" + rule + "endapp\n";
        return new ArmrAppReader(new LineNumberReader(new StringReader(text)), text.length()).readApp();
    }

    private static void assertRejected(String rule, String reason) throws IOException {
        try {
            read(rule);
            fail();
        } catch (InvalidArmrAppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }

    @Test
    public void rejectsAProcessRuleWithoutExecute() throws IOException {
        assertRejected("  process(\"p\"):\n    protect()\n  endprocess\n", "Missing \"execute\" declaration");
    }

    @Test
    public void rejectsAnInvalidValidationRegex() throws IOException {
        assertRejected("  http(\"v\"):\n    validate(parameters: [\"id\"], regex: \"[0-9\")\n    protect()\n  endhttp\n",
                "has an invalid regex");
    }

    @Test
    public void validRuleBlocksInvalidInputThroughThePipeline() throws IOException {
        ArmrHttp rule = (ArmrHttp) read("  http(\"v\"):\n"
                + "    validate(parameters: [\"id\"], matchers: [integer-positive], regex: \"[0-9]{1,3}\")\n"
                + "    protect(log: off)\n  endhttp\n").getRuleIterator().next();
        Pipeline<String> pipeline = new Pipeline<String>(
                HttpValidationStageFactory.createValidationStages(rule, "id", new ArmrLogger()));
        assertEquals(2, pipeline.getStages().length);
        assertEquals("42", pipeline.run("42"));
        assertNull(pipeline.run("-4"));
        assertNull(pipeline.run("4242"));
    }

    @Test
    public void methodRuleIsFoundForItsUriAndRefusesOtherMethods() throws IOException {
        HttpInputValidationStorage storage = new HttpInputValidationStorage(new ArmrLogger());
        storage.addRule((ArmrHttp) read("  http(\"m\"):\n    request(paths: [\"/a\"])\n"
                + "    validate(method, matchers: [GET, POST])\n    protect(log: off)\n  endhttp\n").getRuleIterator().next());
        storage.commit();
        Pipeline<String> pipeline = storage.getTargetForMethod("/a").getValidationPipeline();
        assertEquals("GET", pipeline.run("GET"));
        assertNull(pipeline.run("DELETE"));
        assertNull(storage.getTargetForMethod("/b"));
    }

    @Test
    public void ruleForEveryUriAlsoRunsWhereAnotherRuleNamesTheUri() throws IOException {
        HttpInputValidationStorage storage = new HttpInputValidationStorage(new ArmrLogger());
        for (String rule : new String[] {
                "  http(\"all\"):\n    validate(parameters: [\"id\"], matchers: [integer])\n    protect(log: off)\n  endhttp\n",
                "  http(\"a\"):\n    request(paths: [\"/a\"])\n    validate(parameters: [\"id\"], regex: \"[0-9]{1,2}\")\n"
                        + "    protect(log: off)\n  endhttp\n"}) {
            assertTrue(storage.addRule((ArmrHttp) read(rule).getRuleIterator().next()));
        }
        storage.commit();
        Pipeline<String> onA = storage.getTargetForParameter("/a", "id").getValidationPipeline();
        assertEquals(2, onA.getStages().length);
        assertNull(onA.run("123"));
        assertNull(onA.run("x"));
        Pipeline<String> elsewhere = storage.getTargetForParameter("/b", "id").getValidationPipeline();
        assertEquals("123", elsewhere.run("123"));
        assertNull(elsewhere.run("x"));
        assertNull(storage.getTargetForParameter("/a", "name"));
    }

    private static ArmrHttp http(String name, String declarations, String action) throws IOException {
        return (ArmrHttp) read("  http(\"" + name + "\"):\n" + declarations + "    " + action + "(log: off)\n  endhttp\n")
                .getRuleIterator().next();
    }

    @Test
    public void storageKeepsInjectionRulesPerUriAndSameOriginCsrfByItsHosts() throws IOException {
        HttpRuleStorage storage = new HttpRuleStorage(new ArmrLogger());
        assertTrue(storage.addRule(http("h", "    injection(headers)\n", "protect")));
        assertTrue(storage.addRule(http("c", "    request(paths: [\"/login\"])\n    injection(cookies)\n", "detect")));
        // a second header rule for every URI is refused; the first one stays
        assertFalse(storage.addRule(http("h2", "    injection(headers)\n", "detect")));
        assertEquals("h", storage.getHeaderInjectionRule("/any").getRuleName().toString());
        assertEquals("c", storage.getCookiesInjectionRule("/login").getRuleName().toString());
        assertNull(storage.getCookiesInjectionRule("/other"));

        // synchronized tokens are turned into legacy rules, only same-origin is held here
        assertFalse(storage.addRule(http("t", "    csrf(synchronized-tokens)\n", "protect")));
        assertTrue(storage.addRule(http("s", "    request(paths: [\"/Pay/\"])\n    csrf(same-origin, hosts: [\"Shop.example.com\"])\n",
                "protect")));
        CSRFRuleStorage csrf = storage.getCSRFStorage();
        assertTrue(csrf.shouldValidate("/pay"));
        assertFalse(csrf.shouldValidate("/cart"));
        assertTrue(csrf.isAllowedHost("https://shop.example.com:8443/index"));
        assertFalse(csrf.isAllowedHost("evil.example.com"));
        assertFalse(csrf.isAllowed());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cookieChecksRunWhereACookieInjectionRuleApplies() throws Exception {
        HttpRuleStorage storage = new HttpRuleStorage(new ArmrLogger());
        assertTrue(storage.addRule(http("c", "    request(paths: [\"/login\"])\n    injection(cookies)\n", "protect")));
        Field active = ArmrRules.class.getDeclaredField("activeRuleStorages");
        active.setAccessible(true);
        List<Object> storages = (List<Object>) active.get(null);
        ThreadEvent event = ServletServiceEvent.startEvent();
        storages.set(ArmrRuleType.HTTP.ordinal(), storage);
        try {
            ServletServiceEvent.setHttpRequestURI(event, "/login");
            assertTrue(HttpRuleBackend.shouldPerformCRLFInjectionAttackOnCookies());
            ServletServiceEvent.setHttpRequestURI(event, "/other");
            assertFalse(HttpRuleBackend.shouldPerformCRLFInjectionAttackOnCookies());
        } finally {
            storages.set(ArmrRuleType.HTTP.ordinal(), null);
            ServletServiceEvent.endCurrentEvent();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void headerRuleAppliesWhateverTheCaseOfTheHeaderName() throws Exception {
        HttpRuleStorage storage = new HttpRuleStorage(new ArmrLogger());
        assertTrue(storage.addRule(http("x", "    validate(headers: [\"X-Item-Id\"], matchers: [integer])\n", "protect")));
        storage.getInputValidationStorage().commit();
        Field active = ArmrRules.class.getDeclaredField("activeRuleStorages");
        active.setAccessible(true);
        List<Object> storages = (List<Object>) active.get(null);
        ThreadEvent event = ServletServiceEvent.startEvent();
        storages.set(ArmrRuleType.HTTP.ordinal(), storage);
        try {
            ServletServiceEvent.setHttpRequestURI(event, "/item");
            assertEquals("42", HttpRuleBackend.validateRequestHeader("x-item-id", "42"));
            assertNull(HttpRuleBackend.validateRequestHeader("X-Item-Id", "<b>"));
            assertNull(HttpRuleBackend.validateRequestHeader("x-item-id", "<b>"));
            assertNull(HttpRuleBackend.validateRequestHeader("X-ITEM-ID", "<b>"));
        } finally {
            storages.set(ArmrRuleType.HTTP.ordinal(), null);
            ServletServiceEvent.endCurrentEvent();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cookieHeaderDropsTheInvalidCookieAlsoBesideACookieWithoutValue() throws Exception {
        HttpRuleStorage storage = new HttpRuleStorage(new ArmrLogger());
        assertTrue(storage.addRule(http("c", "    validate(cookies: [\"id\"], matchers: [integer])\n", "protect")));
        storage.getInputValidationStorage().commit();
        Field active = ArmrRules.class.getDeclaredField("activeRuleStorages");
        active.setAccessible(true);
        List<Object> storages = (List<Object>) active.get(null);
        ThreadEvent event = ServletServiceEvent.startEvent();
        storages.set(ArmrRuleType.HTTP.ordinal(), storage);
        try {
            ServletServiceEvent.setHttpRequestURI(event, "/item");
            assertEquals("id=42; lang=en", HttpRuleBackend.getValidatedCookieHeader("id=42; lang=en"));
            assertEquals("lang=en", HttpRuleBackend.getValidatedCookieHeader("id=<b>; lang=en"));
            assertEquals("lang=en; debug", HttpRuleBackend.getValidatedCookieHeader("id=<b>; lang=en; debug"));
        } finally {
            storages.set(ArmrRuleType.HTTP.ordinal(), null);
            ServletServiceEvent.endCurrentEvent();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void validatedQueryStringKeepsItsSeparatorsOnlyBetweenParameters() throws Exception {
        HttpRuleStorage storage = new HttpRuleStorage(new ArmrLogger());
        assertTrue(storage.addRule(http("q", "    validate(parameters: [\"id\"], matchers: [integer])\n", "protect")));
        storage.getInputValidationStorage().commit();
        Field active = ArmrRules.class.getDeclaredField("activeRuleStorages");
        active.setAccessible(true);
        List<Object> storages = (List<Object>) active.get(null);
        ThreadEvent event = ServletServiceEvent.startEvent();
        storages.set(ArmrRuleType.HTTP.ordinal(), storage);
        try {
            ServletServiceEvent.setHttpRequestURI(event, "/search");
            assertEquals("q=shoes", InputValidationHandle.getValidatedQueryString("q=shoes"));
            assertEquals("q=shoes", InputValidationHandle.getValidatedQueryString("q=shoes&id=<b>"));
            assertEquals("q=shoes&id=42", InputValidationHandle.getValidatedQueryString("q=shoes&id=42"));
        } finally {
            storages.set(ArmrRuleType.HTTP.ordinal(), null);
            ServletServiceEvent.endCurrentEvent();
        }
    }
}
