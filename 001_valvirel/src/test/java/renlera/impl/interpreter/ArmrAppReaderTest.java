package renlera.impl.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.dns.ArmrDns;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.patch.ArmrPatch;
import renlera.impl.core.InvalidArmrAppException;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ArmrAppReaderTest {

    private static ArmrApp read(String text) throws IOException {
        LineNumberReader reader = new LineNumberReader(new StringReader(text));
        return new ArmrAppReader(reader, text.length()).readApp();
    }

    private static List<ArmrRule> rules(ArmrApp app) {
        List<ArmrRule> rules = new ArrayList<>();
        ArmrRuleIterator iterator = app.getRuleIterator();
        while (iterator.hasNext().toBoolean()) {
            rules.add(iterator.next());
        }
        return rules;
    }

    @Test
    public void readsAnAppWithItsRules() throws IOException {
        ArmrApp app = read("app(\"demo\"):\n"
                + "  requires(version: ARMR/2.1)\n"
                + "  dns(\"bad host\", os: [linux]):\n"
                + "    lookup(\"bad.example.com\")\n"
                + "    protect(message: \"blocked\", severity: High)\n"
                + "  enddns\n"
                + "endapp\n");
        assertEquals("demo", app.getAppName().toString());
        assertEquals("2.1", app.getRequiredVersion().toString());
        List<ArmrRule> rules = rules(app);
        assertEquals(1, rules.size());
        ArmrDns dns = (ArmrDns) rules.get(0);
        assertSame(app, dns.getApp());
        assertEquals("bad.example.com", dns.getLookupTarget().toString());
        assertEquals(ArmrActionType.PROTECT, dns.getAction().getActionType());
        assertEquals("[linux]", dns.getTargetOSList().toString());
    }

    @Test
    public void keepsTheSourceTextOfACodeBlock() throws IOException {
        ArmrApp app = read("app(\"demo\"):\n"
                + "  requires(version: ARMR/2.2)\n"
                + "  patch(\"p\"):\n"
                + "    function(\"com/example/A.run()V\")\n"
                + "    call(\"java/lang/Runtime.exec(Ljava/lang/String;)Ljava/lang/Process;\", occurrences: [2])\n"
                + "    code(language: java):\n"
                + "      public void patch(Frame f) { String s = \"endcodes\"; }\n"
                + "    endcode\n"
                + "  endpatch\n"
                + "endapp\n");
        ArmrPatch patch = (ArmrPatch) rules(app).get(0);
        assertTrue(patch.getCode().getSourceCode().toString()
                .contains("public void patch(Frame f) { String s = \"endcodes\"; }"));
        assertEquals("java", patch.getCode().getLanguage().toString());
        assertEquals("[2]", patch.getLocation().getOccurrences().toString());
    }

    @Test
    public void endsACodeBlockOnlyAtTheWordEndcode() throws IOException {
        ArmrApp app = read("app(\"demo\"):\n  requires(version: ARMR/2.2)\n  patch(\"p\"):\n"
                + "    function(\"com/example/A.run()V\")\n    entry()\n    code(language: java):\n"
                + "      public void patch(JavaFrame f) { String s = \"xendcode\"; }\n    endcode\n  endpatch\nendapp\n");
        assertTrue(((ArmrPatch) rules(app).get(0)).getCode().getSourceCode().toString()
                .contains("String s = \"xendcode\"; }"));
    }

    @Test
    public void rejectsASyntaxErrorWithItsLine() throws IOException {
        try {
            read("app(\"demo\"):\n  requires(version: ARMR/2.1)\n  dns(\"x\"\nendapp\n");
            fail();
        } catch (InvalidArmrAppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("line 4"));
        }
    }

    @Test
    public void rejectsAnUnsupportedVersion() throws IOException {
        try {
            read("app(\"demo\"):\n  requires(version: ARMR/3.0)\n"
                    + "  dns(\"x\"):\n    lookup(\"a\")\n    protect()\n  enddns\nendapp\n");
            fail();
        } catch (InvalidArmrAppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Supported versions"));
        }
    }

    @Test
    public void rejectsAnUnknownDeclaration() throws IOException {
        try {
            read("app(\"demo\"):\n  requires(version: ARMR/2.1)\n"
                    + "  dns(\"x\"):\n    lookup(\"a\")\n    resolve(\"b\")\n    protect()\n  enddns\nendapp\n");
            fail();
        } catch (InvalidArmrAppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("\"resolve\" is not a recognized declaration"));
        }
    }

    @Test
    public void skipsToTheEndOfAFailedApp() throws IOException {
        String text = "app(\"bad\"):\n  requires(version: ARMR/2.1)\n  dns(\nendapp\nnext line\n";
        LineNumberReader reader = new LineNumberReader(new StringReader(text));
        ArmrAppReader appReader = new ArmrAppReader(reader, text.length());
        try {
            appReader.readApp();
            fail();
        } catch (InvalidArmrAppException e) {
            appReader.skipUntilEndApp();
        }
        assertEquals("next line", reader.readLine());
    }

    @Test
    public void readsTheOptionsOfAnHttpFeature() throws IOException {
        ArmrApp app = read("app(\"demo\"):\n  requires(version: ARMR/2.2)\n"
                + "  http(\"csrf\"):\n    csrf(synchronized-tokens, method: [POST], token-type: shared)\n"
                + "    protect(severity: Very-High)\n  endhttp\nendapp\n");
        ArmrHttp http = (ArmrHttp) rules(app).get(0);
        assertEquals(ArmrHttpFeaturePattern.CSRF, http.getSecurityFeature());
        assertEquals("synchronized-tokens", http.getCsrfConfiguration().getAlgorithm().toString());
        assertEquals("[method: [POST], token-type: shared]", http.getCsrfConfiguration().getConfigMap().toString());
        assertEquals("Very-High", http.getAction().getSeverity().toString());
    }

    @Test
    public void rejectsAnUnknownHttpFeatureOption() throws IOException {
        try {
            read("app(\"demo\"):\n  requires(version: ARMR/2.2)\n"
                    + "  http(\"csrf\"):\n    csrf(same-origin, method: [POST])\n    protect()\n  endhttp\nendapp\n");
            fail();
        } catch (InvalidArmrAppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("unknown \"same-origin\" option \"method\""));
        }
    }

    @Test
    public void rejectsALibraryRuleWithoutLoad() throws IOException {
        try {
            read("app(\"demo\"):\n  requires(version: ARMR/2.0)\n"
                    + "  library(\"l\"):\n    protect()\n  endlibrary\nendapp\n");
            fail();
        } catch (InvalidArmrAppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Missing \"load\" declaration"));
        }
    }

    @Test
    public void readsEveryRuleKindOfTheExampleRulesFile() throws IOException {
        // the README runs the agent with this file; its comment lines come before the app
        String text = new String(Files.readAllBytes(Paths.get("../../example/rules.armr")), StandardCharsets.UTF_8);
        Set<ArmrRuleType> kinds = EnumSet.noneOf(ArmrRuleType.class);
        for (ArmrRule rule : rules(read(text))) {
            kinds.add(rule.getRuleType());
        }
        assertEquals(EnumSet.allOf(ArmrRuleType.class), kinds);
    }

    private static String app(String version, String rules) {
        return "app(\"demo\"):\n  requires(version: ARMR/" + version + ")\n" + rules + "endapp\n";
    }

    private static String rejection(String version, String rules) throws IOException {
        try {
            read(app(version, rules));
        } catch (InvalidArmrAppException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void validatesEachRuleByTheVersionTheAppRequires() throws IOException {
        // ARMR 1.x http rules: request(), validate(...) and action(type, ...)
        String methodRule = "  http(\"m\"):\n    request()\n    validate(method, matchers: [GET])\n    action(allow)\n  endhttp\n";
        ArmrHttp http = (ArmrHttp) rules(read(app("1.5", methodRule))).get(0);
        assertEquals(ArmrHttpFeaturePattern.INPUT_VALIDATION, http.getSecurityFeature());
        assertEquals(ArmrActionType.ALLOW, http.getAction().getActionType());
        // from 1.6 method validation only protects or detects
        assertTrue(rejection("1.6", methodRule).contains("unsupported action \"allow\" for method validation"));
        // from 2.1 the function of a java patch must be a valid signature
        String patchRule = "  patch(\"p\"):\n    function(\"run\")\n    entry()\n"
                + "    code(language: java):\n      public void patch(JavaFrame f) { }\n    endcode\n  endpatch\n";
        assertEquals("run", ((ArmrPatch) rules(read(app("2.0", patchRule))).get(0)).getFunction().getFunctionName().toString());
        assertTrue(rejection("2.1", patchRule).contains("invalid Java signature"));
        // a rule kind newer than the app's version is left out, the other rules stay
        List<ArmrRule> kept = rules(read(app("2.0", "  dns(\"d\"):\n    lookup(\"a\")\n    protect()\n  enddns\n"
                + "  process(\"p\"):\n    execute(\"/bin/sh\")\n    protect()\n  endprocess\n")));
        assertEquals(1, kept.size());
        assertEquals(ArmrRuleType.PROCESS, kept.get(0).getRuleType());
    }

    @Test
    public void rejectsInvalidRulesWithTheirReason() throws IOException {
        String dns = "  dns(\"d\"):\n    lookup(\"a\")\n    protect()\n  enddns\n";
        String[][] cases = {
                {dns + dns, "duplicate rule name within the same app. Offending rule name: d"},
                {"  dns(\"d\"):\n    lookup(\"a\")\n    lookup(\"b\")\n    protect()\n  enddns\n", "duplicate ARMR object \"lookup\""},
                {"  dns(\"d\", os: [beos]):\n    lookup(\"a\")\n    protect()\n  enddns\n", "unsupported entry in \"os\": \"beos\""},
                {"  dns(\"d\"):\n    lookup(\"a\")\n    protect(severity: Extreme)\n  enddns\n", "action \"severity\" must be one of"},
                {"  dns(\"d\"):\n    lookup(\"a\")\n    protect()\n    allow()\n  enddns\n", "dns rule must declare only one action"},
                {"  socket(\"s\"):\n    connect(client: \"10.0.0.1\")\n    protect(connection: secure)\n  endsocket\n",
                        "action target \"connection\" is only supported with \"accept\" on server sockets"},
                {"  marshal(\"m\"):\n    deserialize(java)\n    protect()\n  endmarshal\n", "marshal rule requires \"rce\" and/or \"dos\""},
                {"  sql(\"s\"):\n    vendor(mysql)\n    injection(permit: query-provided)\n    protect()\n  endsql\n",
                        "\"injection\" requires \"successful-attempt\" and/or \"failed-attempt\""}};
        for (String[] c : cases) {
            String message = rejection("2.2", c[0]);
            assertTrue(c[0] + " -> " + message, message != null && message.contains(c[1]));
        }
    }
}
