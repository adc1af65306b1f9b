/*
 * Wraps a string range [start, end) with a cursor at offset, giving the lexers prefix matching,
 * searching, case-insensitive comparison and in-place text replacement.
 */
package valvirel.core.lexer_new;

import valvirel.core.jaf.TaintSources;
import valvirel.core.tainting.TaintData;

public class StringDataWrapper extends DataWrapper {

    protected String data;

    public DataWrapper wrap(String data, TaintData[] taintData, TaintSources taintSources) {
        return wrap(data, 0, data.length(), taintData, taintSources);
    }

    public DataWrapper wrap(String data, int start, int end, TaintData[] taintData, TaintSources taintSources) {
        // Rewrapping resets the cursor to start and clears modified.
        this.start = this.offset = start;
        this.end = end;
        this.modified = false;
        setTaintData(taintData, taintSources);
        this.data = data;
        return this;
    }

    @Override
    public int match(int offset, String str) {
        // Only characters before end are compared: the result is the full length on a match, 0 on
        // a mismatch when the whole string fit, and otherwise the count matched before the range
        // ran out, e.g. "<!-" at the end against "<!--" gives 3.
        int len = Math.min(str.length(), end - offset);
        for (int i = 0; i < len; i++) {
            if (this.data.charAt(offset + i) != str.charAt(i)) {
                return len < str.length() ? i : 0;
            }
        }
        return len;
    }

    @Override
    public int matchIgnoreCase(int offset, String str) {
        // Same counting as match, with both characters lowercased first.
        int len = Math.min(str.length(), end - offset);
        for (int i = 0; i < len; i++) {
            if (toLowerCase(this.data.charAt(offset + i)) != toLowerCase(str.charAt(i))) {
                return len < str.length() ? i : 0;
            }
        }
        return len;
    }

    @Override
    public char charAt(int index) {
        return this.data.charAt(index);
    }

    @Override
    public int indexOf(char ch, int fromIndex) {
        return this.data.indexOf(ch, fromIndex);
    }

    @Override
    public int lastIndexOf(String str, int fromIndex) {
        return this.data.lastIndexOf(str, fromIndex);
    }

    @Override
    public boolean startsWith(String prefix, int offset) {
        return this.data.startsWith(prefix, offset);
    }

    @Override
    public int hashCode() {
        // Wrappers that compare equal share the lowercased first character and the length, so they
        // hash alike.
        int first = toLowerCase(this.charAt(offset));
        return first << (end - offset) << (first - 'a');
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof DataWrapper) {
            int thisIndex = offset;
            int itemEnd = end;
            int len = itemEnd - thisIndex;

            DataWrapper other = (DataWrapper) o;
            // Lengths must agree before characters are compared case-insensitively, each side from
            // its own offset.
            if (len != other.available()) {
                return false;
            }

            int otherIndex = other.offset;
            while (thisIndex < itemEnd) {
                if (toLowerCase(this.charAt(thisIndex)) != toLowerCase(other.charAt(otherIndex))) {
                    return false;
                }
                otherIndex++;
                thisIndex++;
            }

            return true;
        }

        return false;
    }

    @Override
    public void replace(int length, String replacement) {
        StringBuilder sb = new StringBuilder();
        // Text before start and after end is dropped; e.g. "abcXYZdef" with start 0, cursor 3 and
        // replace(3, "Q") becomes "abcQdef", and offset - start, 3, is still the cursor's place
        // because the prefix is copied unchanged.
        sb.append(this.data, start, offset);
        sb.append(replacement);
        sb.append(this.data, offset + length , end);
        String data = sb.toString();

        shiftTaintData(length, replacement.length(), data.length());
        setBounds(0, data.length(), offset - start);
        this.data = data;
        this.modified = true;
    }

    @Override
    public String toString(int start, int end) {
        return this.data.substring(start, end);
    }

    @Override
    public String toString() {
        return this.data.substring(start, end);
    }

}
