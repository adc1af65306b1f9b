package valvirel.core.tainting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * Runs on a JVM whose String and builder classes are not rewritten, so the hash code is read
 * through TaintStore.hashCode as the rewritten String.hashCode would.
 */
public class TaintStoreTest
{
    private static TaintData[] taints(int length)
    {
        TaintData[] taints = new TaintData[length];
        Arrays.fill(taints, new TaintData(TaintData.Source.SERVLET, "test"));
        return taints;
    }

    @Test
    public void taintedStringKeepsItsHashCodeAndClears()
    {
        String string = new String("user input".toCharArray());
        int hash = string.hashCode();
        TaintData[] taints = taints(string.length());

        TaintStore.IMPL.setTaintData(string, taints, true);
        assertTrue(TaintStore.IMPL.isTainted(string));
        assertSame(taints, TaintStore.IMPL.getTaintData(string));
        int marker = UnsafeUtils.getInt(string, StringUtils.STRING_HASH_OFFSET);
        assertEquals(hash, TaintStore.IMPL.hashCode(string, marker));

        TaintStore.IMPL.setTaintData(string, null, true);
        assertFalse(TaintStore.IMPL.isTainted(string));
        assertEquals(hash, string.hashCode());
    }

    @Test
    public void hashedStringStaysUntaintedUnlessAllowed()
    {
        String string = new String("hashed".toCharArray());
        string.hashCode();
        TaintStore.IMPL.setTaintData(string, taints(string.length()), false);
        assertFalse(TaintStore.IMPL.isTainted(string));
    }

    @Test
    public void equalStringsDoNotShareTaint()
    {
        String tainted = new String("same".toCharArray());
        String plain = new String("same".toCharArray());
        TaintStore.IMPL.setTaintData(tainted, taints(4), true);
        assertTrue(TaintStore.IMPL.isTainted(tainted));
        assertFalse(TaintStore.IMPL.isTainted(plain));
        assertNull(TaintStore.IMPL.getTaintData(plain));
    }

    @Test
    public void buildersKeepTaintWithoutChangingTheirContent()
    {
        // Capacity 0 and 1 leave no room for the tail, so the value array has to grow first.
        for (int capacity : new int[] {0, 1, 5, 16, 88}) {
            StringBuilder builder = new StringBuilder(capacity).append("test");
            StringBuffer buffer = new StringBuffer(capacity).append("\u20AC\u20AC");
            TaintData[] taints = taints(4);

            TaintStore.IMPL.setTaintData(builder, taints);
            TaintStore.IMPL.setTaintData(buffer, taints);
            assertSame(taints, TaintStore.IMPL.getTaintData(builder));
            assertSame(taints, TaintStore.IMPL.getTaintData(buffer));
            assertEquals("test", builder.toString());
            assertEquals("\u20AC\u20AC", buffer.toString());

            TaintStore.IMPL.setTaintData(buffer, null);
            assertFalse(TaintStore.IMPL.isTainted(buffer));
            assertTrue(TaintStore.IMPL.isTainted(builder));
        }
    }
}
