package obnonex.safezone;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The help, man page and banner texts read back through loadResource (its checksum and layout),
 * here from a class folder, not a jar, where the resource's own first match is used.
 */
public class HelpResourcesTest {

    @Test
    public void shippedTextsReadBack() {
        for (String option : new String[] { "-help", "-?", "-manpage", "-version", "-property", "-properties" }) {
            assertTrue(option, Configuration.loadResource("agenthelp.resource").contains(option));
            assertTrue(option, Configuration.loadResource("containerhelp.resource").contains(option));
        }
        assertTrue(Configuration.loadResource("manpage.resource").contains("ControllerHost"));
        assertNotNull(Configuration.loadResource("banner.resource"));
        assertNull(Configuration.loadResource("none.resource"));
    }

    @Test
    public void containerOptionsAfterAPropertyNameAreStillRead() {
        // "-property <name>": the name is the option's value, not the main class, so the "-help"
        // after it is still read and ends the run.
        assertTrue(Help.showContainerInfo(new String[] { "-property", "java.version", "-help" }));
    }
}
