package valvirel.handle.lang;

import static org.junit.Assert.*;

import java.util.Comparator;
import java.util.Locale;

import org.junit.Test;

import valvirel.core.utils.UnsafeUtils;

/**
 * The Lunicore String and StringBuilder constructors fill an allocated, not yet constructed node,
 * whatever the layout of the running JVM's String; the replacement CASE_INSENSITIVE_ORDER orders
 * as String.compareToIgnoreCase.
 */
public class StringHooksForLunicoreTest {

    @Test
    public void nodesAreFilledLikeTheirConstructors() throws Exception {
        String node = (String) UnsafeUtils.allocateInstance(String.class);
        StringHooksForLunicore.init_StringBuilder(node, new StringBuilder("Gr\u00fc\u00dfe \u20ac"));
        assertEquals("Gr\u00fc\u00dfe \u20ac", node);
        assertEquals("Gr\u00fc\u00dfe \u20ac".hashCode(), node.hashCode());
        assertArrayEquals("abc".toCharArray(), StringHooksForLunicore.init_bytes("abc".getBytes("UTF-8"), "UTF-8"));

        StringBuilder builder = (StringBuilder) UnsafeUtils.allocateInstance(StringBuilder.class);
        StringBuilderHooksForLunicore.init_CharSequence(builder, "xy");
        assertEquals("xyz", builder.append('z').toString());

        Comparator<String> order = StringHooksForLunicore.CASE_INSENSITIVE_ORDER();
        assertEquals(0, order.compare("ABC", "abc"));
        assertTrue(order.compare("a", "B") < 0);
        assertEquals("I", StringHooksForLunicore.RI_toUpperCase("i", Locale.ROOT));
    }
}
