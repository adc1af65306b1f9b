package renlera.impl.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.dns.ArmrDns;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.patch.ArmrPatch;
import renlera.impl.core.InvalidArmrAppException;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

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
}
