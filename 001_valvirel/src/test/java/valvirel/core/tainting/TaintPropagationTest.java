package valvirel.core.tainting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Taint carried through URL encoding and decoding, by the pure mapping in URLCoderTainter.
 */
public class TaintPropagationTest {

    private static final TaintData A = new TaintData() { };
    private static final TaintData B = new TaintData() { };

    @Test
    public void decodeKeepsTaintAcrossEscapedSpaceAndPercent() throws Exception {
        // "a%20b%25c": 'a' and the "%20" tainted A, the "%25" tainted B, the rest clean.
        final String encoded = "a%20b%25c";
        final TaintData[] taints = { A, A, A, A, null, B, B, B, null };
        final TaintData[] decoded = URLCoderTainter.propagateTaintingFromEncodeToDecode(taints, encoded,
                java.net.URLDecoder.decode(encoded, "UTF-8"), "UTF-8");
        assertNotNull(decoded);
        assertArrayEquals(new TaintData[] { A, A, null, B, null }, decoded);
    }

    @Test
    public void encodeKeepsTaintOfPercentSign() throws Exception {
        // "a%b" encodes to "a%25b": the three escape characters take the taint of '%'.
        final TaintData[] encoded = URLCoderTainter.propagateTaintingFromPlainToEncode(
                new TaintData[] { null, A, B }, "a%b", java.net.URLEncoder.encode("a%b", "UTF-8"), "UTF-8");
        assertNotNull(encoded);
        assertArrayEquals(new TaintData[] { null, A, A, A, B }, encoded);
    }

    @Test
    public void encodeKeepsTaintAfterACharacterOutsideTheBmp() throws Exception {
        // U+1F600 encodes to "%F0%9F%98%80": its twelve characters take the taint of its pair.
        final String plain = "a\uD83D\uDE00b";
        final TaintData[] encoded = URLCoderTainter.propagateTaintingFromPlainToEncode(
                new TaintData[] { null, A, A, B }, plain, java.net.URLEncoder.encode(plain, "UTF-8"), "UTF-8");
        assertNotNull(encoded);
        assertArrayEquals(new TaintData[] { null, A, A, A, A, A, A, A, A, A, A, A, A, B }, encoded);
    }
}
