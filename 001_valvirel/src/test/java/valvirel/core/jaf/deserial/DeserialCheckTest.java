package valvirel.core.jaf.deserial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;

import org.junit.BeforeClass;
import org.junit.Test;

import renlera.api.marshal.ArmrMarshal;
import renlera.impl.interpreter.ArmrAppReader;
import valvirel.core.jaf.ArmrRuleToLegacyRule;
import valvirel.core.jaf.InstalledRuleSets;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.handle.jaf.deserial.DeserialHandle;
import valvirel.handle.jaf.deserial.GuestDeserialFilterInputStream;

/**
 * An ARMR marshal rule (rce, dos, protect) joined into the active rule set refuses privileged calls
 * made while an object is deserialized, and streams or hashCode storms over the limits. Reads run
 * in the backend's boundary as DeserialTrampolineImpl runs them (its Tainter reaches Environment).
 */
public class DeserialCheckTest {

    private static final DeserialBackend BACKEND = DeserialBackend.getBackend();
    private static final String EXEC = "java.lang.Runtime.exec()";

    /** Makes the privileged call that the Runtime.exec hook makes, from its own readObject. */
    static class Gadget implements Serializable {
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            DeserialHandle.checkAccess(EXEC);
        }
    }

    @BeforeClass
    public static void installRule() throws Exception {
        InstalledRuleSets.get(RuleType.NETWORK_DNS);
        String text = "app(\"deserial-test\"):\n  requires(version: ARMR/2.2)\n  marshal(\"m\"):\n"
                + "    deserialize(java)\n    rce()\n    dos()\n    protect()\n  endmarshal\nendapp\n";
        RuleSet[] active = new RuleSet[RuleType.CACHED_VALUES.length];
        for (RuleType type : RuleType.CACHED_VALUES) {
            active[type.ordinal()] = RuleSet.getJvcRuleSet(type);
        }
        ArmrRuleToLegacyRule.transfer((ArmrMarshal) new ArmrAppReader(
                new LineNumberReader(new StringReader(text)), text.length()).readApp().getRuleIterator().next(), active);
        assertTrue(BACKEND.isSystemRuleEnabled() && BACKEND.isDoSRuleEnabled());
    }

    /** Reads o back inside the deserialization boundary, counting its bytes if asked. */
    private static Object readBack(Object o, boolean counted) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        InputStream in = new ByteArrayInputStream(bytes.toByteArray());
        ObjectInputStream ois = new ObjectInputStream(counted ? new GuestDeserialFilterInputStream(in, BACKEND) : in);
        BACKEND.boundaryEntered();
        try {
            return ois.readObject();
        } finally {
            BACKEND.boundaryExited();
        }
    }

    @Test
    public void privilegedCallWhileDeserializingIsRefused() throws Exception {
        assertEquals("plain", readBack("plain", false));
        try {
            readBack(new Gadget(), false);
            fail();
        } catch (IOException expected) { }
        DeserialHandle.checkAccess(EXEC); // outside deserialization the call is allowed
    }

    @Test
    public void streamOverTheByteLimitIsRefused() throws Exception {
        try {
            readBack(new byte[(int) DeserialAccessController.getMaxBytesLimit()], true);
            fail();
        } catch (IOException expected) { }
    }

    @Test
    public void hashCodeCallsPastTheLimitAreRefused() {
        int limit = DeserialAccessController.getMaxInvocationsLimit(), calls = 0;
        BACKEND.boundaryEntered();
        try {
            for (; calls <= 2 * limit; calls++) {
                BACKEND.hashCodeInvoked("java.util.HashMap.hashCode()");
            }
        } catch (Exception e) {
            assertTrue(e instanceof IOException);
        } finally {
            BACKEND.boundaryExited();
        }
        // the first call starts the count and call n is checked against n - 1
        assertEquals(limit + 1, calls);
    }
}
