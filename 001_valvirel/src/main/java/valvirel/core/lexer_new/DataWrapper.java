package valvirel.core.lexer_new;

import valvirel.core.config.Flag;
import valvirel.core.jaf.TaintSources;
import valvirel.core.tainting.TaintData;

/**
 * A window [start, end) over lexed data, with offset as the parse cursor and optional per-position
 * taint entries.
 */
public abstract class DataWrapper implements Cloneable {
  private static final boolean USE_FAST_STRING_LEXING = Flag.getBoolean("com.obnonex.FastStringLexing");

  /**
   * This field will contain the value from the beginning of the current data.
   */
  public int start;
  /**
   * This field should point to the current position in the parsing.
   */
  public int offset;
  /**
   * This field should point to the current end of data.
   */
  public int end;

  // will track sources of tainting of current data
  private TaintSources sources;
  // will indicate for every data position in current data the taint data info
  private TaintData[] taintData;

  boolean modified;
    
  public final void moveOffset(int amount) {
    offset += amount;
  }

  public final int available() {
    return end - offset;
  }

  public final void setBounds(int start, int end, int offset) {
    this.start = start;
    this.offset = offset;
    this.end = end;
  }

  public final TaintData[] getTaintData() {
    return taintData;
  }

  protected final void setTaintData(TaintData[] taintData, TaintSources sources) {
    this.sources = sources;
    this.taintData = taintData;
  }

  /**
   * Returns null when there is no taint array, pos is past its end, or the entry's source is not
   * in the current sources. Taint from untracked sources is ignored.
   */
  protected final TaintData getTaintData(int pos) {
    if ((taintData == null) || (taintData.length <= pos)) {
      return null;
    }

    TaintData data = this.taintData[pos];

    if (data == null) {
      return null;
    }

    // When the array is set, sources must be non-null too, or this line throws.
    return this.sources.contains(data.source) ? data : null;
  }

  /**
   * Checks current data if marked as tainted at the specified position.
   *
   * @param pos Possible position in the range from 0 to {@link #end} - 1.
   */
  public boolean isTainted(int pos) {
    return getTaintData(pos) != null;
  }

  public final TaintSources getSources() {
    return this.sources;
  }

  // rebuilds the taint data after removedLength entries at offset were replaced by insertedLength entries
  final void shiftTaintData(int removedLength, int insertedLength, int newLength) {
    if (taintData == null) {
      return;
    }

    // The head [start, offset) moves to index 0. The inserted gap stays null, meaning untainted.
    // Example: start 0, offset 2, end 6, removed 1, inserted 3, newLength 8 gives head 0..1, gap
    // 2..4, and tail 3..5 moved to 5..7.
    TaintData[] shifted = new TaintData[newLength];
    int headLength = offset - start;
    System.arraycopy(taintData, start, shifted, 0, headLength);

    int tailStart = offset + removedLength;
    int tailLength = end - tailStart;
    System.arraycopy(taintData, tailStart, shifted, headLength + insertedLength, tailLength);

    setTaintData(shifted, sources);
  }

  public abstract int match(int offset, String s);

  public abstract int matchIgnoreCase(int offset, String s);

  public abstract char charAt(int offset);

  public abstract int indexOf(char c, int from);

  public abstract int lastIndexOf(String s, int from);

  public abstract boolean startsWith(String s, int offset);

  @Override
  public abstract int hashCode();

  @Override
  public abstract boolean equals(Object o);

  /**
   * ASCII only. Chars at or above 'a' are returned as they are. Below that, the unsigned char cast
   * wraps anything under 'A' to a large value, so only 'A'..'Z' get +32.
   */
  final int toLowerCase(char c) {
    if (c >= 'a') {
      return c;
    }

    if ((char) (c - 65) < '\032') {
      return c + 32;
    }

    return c;
  }

  @Override
  public DataWrapper clone() {
    try {
      // The copy is shallow: the taint array and sources are shared with the original.
      return (DataWrapper) super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError("Error copying data wrapper");
    }
  }

  /*
    CONTENT REPLACING
   */
  public abstract void replace(int length, String s);
  
  public void insert(String s) {
    replace(0, s);
  }
  
  public abstract String toString(int start, int end);

  public String getLexedData() {
    return toString(this.start, this.end);
  }

  public static StringDataWrapper newStringDataWrapper() {
    if (USE_FAST_STRING_LEXING) {
      return new FastStringDataWrapper();
    } else {
      return new StringDataWrapper();
    }
  }

  /**
   * True when exactly one of the two positions is tainted, meaning a taint boundary lies between
   * them.
   */
  public final boolean checkTaintedBounds(int pos1, int pos2) {
    return this.isTainted(pos1) != this.isTainted(pos2);
  }
  
  /**
   * False when there is no taint array, even if the range is non-empty.
   */
  public final boolean checkAtLeastOneTainted(int from, int to) {
    return this.getTaintData() != null &&
            this.findFirstIndex(from, to, true) >= 0;
  }

  /**
   * With a taint array and an empty range (from >= to), this returns true.
   */
  public final boolean checkFullyTainted(int from, int to) {
    return this.getTaintData() != null &&
            this.findFirstIndex(from, to, false) == -1;
  }
  
  /**
   * Returns the first index in [from, to) whose taint state equals shouldFind, or -1 when there is
   * none.
   */
  private int findFirstIndex(int from, int to, boolean shouldFind) {
    int i = from;
    
    while (i < to) {
      if (shouldFind == this.isTainted(i)) {
        return i;
      }
      i++;
    }
    
    return -1;
  }

  public String debugString() {
    return this.getClass().getSimpleName() + "={" +
            "modified:" + modified + ", " +
            "start:" + start + ", " +
            "offset:" + offset + ", " +
            "end:" + end + ", " +
            "data_start_end:" + toString(start, end) +
            "}";
  }
}
