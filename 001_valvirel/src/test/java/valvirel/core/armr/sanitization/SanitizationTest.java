package valvirel.core.armr.sanitization;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

import org.junit.Test;

import renlera.api.core.ArmrRuleType;
import renlera.api.sanitization.ArmrSanitization;
import renlera.impl.core.InvalidArmrAppException;
import renlera.impl.interpreter.ArmrAppReader;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRules;

/**
 * A sanitization rule read by the interpreter and held by its storage decides what the servlet
 * check does with a web-service value: block or only report it, and whether a value the HTML
 * lexer cannot finish counts as malicious.
 */
public class SanitizationTest {

    private static ArmrSanitization read(String version, String body) throws IOException {
        String text = "app(\"demo\"):\n  requires(version: ARMR/" + version + ")\n"
                + "  sanitization(\"s\"):\n" + body + "  endsanitization\nendapp\n";
        return (ArmrSanitization) new ArmrAppReader(new LineNumberReader(new StringReader(text)), text.length())
                .readApp().getRuleIterator().next();
    }

    private static void assertRejected(String version, String body, String reason) throws IOException {
        try {
            read(version, body);
            fail(body);
        } catch (InvalidArmrAppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }

    @Test
    public void protectRuleBlocksAndDetectRuleOnlyReports() throws IOException {
        SanitizationRuleStorage storage = new SanitizationRuleStorage(new ArmrLogger());
        assertFalse(storage.shouldBlock());
        assertTrue(storage.areUndeterminedValuesSafe());

        storage.addRule(read("2.2", "    undetermined(values: unsafe, logging: off)\n    protect()\n"));
        assertTrue(storage.shouldBlock());
        assertFalse(storage.areUndeterminedValuesSafe());
        assertFalse(storage.shouldLogUndetermined());

        // a later rule replaces the held one; an empty undetermined() means safe and logged
        storage.addRule(read("2.2", "    undetermined()\n    detect()\n"));
        assertFalse(storage.shouldBlock());
        assertTrue(storage.areUndeterminedValuesSafe());
        assertTrue(storage.shouldLogUndetermined());
    }

    @Test
    public void servletCheckFindsNoRuleBeforeAnyIsLoaded() {
        // the web-service check asks this on every call; it must answer "no rule", not fail
        assertNull(ArmrRules.getRulesFor(ArmrRuleType.SANITIZATION));
    }

    @Test
    public void rejectsInvalidSanitizationRules() throws IOException {
        assertRejected("2.2", "    undetermined(values: maybe)\n    protect()\n", "only supports \"safe\" or \"unsafe\"");
        assertRejected("2.2", "    undetermined(logging: maybe)\n    protect()\n", "only supports \"on\" or \"off\"");
        assertRejected("2.2", "    protect()\n", "missing mandatory \"undetermined\" declaration");
        assertRejected("2.2", "    undetermined()\n    allow()\n", "\"allow\" is not a recognized declaration");
        // sanitization rules start at ARMR 2.2
        assertRejected("2.1", "    undetermined()\n    protect()\n", "does not contain any valid rules");
    }
}
