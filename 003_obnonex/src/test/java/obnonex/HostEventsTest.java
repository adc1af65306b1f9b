package obnonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The local security log file that the security events job appends to on each of its runs.
 */
public class HostEventsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eachRunAppendsOnlyTheEventsSinceTheLastRun() throws Exception {
        HostEvents events = HostEvents.getInstance();
        File log = new File(folder.getRoot(), "security.log");
        events.setLocalSecurityLogFile(log);
        try {
            events.triggerSecurityEvent(0L, "blocked one");
            events.triggerSecurityEvent(0L, "blocked two");
            events.writeToLogFile();
            // a directory stands where the log file should be: the append fails and the event waits for the next run
            events.setLocalSecurityLogFile(folder.newFolder("not-a-file"));
            events.triggerSecurityEvent(0L, "blocked three");
            events.writeToLogFile();
            events.setLocalSecurityLogFile(log);
            events.writeToLogFile();
        } finally {
            events.setLocalSecurityLogFile(null);
            // leave no event for the controller tests
            for (Iterator<?> queued = events.getSecurityEventsIterator(); queued.hasNext(); queued.next(), queued.remove()) {
            }
        }
        List<String> lines = Files.readAllLines(log.toPath());
        lines.removeIf(String::isEmpty);
        assertEquals(lines.toString(), 3, lines.size());
        String[] messages = {"blocked one", "blocked two", "blocked three"};
        for (int i = 0; i < 3; i++) {
            assertTrue(lines.get(i), lines.get(i).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} [+-]\\d{4} " + messages[i]));
        }
    }
}
