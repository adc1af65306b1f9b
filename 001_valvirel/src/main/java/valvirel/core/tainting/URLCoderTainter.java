package valvirel.core.tainting;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ArraysUtils;

/**
 * Computes taint propagation from the unencoded source string to its URL-encoded representation (and vice-versa).
 */
public final class URLCoderTainter {

  /**
   * Propagate taintData from the plain String to the encode String when called from URLEncoder.encode(String, String)
   * @param taints The taints that were present on the plain String before calling URLEncoder.encode(String, String)
   * @param plain The plain String before calling URLEncoder.encode(String, String)
   * @param encoded The plain<br>String <b>after</b> calling URLEncoder.encode(String, String)
   * @return The TaintData[] corresponding to the URLEncoder.encode(String, String) String
   * @throws UnsupportedEncodingException e
   */
  public static TaintData[] propagateTaintingFromPlainToEncode(TaintData[] taints, String plain, String encoded, final String charset) throws UnsupportedEncodingException {
    /*
    * Please note that a null TaintData[] element means no tainting associated with this String
    * character at this specific offset
    */

    // One entry per character of the encoded String
    TaintData[] result = new TaintData[encoded.length()];

    // Index used throughout this method to access the encoded String
    int e = 0;

    // For each character of the plain String to encode...
    for (int p = 0; p < plain.length(); ++p, ++e) {
      // If the character is not a special symbol
      if (encoded.charAt(e) != '%' && (encoded.charAt(e) == plain.charAt(p)
          || (encoded.charAt(e) == '+' && plain.charAt(p) == ' '))) {
        // Copy taintData from plain String to encoded String
        result[e] = taints[p];
      } else if (encoded.charAt(e) == '%') {
        /*
         * encode() modifies the String by replacing the plain String character by its percent-encoded changes
         * the length of the encoded String in such cases
         */
        final int charCount = Character.charCount(plain.codePointAt(p));
        String singlePlain = plain.substring(p, p + charCount);

        // Re-encodes the single character to learn how many encoded characters it became.
        String singleEncoded = URLEncoder.encode(singlePlain, charset);

        // For example, 'é' in UTF-8 becomes "%C3%A9", so six result entries share taints[p] and e
        // moves on by 5 plus the loop's 1.
        int singleEncodedLength = singleEncoded.length();

        // The taint of the plain character is applied to the whole percent-encoded substring

        if(taints[p] != null)
          ArraysUtils.fill(result, e, e + singleEncodedLength, taints[p]);

        // Even if taint propagation is impossible, the indices must be advanced appropriately
        e += (singleEncodedLength - 1);
        p += (charCount - 1);
      } else {
        // Any mismatch discards the partial result, so callers get null rather than a misaligned
        // array.
        return recordError("URLEncodeDecodeTaintUtils.encode() found a case that was not expected.");
      }
    }// for

    return result;
  }

  /**
   * Propagate taints from the encoded String to the decoded String when called from URLDecoder.decode(String, String)
   * @param taints The taints on the encoded String before calling URLDecoder.decode(String, String)
   * @param encoded The encoded String before calling URLDecoder.decode(String, String)
   * @param decoded The encoded String <b>after</b> calling URLDecoder.decode(String, String)
   * @return The TaintData[] corresponding to the String produced by URLDecoder.decode(String, String)
   */
  public static TaintData[] propagateTaintingFromEncodeToDecode(TaintData[] taints, String encoded, String decoded, final String charset) throws UnsupportedEncodingException {
    /*
     * Size of the decoded array is equal or smaller than the size of the encoded array
     */
    TaintData[] result = new TaintData[decoded.length()];

    // Index used throughout this method to access the encoded String
    int e = 0;

    // The loop runs over the shorter decoded string while e moves through the longer encoded
    // string.
    for (int p = 0; p < decoded.length(); ++p, ++e) {
      if (encoded.charAt(e) != '%' && (decoded.charAt(p) == encoded.charAt(e)
          || (decoded.charAt(p) == ' ' && encoded.charAt(e) == '+'))) {
        result[p] = taints[e];
      } else if (encoded.charAt(e) == '%') {
        /*
         * decode() modifies the String by replacing the percent-encoded substring by its plain character
         * changes the length of the encoded String in such cases
         */

        final int charCount = Character.charCount(decoded.codePointAt(p));
        String singlePlain = decoded.substring(p, p + charCount);

        // Each byte of the decoded character in the charset was one "%XX" escape. For example, '/'
        // gives "%2F", so three encoded characters map to one decoded character.
        final int singleEncodedLength = 3 * singlePlain.getBytes(charset).length;

        // The first tainted character in the encoded run supplies the taint, and later ones are
        // ignored.
        for (int currentEncBytePosInSource = e; currentEncBytePosInSource < e
            + singleEncodedLength; currentEncBytePosInSource++) {
          if(taints[currentEncBytePosInSource] != null) {
            /*
             * we consider the next char (decoded one) tainted if ANY of its corresponding encoded char (in
             * percent encoded form) is tainted
             */
            result[p] = taints[currentEncBytePosInSource];
            break;
          }
        }

        e += (singleEncodedLength - 1);// After the end of the for loop iteration e = previous e + (singleEncodedLength)
                                       // pointing to the first char after the percent-encoded substring
        if (charCount == 2) {
          result[p + 1] = result[p];
        }
        p += (charCount - 1);
      } else {
        return recordError("URLEncodeDecodeTaintUtils.decode() found a case that was not expected.");
      }
    }// for
    return result;
  }

  /**
   * Fails the tainting self-test when it is enabled. Otherwise it returns null silently, and
   * callers must handle that.
   */
  private static TaintData[] recordError(String description) {
    if(BuiltInSelfTest.TAINTING.isEnabled()) {
      BuiltInSelfTest.TAINTING.fail(description);
    }
    return null;
  }

}
