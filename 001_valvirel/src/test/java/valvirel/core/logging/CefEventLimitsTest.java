package valvirel.core.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.impl.interpreter.ArmrAppReader;

/**
 * The per-rule event limits are read from their flags once, when CefEventLimits is initialised,
 * and other tests of this JVM have done that without them; so the limits run in a JVM of their
 * own, started with the flags, and report back what they decided.
 */
public class CefEventLimitsTest {

    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();

    /** In the started JVM: asks about rules a and b (null: clear a), prints '.' passed, 'x' over. */
    public static void main(String[] args) throws Exception {
        String text = "app(\"shop\"):\n  requires(version: ARMR/2.2)\n"
                + "  dns(\"a\"):\n    lookup(\"a.example\")\n    protect()\n  enddns\n"
                + "  dns(\"b\"):\n    lookup(\"b.example\")\n    protect()\n  enddns\nendapp\n";
        ArmrRuleIterator it = new ArmrAppReader(new LineNumberReader(new StringReader(text)), text.length())
                .readApp().getRuleIterator();
        ArmrRule a = it.next(), b = it.next();
        FileSystemLogger.initialiseLogConfig();
        StringBuilder out = new StringBuilder();
        for (ArmrRule rule : new ArmrRule[] {a, a, a, a, b, null, a}) {
            if (rule == null) {
                CefEventLimits.clear(a);
            } else {
                out.append(CefEventLimits.isAboveLimit(rule) ? 'x' : '.');
            }
        }
        System.out.print(out);
    }

    @Test
    public void repeatsOverTheLimitAreHeldBackWithOneNoticeWhileOtherRulesPass() throws Exception {
        File log = new File(dir.getRoot(), "security.log");
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dcom.obnonex.MaxEventsPerRule=2",
                "-Dcom.obnonex.MaxEventsDelay=3600", "-Dcom.obnonex.log.file=" + log, getClass().getName())
                .redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = child.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        }
        assertEquals(out.toString("UTF-8"), 0, child.waitFor());
        // a: two pass, the third starts the hour of rest, the fourth falls in it; b counts apart;
        // clearing a gives it a fresh count
        assertEquals("..xx..", out.toString("UTF-8"));
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(lines.toString(), 1, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("CEF:0\\|ARMR:shop\\|shop\\|2\\.2\\|a\\|Execute Rule\\|Low\\|.* act=protect "
                + "msg=Events count reached 2 threshold\\. Events delivery will resume after 3600 seconds\\."));
    }
}
