package valvirel.core.armr.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.impl.core.InvalidArmrAppException;
import renlera.impl.interpreter.ArmrAppReader;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.logging.CefEvent;

/**
 * Filesystem rules read by the interpreter and held by their storage decide what the file hooks
 * (FileTrampolineImpl, the stream backends) are told: may this path be read, may it be written.
 * ArmrRules.addRule and the hooks reach Environment, so the storage is filled and asked directly.
 */
public class FileSystemRuleTest {

    private final List<String> reported = new ArrayList<>();

    private final FileSystemRuleStorage storage = new FileSystemRuleStorage(new ArmrLogger() {
        @Override
        public CefEvent buildRuleExecutionEvent(ArmrActionableRule rule, String msg, boolean isActionable) {
            reported.add(rule.getRuleName() + ": " + msg);
            return super.buildRuleExecutionEvent(rule, msg, isActionable);
        }
    });

    private static String rule(String name, String declaration, String action) {
        return "  filesystem(\"" + name + "\"):\n    " + declaration + "\n    " + action + "\n  endfilesystem\n";
    }

    private void load(String rules) throws IOException {
        String text = "app(\"demo\"):\n  requires(version: ARMR/2.2)\n" + rules + "endapp\n";
        ArmrRuleIterator it = new ArmrAppReader(new LineNumberReader(new StringReader(text)), text.length())
                .readApp().getRuleIterator();
        while (it.hasNext().toBoolean()) {
            assertTrue(storage.addRule((ArmrFileSystem) it.next()));
        }
    }

    @Test
    public void readOfDeniedFolderIsRefusedAndDetectedWriteOnlyReported() throws IOException {
        load(rule("secret", "read(\"/srv/app/secret\")", "protect()")
                + rule("logs", "write(\"/srv/app/logs\")", "detect(log: on)"));
        assertFalse(storage.canReadTo("/srv/app/secret/key.txt"));
        assertTrue(storage.canReadTo("/srv/app/public/index.html"));
        assertTrue(storage.canWriteTo("/srv/app/secret/key.txt"));
        assertTrue(storage.canWriteTo("/srv/app/logs/app.log"));
        assertEquals("[secret: read operation, logs: write operation]", reported.toString());
    }

    @Test
    public void deepestPathWinsAndProtectOutranksAllowOnTheSamePath() throws IOException {
        load(rule("all", "read(\"/data\")", "protect(log: off)")
                + rule("pub", "read(\"/data/pub\")", "allow(log: off)")
                + rule("tmp-open", "write(\"/data/tmp\")", "allow(log: off)")
                + rule("tmp-shut", "write(\"/data/tmp\")", "protect(log: off)"));
        assertTrue(storage.canReadTo("/data/pub/a.txt"));
        assertFalse(storage.canReadTo("/data/other.txt"));
        // a rule holds only up to a separator: "/data" does not cover "/database"
        assertTrue(storage.canReadTo("/database/a.txt"));
        assertFalse(storage.canWriteTo("/data/tmp/x"));
        assertTrue(reported.isEmpty());
    }

    @Test
    public void wildcardsStayInOneFolderAndBareNamesOrExtensionsMatchAnywhere() throws IOException {
        load(rule("conf", "read(\"/etc/*.conf\")", "protect(log: off)")
                + rule("keys", "read(\".pem\", \"id_rsa\")", "protect(log: off)"));
        assertFalse(storage.canReadTo("/etc/app.conf"));
        assertTrue(storage.canReadTo("/etc/app/b.conf"));
        assertFalse(storage.canReadTo("/etc/my.app.conf"));
        assertTrue(storage.canReadTo("/etc/a.b/c.conf"));
        assertFalse(storage.canReadTo("/home/u/certs/site.pem"));
        assertFalse(storage.canReadTo("/home/u/.ssh/id_rsa"));
        assertTrue(storage.canReadTo("/home/u/.ssh/id_rsa.pub"));
    }

    @Test
    public void rejectsInvalidFilesystemRules() throws IOException {
        String[][] cases = {{"read(\"/a\")\n    write(\"/b\")", "protect()", "only one of \"read\" or \"write\""},
                {"input(http)", "protect()", "requires one of \"read\", \"write\" or \"traversal\""},
                {"read(\"/a\")\n    traversal(relative)", "protect()", "\"traversal\" cannot be combined with \"read\""},
                {"read()", "protect()", "\"read\" declaration requires at least one path"},
                {"read(\"/a\")", "correct()", "\"correct\" is not a recognized declaration"}};
        for (String[] c : cases) {
            try {
                load(rule("bad", c[0], c[1]));
                fail(c[0]);
            } catch (InvalidArmrAppException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[2]));
            }
        }
    }
}
