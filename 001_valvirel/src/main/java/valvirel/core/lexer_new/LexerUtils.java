/*
 * Character helpers for lexers; skipWhitespace returns the first non-whitespace index before the
 * wrapper's end, or end itself.
 */
package valvirel.core.lexer_new;

import sylara.unsafe.Inaccessible;

import valvirel.core.utils.StringUtils;

@Inaccessible
public final class LexerUtils {
  public static int skipWhitespace(DataWrapper dataWrapper, int i) {
    int end = dataWrapper.end;

    while (i < end) {
      if (!isWhitespace(dataWrapper, i)) {
        return i;
      }
      i++;
    }
    return i;
  }

  public static boolean isWhitespace(DataWrapper dataWrapper, int i) {
    return StringUtils.isWhitespace(dataWrapper.charAt(i));
  }

  public static boolean isAsciiLetter(char ch) {
    // Unsigned char wraparound lets one compare check each range: ch - 'a' below 26 for lowercase,
    // ch - 'A' below 26 for uppercase.
    return (char) (ch - 97) < '\032' || (char) (ch - 65) < '\032';
  }
}
