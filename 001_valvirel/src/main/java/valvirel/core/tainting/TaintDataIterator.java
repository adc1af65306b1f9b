/*
 * Walks the per-character taint array of a String or StringBuilder and yields one TaintData per
 * run of adjacent characters that share the same entry. findNext scans forward from endIndex,
 * records the run's bounds and stores it in nextData, which hasNext and next share, so runs come
 * out in order. After each run is returned, getStartIndex, getEndIndex and getSubsequence describe
 * it, with an exclusive end.
 */
package valvirel.core.tainting;

import java.util.Iterator;
import java.util.NoSuchElementException;

import valvirel.core.jaf.TaintSources;

public class TaintDataIterator implements Iterator<TaintData> {
    /**
     * Shared instance with null taint data, so findNext returns false at once, hasNext is false
     * and next throws.
     */
    private static final TaintDataIterator NO_TAINT_ITERATOR = new TaintDataIterator(null, null, null);

    public static TaintDataIterator iterator(String string, TaintSources sources) {
        TaintData[] taintData = TaintBackend.getTaintData(string);
        if (taintData == null) {
            return NO_TAINT_ITERATOR;
        }
        return new TaintDataIterator(taintData, string, sources);
    }

    public static TaintDataIterator iterator(StringBuilder string, TaintSources sources) {
        TaintData[] taintData = TaintBackend.getTaintData(string);
        if (taintData == null) {
            return NO_TAINT_ITERATOR;
        }
        return new TaintDataIterator(taintData, string, sources);
    }

    private TaintData[] taintData;
    private CharSequence charSequence;
    private int startIndex = 0;
    private int endIndex = 0;
    private int length;
    private TaintSources sources;
    private TaintData nextData;

    private TaintDataIterator() {
        this.taintData = new TaintData[0];
        this.charSequence = null;
    }

    private TaintDataIterator(TaintData[] taintData, CharSequence charSequence, TaintSources sources) {
        this.taintData = taintData;
        this.charSequence = charSequence;
        this.sources = sources;
        if (taintData != null) {
            int strLength = this.charSequence.length();
            // Only positions covered by both arrays are scanned; e.g. a 16-slot taint array on a
            // 5-char builder gives length 5.
            this.length = taintData.length < strLength ? taintData.length : strLength;
        }
    }

    @Override
    public boolean hasNext() {
        if (nextData != null) {
            return true;
        }
        return findNext();
    }

    private boolean findNext() {
        if (taintData == null) {
            return false;
        }
        TaintData current = null;
        int index = endIndex;
        TaintData value;
        for (; index < length; index++) {
            value = taintData[index];
            if (value == current) {
                // No change of taint state
                continue;
            }
            // An entry from a source outside sources neither starts nor ends a run, so it is
            // absorbed into the open run. E.g. A,A,B(rejected),null yields run A with start 0 and
            // end 3. Null entries end a run but never start one.
            if (value == null || sources.contains(value.source)) {
                // Valid change of taint state
                if (current != null) {
                    // End of the current run
                    endIndex = index;
                    return true;
                }
                current = value;
                startIndex = index; // Update start of substring
                nextData = current;
            }
        }
        // Reached the EOS
        endIndex = index;
        // Clearing the array makes later findNext calls return false, and getTaintData then
        // returns null.
        taintData = null;
        return current != null;
    }

    @Override
    public TaintData next() {
        TaintData current = nextData;
        // Lets next work without a prior hasNext call.
        if (current == null) {
            if (!findNext()) {
                throw new NoSuchElementException();
            }
            current = nextData;
        }
        nextData = null;
        return current;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    public CharSequence getSubsequence() {
        // Bounds are readable only after a run was found; an endIndex of 0 means none has been.
        if (endIndex > length) {
            throw new NoSuchElementException("Taint error");
        }
        if (endIndex <= 0) {
            throw new IllegalStateException("Taint error");
        }
        return charSequence.subSequence(startIndex, endIndex);
    }

    public int getStartIndex() {
        if (endIndex > length) {
            throw new NoSuchElementException("Taint error");
        }
        if (endIndex <= 0) {
            throw new IllegalStateException("Taint error");
        }
        return startIndex;
    }

    public int getEndIndex() {
        if (endIndex > length) {
            throw new NoSuchElementException("Taint error");
        }
        if (endIndex <= 0) {
            throw new IllegalStateException("Taint error");
        }
        return endIndex;
    }

    public TaintData[] getTaintData() {
        return taintData;
    }
}
