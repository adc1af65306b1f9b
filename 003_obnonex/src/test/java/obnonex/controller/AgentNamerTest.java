package obnonex.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import obnonex.controller.messages.ContainerFingerprint;

/**
 * How the agent name sent in the container fingerprint is chosen from the user and legacy flags.
 */
public class AgentNamerTest {

    private static final String[] FLAGS = {"com.obnonex.agent.name", "com.obnonex.jvc.autoname",
            "com.obnonex.jvc.autoname.prefix", "com.obnonex.jvc.name", "com.obnonex.jvm.autoname", "com.obnonex.jvm.name"};

    private final Map<String, String> saved = new HashMap<String, String>();

    @Before
    public void saveFlags() {
        for (String flag : FLAGS) {
            saved.put(flag, System.getProperty(flag));
        }
        clearFlags();
    }

    private static void clearFlags() {
        for (String flag : FLAGS) {
            System.clearProperty(flag);
        }
    }

    @After
    public void restoreFlags() {
        for (String flag : FLAGS) {
            if (saved.get(flag) == null) {
                System.clearProperty(flag);
            } else {
                System.setProperty(flag, saved.get(flag));
            }
        }
    }

    @Test
    public void userNameWinsOverLegacyFlagsEvenConflictingOnes() {
        System.setProperty("com.obnonex.agent.name", "shop-1");
        System.setProperty("com.obnonex.jvc.name", "legacy");
        System.setProperty("com.obnonex.jvc.autoname", "true");
        assertEquals("shop-1", AgentNamer.makeAgentName());
    }

    @Test
    public void jvcAutonameIsTheCleanedPrefixAndTimeAndReachesTheContainerFingerprint() {
        System.setProperty("com.obnonex.jvc.autoname", "TRUE");
        System.setProperty("com.obnonex.jvc.autoname.prefix", "my-app! 2_x");
        System.setProperty("com.obnonex.jvm.name", "vm");
        long before = System.currentTimeMillis();
        String name = AgentNamer.makeAgentName();
        long after = System.currentTimeMillis();

        assertTrue(name, name.startsWith("myapp2_xts"));
        long millis = Long.parseLong(name.substring("myapp2_xts".length()));
        assertTrue(name, before <= millis && millis <= after);
        assertEquals(name, new ContainerFingerprint().getAgentName());
    }

    @Test
    public void jvmNameIsTheFallbackAndNothingGivesAnEmptyUnsavedName() {
        System.setProperty("com.obnonex.jvc.autoname", "false");
        System.setProperty("com.obnonex.jvm.name", "vm");
        assertEquals("vm", AgentNamer.makeAgentName());
        assertEquals("vm", new ContainerFingerprint().getAgentName());

        clearFlags();
        assertEquals("", AgentNamer.makeAgentName());
        assertNull(new ContainerFingerprint().getAgentName());
    }

    @Test
    public void nameWithAutonameSetTrueIsRefusedButWithAutonameFalseIsKept() {
        System.setProperty("com.obnonex.jvc.name", "legacy");
        System.setProperty("com.obnonex.jvc.autoname", "false");
        assertEquals("legacy", AgentNamer.makeAgentName());

        clearFlags();
        System.setProperty("com.obnonex.jvm.name", "vm");
        System.setProperty("com.obnonex.jvm.autoname", "true");
        try {
            AgentNamer.makeAgentName();
            fail("conflicting JVM name flags accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("com.obnonex.jvm.name"));
        }
    }
}
