package valvirel.core.tainting;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import valvirel.core.trampolines.URLCoderTrampoline;

/**
 * The JDK encodes or decodes; URLCoderTainter maps the taint of each character onto the result.
 * An unchanged string comes back as the same, still tainted, object.
 */
public final class CommonURLCoderTrampolineImpl extends URLCoderTrampoline {

    @Override
    protected String encodeImpl(String s, String enc) throws UnsupportedEncodingException {
        final String encoded = URLEncoder.encode(s, enc);
        final TaintData[] taints = TaintBackend.getTaintData(s);
        if (taints == null || encoded == s) {
            return encoded;
        }
        return tainted(encoded, URLCoderTainter.propagateTaintingFromPlainToEncode(
                TaintBackend.resize(taints, s.length()), s, encoded, enc));
    }

    @Override
    protected String decodeImpl(String s, String enc) throws UnsupportedEncodingException {
        final String decoded = URLDecoder.decode(s, enc);
        final TaintData[] taints = TaintBackend.getTaintData(s);
        if (taints == null || decoded == s) {
            return decoded;
        }
        return tainted(decoded, URLCoderTainter.propagateTaintingFromEncodeToDecode(
                TaintBackend.resize(taints, s.length()), s, decoded, enc));
    }

    /**
     * Null taints mean the mapping failed; the result is then returned untainted.
     */
    private static String tainted(String result, TaintData[] taints) {
        return taints == null ? result : TaintBackend.newTaintedString(result, taints);
    }
}
