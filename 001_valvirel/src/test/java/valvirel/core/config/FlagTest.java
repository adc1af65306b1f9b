package valvirel.core.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class FlagTest {

    private final Map<String, String> saved = new HashMap<String, String>();

    /** Sets (or with null clears) a property, keeping its first value to put back afterwards. */
    private void set(String flag, String value) {
        if (!saved.containsKey(flag)) {
            saved.put(flag, System.getProperty(flag));
        }
        put(flag, value);
    }

    private static void put(String flag, String value) {
        if (value == null) System.clearProperty(flag); else System.setProperty(flag, value);
    }

    @After
    public void restoreProperties() {
        for (Map.Entry<String, String> e : saved.entrySet()) put(e.getKey(), e.getValue());
    }

    /** Lines the agent logger (reached by ConsoleLogger) has kept, oldest first. */
    @SuppressWarnings("unchecked")
    private static List<String> loggedLines() throws Exception {
        Object logger = Class.forName("obnonex.safezone.Logger").getMethod("getInstance").invoke(null);
        Field entries = logger.getClass().getDeclaredField("LOG_ENTRIES");
        entries.setAccessible(true);
        return new ArrayList<String>((List<String>) entries.get(logger));
    }

    @Test
    public void flagsComeOutAsTypedValuesAndBadIntegerIsRefused() {
        set(UserOptions.RULES_AUTORELOAD_INTERVAL, "7");
        set(UserOptions.RULES_AUTORELOAD_ENABLED, "TRUE");
        set(UserOptions.LOG_PROPERTY_LOG_MODE, null);
        set(DebugOptions.DISABLE_MODULES, "sql,xss");
        assertEquals(Integer.valueOf(7), Flag.getInteger(UserOptions.RULES_AUTORELOAD_INTERVAL));
        assertTrue(Flag.getBoolean(UserOptions.RULES_AUTORELOAD_ENABLED));
        assertEquals("LOCAL", Flag.getValue(UserOptions.LOG_PROPERTY_LOG_MODE));
        assertArrayEquals(new String[] {"sql", "xss"}, Flag.getArrayValue(DebugOptions.DISABLE_MODULES));

        set(UserOptions.RULES_AUTORELOAD_INTERVAL, null);
        assertEquals(Integer.valueOf(5), Flag.getInteger(UserOptions.RULES_AUTORELOAD_INTERVAL));
        set(UserOptions.RULES_AUTORELOAD_INTERVAL, "seven");
        assertNull(Flag.getInteger(UserOptions.RULES_AUTORELOAD_INTERVAL));
        assertEquals(0, Flag.getIntOrZero(UserOptions.RULES_AUTORELOAD_INTERVAL));
    }

    @Test
    public void callerDefaultIsRefusedForObnonexFlagsOnly() {
        set("valvirel.test.plain", null);
        assertEquals("x", Flag.getValue("valvirel.test.plain", "x"));
        try {
            Flag.getValue(UserOptions.LOG_PROPERTY_LOG_MODE, "x");
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void unknownObnonexFlagFailsCheckUnlessStartIsHidden() {
        set("com.obnonex.NoSuchFlag", "1");
        assertFalse(Flag.checkFlags());
        set(UserOptions.HIDE_START, "true");
        assertTrue(Flag.checkFlags());
    }

    @Test
    public void printFlagsFinalListsUserValueInOptionTable() throws Exception {
        loggedLines();
        set(UserOptions.RULES_AUTORELOAD_INTERVAL, "7");
        set("com.obnonex.PrintFlagsFinal", "true");
        Flag.checkFlags();
        List<String> lines = loggedLines();
        String expected = String.format("      INT rules.autoreload.interval%17s= 7%15s{security} %n", "", "");
        assertTrue(lines.toString(), lines.contains(expected));
    }

    @Test
    public void optionTableIsSortedByNameAndBlocksDirectLogging() throws Exception {
        ConsoleLogger.startOptionTableInfo("Test");
        ConsoleLogger.addOptionTableInfo(FlagValueType.INT, "zeta", "1", "z");
        ConsoleLogger.addOptionTableInfo(FlagValueType.BOOLEAN, "alpha", "true", "a");
        try {
            ConsoleLogger.info("direct");
            fail();
        } catch (IllegalStateException expected) {
        } finally {
            ConsoleLogger.endOptionTableInfo();
        }
        List<String> lines = loggedLines();
        List<String> last = lines.subList(lines.size() - 3, lines.size());
        assertTrue(last.toString(), last.get(0).equals("[Norvale Test]" + System.lineSeparator())
                && last.get(1).contains(" alpha ") && last.get(2).contains(" zeta "));
    }
}
