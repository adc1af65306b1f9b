package valvirel.core.armr.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

import org.junit.Test;

import renlera.api.core.ArmrApp;
import renlera.api.http.ArmrHttp;
import renlera.impl.core.InvalidArmrAppException;
import renlera.impl.interpreter.ArmrAppReader;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.Pipeline;

/**
 * Rules read by the interpreter: an invalid process rule and an invalid validation regex are
 * rejected, a valid input validation rule becomes the pipeline the HTTP input check runs.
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
}
