/*
 * Gives lexers a view of a String that reads its characters straight from the string's backing
 * storage rather than through String methods. wrap sets the bounds and taint data, then
 * resetContentFields picks one of three layouts: a char array, a Latin-1 byte array, or a byte
 * array with two bytes per char. Every reading method dispatches on that layout in the same order,
 * char array first and then the Latin-1 flag, to its own copy of the same loop. After any content
 * replacement the layout fields have to be refreshed, or reads would see the old string.
 */
package valvirel.core.lexer_new;

import valvirel.core.jaf.TaintSources;
import valvirel.core.tainting.TaintData;
import valvirel.core.utils.StringUtils;

public final class FastStringDataWrapper extends StringDataWrapper {
  protected char[] charData;
  protected byte[] byteData;
  protected boolean isLatin1Coded;

  @Override
  public final DataWrapper wrap(String dataToProcess, int startPosition, int endPosition, TaintData[] taintData,
                                TaintSources sources) {
    // Offset starts at the start of the range and modified is cleared, so a reused wrapper keeps
    // no position from its previous input.
    this.start = startPosition;
    this.offset = startPosition;

    this.end = endPosition;
    this.modified = false;

    setTaintData(taintData, sources);

    this.data = dataToProcess;
    this.resetContentFields(dataToProcess);

    return this;
  }

  /**
   * Afterwards exactly one of charData and byteData is non-null; isLatin1Coded matters only when
   * byteData is in use.
   */
  private final void resetContentFields(String dataToProcess) {
    if (StringUtils.CHAR_CODED_STRING) {
      this.charData = StringUtils.getCharValue(dataToProcess);
      this.byteData = null;
      this.isLatin1Coded = false;
    } else {
      this.charData = null;
      this.byteData = StringUtils.getByteValue(dataToProcess);
      this.isLatin1Coded = StringUtils.isLatin1Coded(dataToProcess);
    }
  }

  @Override
  public final int match(int offset, String patt) {
    int size = patt.length();
    // if patt goes outside data ?
    if (size > end - offset) {
      // Clipping size keeps every read before end. Example: data "ab" with end 2 and pattern
      // "abc": size becomes 2, both chars match, and 2 is returned, which is less than the pattern
      // length, so the caller sees a cut-off prefix rather than a full match.
      size = end - offset;
    }

    if (charData != null) {
      return matchChar(offset, patt, size);
    }
    if (isLatin1Coded) {
      return matchLatin1(offset, patt, size);
    }
    return matchUtf16(offset, patt, size);
  }

  private final int matchLatin1(int offset, String patt, int size) {
    int i = 0;
    byte[] byteData = this.byteData;

    // make raw char compare
    while (i < size) {
      if (getLatin1Char(byteData, offset + i) != patt.charAt(i)) {
        // A mismatch returns 0 when the whole pattern fitted before end. When the pattern passes
        // end, it returns the count matched, so a cut-off prefix can be told apart. A full match
        // returns size.
        return size < patt.length() ? i : 0;
      }
      i++;
    }

    // Reached only when every compared char matched; with a clipped pattern this is the count of
    // chars before end.
    return size;
  }

  private static char getLatin1Char(byte[] byteData, int i) {
    return (char) (byteData[i] & 0xff);
  }

  private final int matchUtf16(int offset, String patt, int size) {
    int i = 0;
    byte[] byteData = this.byteData;

    // make raw char compare
    while (i < size) {
      if (getUtf16Char(byteData, offset + i) != patt.charAt(i)) {
        return size < patt.length() ? i : 0;
      }
      i++;
    }

    return size;
  }

  private static char getUtf16Char(byte[] byteData, int i) {
    // i is a char index, so it is doubled to reach the first of that char's two bytes; the
    // StringUtils shift constants decide which byte is the high one.
    int offset = (i << 1);
    return (char) (((byteData[offset++] & 0xff) << StringUtils.HI_BYTE_SHIFT) |
            ((byteData[offset] & 0xff) << StringUtils.LO_BYTE_SHIFT));
  }

  private final int matchChar(int offset, String pattern, int size) {
    int i = 0;
    char[] charData = this.charData;

    // make raw char compare
    while (i < size) {
      if (charData[offset + i] != pattern.charAt(i)) {
        return size < pattern.length() ? i : 0;
      }
      i++;
    }

    return size;
  }

  @Override
  public final int matchIgnoreCase(int offset, String patt) {
    // Same clipping and return rules as match; only the comparison folds case.
    int size = patt.length();

    // if patt goes outside data ?
    if (size > end - offset) {
      size = end - offset;
    }

    if (charData != null) {
      return matchIgnoreCaseChar(offset, patt, size);
    }
    if (isLatin1Coded) {
      return matchIgnoreCaseLatin1(offset, patt, size);
    }
    return matchIgnoreCaseUtf16(offset, patt, size);
  }

   private final int matchIgnoreCaseChar(int offset, String patt, int size) {
    int i = 0;
    char[] charData = this.charData;

    // make low-case char compare
    while (i < size) {
      // Case folding uses DataWrapper.toLowerCase, which lowers only A-Z; every other char is
      // compared as it is.
      if (toLowerCase(charData[offset + i]) != toLowerCase(patt.charAt(i))) {
        return size < patt.length() ? i : 0;
      }
      i++;
    }

    return size;
  }

  private final int matchIgnoreCaseLatin1(int offset, String patt, int size) {
    int i = 0;
    byte[] byteData = this.byteData;

    // make low-case char compare
    while (i < size) {
      if (toLowerCase(getLatin1Char(byteData, offset + i)) != toLowerCase(patt.charAt(i))) {
        return size < patt.length() ? i : 0;
      }
      i++;
    }

    return size;
  }

  private final int matchIgnoreCaseUtf16(int offset, String patt, int size) {
    int i = 0;
    byte[] byteData = this.byteData;

    // make low-case char compare
    while (i < size) {
      if (toLowerCase(getUtf16Char(byteData, offset + i)) != toLowerCase(patt.charAt(i))) {
        return size < patt.length() ? i : 0;
      }
      i++;
    }

    return size;
  }

  @Override
  public final char charAt(int offset) {
    if (charData != null) {
      return charData[offset];
    }
    if (isLatin1Coded) {
      return getLatin1Char(byteData, offset);
    }
    return getUtf16Char(byteData, offset);
  }

  @Override
  public final int indexOf(char ch, int from) {
    if (charData != null) {
      return indexOfChar(ch, from);
    }
    if (isLatin1Coded) {
      return indexOfLatin1(ch, from);
    }
    return indexOfUtf16(ch, from);
  }

  /**
   * Scans from from up to this wrapper's end, not the string's length, and returns the absolute
   * index or -1.
   */
  private final int indexOfChar(char ch, int from) {
    int end = this.end;

    char[] charData = this.charData;
    while (from < end) {
      if (charData[from] == ch) {
        return from;
      }
      from++;
    }

    return -1;
  }

  private final int indexOfLatin1(char ch, int from) {
    int end = this.end;

    byte[] byteData = this.byteData;
    while (from < end) {
      if (getLatin1Char(byteData, from) == ch) {
        return from;
      }
      from++;
    }

    return -1;
  }

  private final int indexOfUtf16(char ch, int from) {
    int end = this.end;
    byte[] byteData = this.byteData;

    while (from < end) {
      if (getUtf16Char(byteData, from) == ch) {
        return from;
      }
      from++;
    }

    return -1;
  }

  @Override
  public final int hashCode() {
    if (charData != null) {
      return hashCodeChar();
    }
    if (isLatin1Coded) {
      return hashCodeLatin1();
    }
    return hashCodeUtf16();
  }

  /**
   * The hash uses only the lowered first char and the length of the range, which agrees with
   * equals, since equals folds case the same way and compares lengths first. Shifts bind looser
   * than subtraction, and Java uses only the low five bits of a shift count. Example: 'b' or 'B'
   * (98) with 3 chars left gives 98 << 3 = 784, then << 1 = 1568.
   */
  private final int hashCodeChar() {
    int offset = this.offset;
    char ch = charData[offset];
    int res = toLowerCase(ch);

    return res << this.end - offset << res - 97;
  }

  private final int hashCodeLatin1() {
    int offset = this.offset;
    char ch = getLatin1Char(byteData, offset);
    int res = toLowerCase(ch);

    return res << this.end - offset << res - 97;
  }

  private final int hashCodeUtf16() {
    int offset = this.offset;
    char ch = getUtf16Char(byteData, offset);
    int res = toLowerCase(ch);

    return res << this.end - offset << res - 97;
  }

  @Override
  public final boolean equals(Object o) {
    if (o == this) {
      return true;
    }

    if ((o instanceof DataWrapper)) {
      int offset = this.offset;
      int end = this.end;
      DataWrapper other = (DataWrapper) o;
      // Both sides are compared over offset..end only, case-insensitively. The other wrapper is
      // read through charAt, so any DataWrapper subclass can be compared.
      if (end - offset != other.available()) {
        return false;
      }

      if (charData != null) {
        return equalsChar(other, offset, end);
      }
      if (isLatin1Coded) {
        return equalsLatin1(other, offset, end);
      }
      return equalsUtf16(other, offset, end);
    }

    return false;
  }

  private final boolean equalsChar(DataWrapper other, int offset, int end) {
    int otherOffset = other.offset;
    char[] charData = this.charData;

    while (offset < end) {
      if (toLowerCase(charData[offset]) != toLowerCase(other.charAt(otherOffset))) {
        return false;
      }

      offset++;
      otherOffset++;
    }

    return true;
  }

  private final boolean equalsLatin1(DataWrapper other, int offset, int end) {
    int otherOffset = other.offset;
    byte[] byteData = this.byteData;

    while (offset < end) {
      if (toLowerCase(getLatin1Char(byteData, offset)) != toLowerCase(other.charAt(otherOffset))) {
        return false;
      }

      offset++;
      otherOffset++;
    }

    return true;
  }

  private final boolean equalsUtf16(DataWrapper other, int offset, int end) {
    int otherOffset = other.offset;
    byte[] byteData = this.byteData;

    while (offset < end) {
      if (toLowerCase(getUtf16Char(byteData, offset)) != toLowerCase(other.charAt(otherOffset))) {
        return false;
      }

      offset++;
      otherOffset++;
    }

    return true;
  }

  @Override
  public void replace(int length, String replacement) {
    super.replace(length, replacement);
    // super.replace may put a new string into data, and without this the cached arrays would keep
    // pointing at the old content.
    this.resetContentFields(this.data);
  }
}
