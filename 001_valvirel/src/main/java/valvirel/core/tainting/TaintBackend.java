package valvirel.core.tainting;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.EnumSet;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.Environment;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

@Inaccessible
public final class TaintBackend {
    
    private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

    private static final boolean isVirtualized = Environment.getEnvironment().isVirtualized();

    private static final boolean DEBUG_TAINTING;

    private static final char MASK = '_';

    private static final int MAX_TAINTED_STRING_LENGTH;

    public static final Class STRING_BUILDER_CLASS = StringBuilder.class;

    public static final Class STRING_BUFFER_CLASS = StringBuffer.class;

    public static final Class STRING_CLASS = String.class;

    public static final boolean TAINTING_SUPPORTED = TaintStore.isSupported();

    public static final TaintMode DEFAULT_TAINT_MODE = TaintMode.DISABLED;

    static final boolean CAN_TAINT_HASHED_STRINGS;

    /**
     * Indexed by Source ordinal. All entries start false, so no source is enabled until
     * setTaintSources runs.
     */
    public static final boolean[] ENABLED_SOURCES = new boolean[TaintData.Source.values().length];

    //low level backend helpers, only invoked statically.
    private TaintBackend() {
    }

    private static TaintMode mode;

    static {
        MAX_TAINTED_STRING_LENGTH = Flag.getIntOrZero("com.obnonex.MaxTaintBufferLength");
        String v = Flag.getValue("com.obnonex.TaintHashedStrings");
        // An explicit flag value wins. Otherwise hashed strings may be tainted when the store
        // leaves hash codes alone, and only on OpenJDK or Oracle runtimes when it taints them.
        boolean canTaintHashedStrings = (v != null) ? Boolean.parseBoolean(v) :
                (TaintStore.IMPL.isHashcodeTainted() ? jvmSupportsTaintedHashcodes(JREInfo.getHostInfo()) : true);
        CAN_TAINT_HASHED_STRINGS = canTaintHashedStrings;
        DEBUG_TAINTING = TaintDebugger.isDebuggingEnabled();
        mode = DEFAULT_TAINT_MODE;
    }

    public enum TaintMode {
        UNSUPPORTED, DISABLED, ENABLED
    }

    public static boolean jvmSupportsTaintedHashcodes(JREInfo hostInfo) {
        return hostInfo.isOpenJDK() || hostInfo.isOracle();
    }

    /**
     * Every source is written, so any source missing from the set is disabled. The array is
     * indexed by ordinal.
     */
    public static void setTaintSources(EnumSet<TaintData.Source> taintSources) {
        for (TaintData.Source source : TaintData.Source.ALL_SOURCES)
            ENABLED_SOURCES[source.ordinal()] = taintSources.contains(source);
    }

    public static boolean isTaintingSupported() {
        return TAINTING_SUPPORTED;
    }

    public static boolean isTaintSourceEnabled(TaintData.Source source) {
        return ENABLED_SOURCES[source.ordinal()];
    }
    
    /**
     * @return true if the current taint mode is set to {@link TaintMode#ENABLED}
     */
    public static boolean isTaintingEnabled() {
        return mode == TaintMode.ENABLED;
    }

    /**
     * Sets the taint mode to {@link TaintMode#ENABLED} or {@link TaintMode#DISABLED}
     *  
     * @return the value of {@code enabled} if taint mode is supported, otherwise
     *         returns {@code false}
     */
    public static boolean setTaintingEnabled(boolean enabled) {
        // Enabling on an unsupported VM yields false instead of the exception. Disabling always
        // yields false, since enabled is returned as given.
        try {
            setTaintMode(enabled? TaintMode.ENABLED : TaintMode.DISABLED);
            return enabled;
        } catch (UnsupportedOperationException e) {
            return false;
        }
    }

    private static void logMode() {
        VMLog.info(LogCategory.TAINTING, "Memory-Tainting mode set to " + mode);
    }

    /**
     * Sets the taint mode to either ENABLED or DISABLED.
     *  
     * @throws UnsupportedOperationException if taint mode is unsupported
     */
    private static void setTaintMode(TaintMode mode) {
        // A request for the current mode returns before the support check, so disabling on a VM
        // without tainting succeeds silently.
        if (mode == null || mode == TaintBackend.mode)
            return;
        if (!TAINTING_SUPPORTED)
            throw new UnsupportedOperationException(
                    "Memory-Tainting is not supported by this Container");
        
        // The following operation is not guaranteed to be thread-safe.
        TaintDebugger.resetState();
        TaintBackend.mode = mode;
        logMode();
    }

    /**
     * Replaces every tainted character with MASK. Example: "abc" tainted only at index 1 becomes
     * "a_c". The taint array must be at least as long as the string. A string with no taint data
     * comes back as the same object.
     */
    public static String maskSensitiveInformation(String input) {
        if (input == null) {
            return null;
        }

        TaintData[] taintData = getTaintData(input);

        if (taintData == null) {
           return input;
        }

        StringBuilder builder = new StringBuilder(input);
        int length = input.length();

        for (int i = 0; i < length; i++) {
            if (taintData[i] != null) {
                builder.setCharAt(i, MASK);
            }
        }

        return builder.toString();
    }

    /**
     * Resizes the given taint data array with the specified new length.
     * 
     * if {@code d} is null or
     *       ({@code d.length != to_len_or_old_len}) {  
     *   return copyOf(d, 0, to_len_or_old_len); 
     * }
     * return d;
     */
    public static TaintData[] resize(TaintData[] d, int to_len_or_old_len) {
        // Example: a 4-entry array resized to 6 yields a new array holding the 4 entries and two
        // nulls. A 6-entry array is returned as is.
        if((d == null) || (d.length != to_len_or_old_len)) {
            return copyOf(d, 0, to_len_or_old_len);
        } else {
            return d;
        }
    }

    /**
     * Copies the specified array of taint data.
     * 
     * @param src the array to be copied.
     * @param srcPos the index of the first taint data to be copied.
     * @param len the number of taint data elements to copy. 
     *  
     * @return returns a new taint data array if {@code src} is {@code null}, 
     *          otherwise the specified taint data array is copied.  
     *
     */
    public static TaintData[] copyOf(TaintData[] src, int srcPos, int len) {
        if (DEBUG_TAINTING)
            TaintDebugger.traceCopyOf(src, srcPos, len);
        // copyOfRange takes an end index, hence srcPos + len.
        if (src != null)
            return copyOfRange(src, srcPos, srcPos + len);
        // With no source there is nothing to copy, so all len entries start as null.
        return new TaintData[len];
    }

    /**
     * Makes dst hold dstLenAfterCopy entries, then copies len entries from src at srcPos to dst at
     * dstPos. The new array is returned only when dst was null or of another length. A null result
     * means dst was updated in place, and the caller keeps its own reference.
     */
    public static TaintData[] copy(TaintData[] src, int srcPos, TaintData[] dst, int dstPos, int len,
            int dstLenAfterCopy) {

        TaintData[] result = null;
       if (dst == null || dst.length != dstLenAfterCopy) {
           result = dst = copyOf(dst, 0, dstLenAfterCopy);
       }

        copyOrFill(src, srcPos, dst, dstPos, len);
        return result;
    }

    /**
     * Opens a gap of len entries at dstPos and fills it from src. Example: dst of 5, dstPos 2, len
     * 3, dstLenAfterCopy 8 moves entries 2..4 to 5..7, then writes 2..4 from src, or nulls them if
     * src is null. Like copy, it returns null when dst already had the final length.
     */
    public static TaintData[] insert(TaintData[] src, int srcPos, TaintData[] dst, int dstPos, int len,
            int dstLenAfterCopy) {
        //right shift in between of destination array, then copy.

        //Right shift the segment starting at dstPos by len.
        final int toCopyStart = dstPos + len;
        final int toCopyRemaining = dstLenAfterCopy - toCopyStart;
        // Source and target are the same array here. System.arraycopy copies overlapping ranges as
        // if through a temporary array, so the right shift never overwrites entries before they
        // are read.
        TaintData[] result = copy(dst, dstPos, dst, toCopyStart, toCopyRemaining, dstLenAfterCopy);
        // When copy had to allocate, the gap must be written into the new array, not the old one.
        if (result != null) {
            dst = result;
        }

        //fill/copy insertion area
        copyOrFill(src, srcPos, dst, dstPos, len);

        return result;
    }

    /**
     * The array keeps lengthAfterDelete entries: the tail is shifted left over the removed range
     * and the freed end is nulled. Example: start 1, end 2, lengthAfterDelete 6 moves entries 3..5
     * to 1..3 and nulls 4..5.
     */
    public static TaintData[] delete(TaintData[] compressedTaintData, int start, int end, int lengthAfterDelete) {
        final int toCompressEnd = start + end;
        final int toCompressLen = lengthAfterDelete - toCompressEnd;
        final TaintData[] compressTaints = copy(compressedTaintData, toCompressEnd, compressedTaintData, start, toCompressLen, lengthAfterDelete);

        final int formerEndPosts = lengthAfterDelete - end;

        // Writes into whichever array now holds the data. fill clamps, so a range past the end is
        // cut short.
        fill(compressTaints != null ? compressTaints : compressedTaintData, formerEndPosts, end, null);

        return compressTaints;
    }

    /**
     * safe fill of the table, clamped to its length. 
     */
    public static void fill(TaintData[] dest, int destPos, int len, TaintData taintData) {
        // A null array is ignored. A destPos at or past the end is a no-op, and toPos is clamped
        // to the length. Example: length 5, destPos 3, len 4 fills only 3..4.
        if(dest != null) {
            final int totalLen = dest.length;
            if(destPos < totalLen){
                int toPos = len + destPos;
                if(toPos > totalLen) {
                    toPos = totalLen;
                }
                Arrays.fill(dest, destPos, toPos, taintData);
            }
        }
    }

    /**
     * dst must hold at least dstPos + len entries. When src has fewer than len entries from
     * srcPos, the missing tail is nulled instead of read past the end of src.
     */
    private static void copyOrFill(TaintData[] src, int srcPos, TaintData[] dst, int dstPos, int len) {
        if (src != null) {
            int srcRemaining = src.length - srcPos;
            
            //edge case, the requested length runs past the end of the source.
            if (srcRemaining < len) {
                final int offset = dstPos + srcRemaining;
                final int extra = len - srcRemaining;
                Arrays.fill(dst, offset, offset + extra, null);

                len -= extra;
            }
            System.arraycopy(src, srcPos, dst, dstPos, len);
        } else {
            Arrays.fill(dst, dstPos, dstPos + len, null);
        }
    }

    /**
     * Fast taint check of an array.
     * @param taintData TaintData array.
     * @param start range start
     * @param end range end (inclusive)
     * @return true if any cell tainted.
     */
    public static boolean isTainted(TaintData[] taintData, int start, int end) {
        // end is inclusive, unlike the other range methods here. The caller must keep it below
        // taintData.length.
        if(taintData == null) {
            return false;
        }

        for (int i = start; i <= end; i++) {
            if(taintData[i] != null) {
                return true;
            }
        }

        return false;
    }

    public static boolean isTainted(String string) {
        // With debugging on, the answer comes from the tracer instead of the store.
        if (!DEBUG_TAINTING)
            return string != null && TaintStore.IMPL.isTainted(string);
        return TaintDebugger.traceIsTainted(string);
    }

    public static boolean isTainted(StringBuilder builder) {
        if (!DEBUG_TAINTING)
            return builder != null && TaintStore.IMPL.isTainted(builder);
        return TaintDebugger.traceIsTainted(builder);
    }

    public static boolean isTainted(StringBuffer buffer) {
        if (!DEBUG_TAINTING)
            return buffer != null && TaintStore.IMPL.isTainted(buffer);
        return TaintDebugger.traceIsTainted(buffer);
    }

    public static boolean isFullyTainted(String string) {
        // A string with no taint data, or with any untainted character, is not fully tainted. An
        // empty array counts as fully tainted.
        return isFullyTainted(TaintStore.IMPL.getTaintData(string));
    }

    static boolean isFullyTainted(TaintData[] taintData) {
        if(taintData == null) {
            return false;
        }

        return containsOnlyTaintedData(taintData);
    }

    private static boolean containsOnlyTaintedData(TaintData[] taintData) {
        for (int i = 0; i < taintData.length; i += 1) {
            if(taintData[i] == null) {
                return false;
            }
        }

        return true;
    }


    public static boolean isNotTainted(String string) {
        // equivalent to !isTainted(string)
        if (!DEBUG_TAINTING)
            return !(string != null && TaintStore.IMPL.isTainted(string));
        return TaintDebugger.traceIsNotTainted(string);
    }

    public static boolean isNotTainted(StringBuilder builder) {
        // equivalent to !isTainted(builder)
        if (!DEBUG_TAINTING)
            return !(builder != null && TaintStore.IMPL.isTainted(builder));
        return TaintDebugger.traceIsNotTainted(builder);
    }

    public static boolean isNotTainted(StringBuffer buffer) {
        // equivalent to !isTainted(buffer)
        if (!DEBUG_TAINTING)
            return !(buffer != null && TaintStore.IMPL.isTainted(buffer));
        return TaintDebugger.traceIsNotTainted(buffer);
    }

    /**
     * The second argument is checked only when the first carries no taint. The same holds for the
     * other two-argument overloads.
     */
    public static boolean isNotTainted(String string, StringBuilder builder) {
        if (isNotTainted(string))
            return isNotTainted(builder);
        return false;
    }

    public static boolean isNotTainted(String string, StringBuffer buffer) {
        if(isNotTainted(string))
            return isNotTainted(buffer);
        return false;
    }

    public static boolean isNotTainted(StringBuilder builder, StringBuffer buffer) {
        if(isNotTainted(builder))
            return isNotTainted(buffer);
        return false;  
    }

    public static boolean isNotTainted(String string1, String string2) {
        if(isNotTainted(string1))
            return isNotTainted(string2);
        return false;  
    }

    public static boolean isNotTainted(StringBuilder builder1, StringBuilder builder2) {
        if(isNotTainted(builder1))
            return isNotTainted(builder2);
        return false;  
    }

    public static boolean isNotTainted(StringBuffer buffer1, StringBuffer buffer2) {
        if(isNotTainted(buffer1))
            return isNotTainted(buffer2);
        return false;  
    }

    /**
     * A limit of zero or less means no limit. Example: with a limit of 100, a 150-entry array is
     * replaced by null, while a 100-entry array passes.
     */
    private static TaintData[] checkTaintDataSize(TaintData[] taints) {
        if (taints != null && taints.length > MAX_TAINTED_STRING_LENGTH && MAX_TAINTED_STRING_LENGTH > 0)
            return null;
        return taints;
    }

    /**
     * Reads the String's cached hash field directly. A nonzero value counts as hashed only when
     * the string carries no taint. Zero is both the unset state and a valid hash, so the hash is
     * computed, and a result of zero is treated as already hashed.
     */
    static boolean isStringHashed(String string) {
        boolean hashed = false;
        int hash = UnsafeUtils.getInt(string, StringUtils.STRING_HASH_OFFSET);
        if (hash != 0) {
            if (!TaintStore.IMPL.isTainted(string))
                hashed = true;
        } else {
            if (HashcodeHelper.computeHashCode(string) == 0)
                hashed = true;
        }
        return hashed;
    }

    public static void clearTaintData(String string) {
        if (string != null) {
            setTaintDataUnsafe(string, null, true);
        }
    }

    public static String newTaintedString(String string, TaintData taint) {
        if (string != null) {
            // The taint is attached to a fresh copy, so the caller's string object is never
            // altered.
            string = new String(string);
            if (taint != null) {
                int len = string.length();
                // Same rule as checkTaintDataSize. A nonpositive limit disables the check, and a
                // string over the limit is returned as a plain copy.
                if (len <= MAX_TAINTED_STRING_LENGTH || MAX_TAINTED_STRING_LENGTH <= 0) {
                    TaintData[] taints = new TaintData[len];
                    java.util.Arrays.fill(taints, taint);
                    setTaintDataUnsafe(string, taints, true);
                }
            }
        }
        return string;
    }

    public static String newTaintedString(String string, TaintData[] taints) {
        if (string != null) {
            string = new String(string);
            taints = checkTaintDataSize(taints);
            if (taints != null)
                setTaintDataUnsafe(string, taints, true);
        }
        return string;
    }

    /**
     * The trace runs after the store update, so it records the taints just set.
     */
    private static void setTaintDataUnsafe(String string, TaintData[] taints, boolean canTaintHashedString) {
        TaintStore.IMPL.setTaintData(string, taints, canTaintHashedString);
        if (DEBUG_TAINTING)
            TaintDebugger.traceUpdate(string, taints);
    }

    /**
     * @deprecated <h1>should not be used by user code</h1>
     */
    @Deprecated
    static void setTaintDataDeprecated(String string, TaintData[] taints) {
        // Unless hashed strings may be tainted, a string whose hash may already be cached is left
        // unchanged. Oversize arrays are turned into null by checkTaintDataSize.
        if (string != null) {
            boolean canTaintHashedString = CAN_TAINT_HASHED_STRINGS;
            if (canTaintHashedString || !isStringHashed(string))
                setTaintDataUnsafe(string, checkTaintDataSize(taints), canTaintHashedString);
        }
    }

    public static void setTaintData(StringBuilder builder, TaintData[] taints) {
        if (builder != null) {
            taints = checkTaintDataSize(taints);
            TaintStore.IMPL.setTaintData(builder, taints);
            if (DEBUG_TAINTING)
                TaintDebugger.traceUpdate(builder, taints);
        }
    }

    public static void setTaintData(StringBuffer buffer, TaintData[] taints) {
        if (buffer != null) {
            taints = checkTaintDataSize(taints);
            TaintStore.IMPL.setTaintData(buffer, taints);
            if (DEBUG_TAINTING)
                TaintDebugger.traceUpdate(buffer, taints);
        }
    }

    public static TaintData[] getTaintData(String string) {
        if (string != null) {
            if (!DEBUG_TAINTING)
                return TaintStore.IMPL.getTaintData(string);

            return TaintDebugger.getOrCreateTaintDataForTesting(string);
        }
        return null;
    }

    public static TaintData[] getTaintData(StringBuilder builder) {
        if (builder != null) {
            if (!DEBUG_TAINTING)
                return TaintStore.IMPL.getTaintData(builder);

            return TaintDebugger.getOrCreateTaintDataForTesting(builder);
        }
        return null;
    }

    public static TaintData[] getTaintData(StringBuffer buffer) {
        if (buffer != null) {
            if (!DEBUG_TAINTING)
                return TaintStore.IMPL.getTaintData(buffer);

            return TaintDebugger.getOrCreateTaintDataForTesting(buffer);
        }
        return null;
    }

    /**
     * Sets the specified taint on a particular region contained in a {@link StringBuilder}. If tainting is not supported
     * on underlying VM the method is no-op.
     * 
     * It is the responsibility of the user code to make sure that the region is contained between 0 and
     * builder.length().
     * 
     * If any of the indexes within the specified region is already tainted with a different taint, a warning
     * is logged in debug builds.
     * 
     * @param builder the string to taint
     * @param offset the index of the start character
     * @param length the number of characters to taint
     * @param taint the taint to be applied to the region
     */
    public static void setTainted(StringBuilder builder, int offset, int length, TaintData taint) {
        // An empty builder is a no-op. A region ending past the builder's length only raises an
        // assertion and leaves the taint unchanged. The caller must keep offset non-negative.
        if (!isTaintingSupported())
            return;
        int bufferSize = builder.length();
        if (bufferSize > 0) {
            if (offset + length > bufferSize) {
                VMLog.__assert(false, "illegal bounds for setTaint operation");
                return;
            } else {
                TaintData[] taints = getTaintData(builder);
                taints = getPreviousTaintData(builder, offset, length, taint,
                        taints);
                setTaintData(builder, taints);

                // getPreviousTaintData never returns null, so taints.length is usable here even if
                // setTaintData dropped the array as oversize.
                if (DEBUG_TAINTING) {
                    // NOTE: this trace call is here to ensure that the
                    // assertions in
                    // traceCopyOf are executed
                    // the source parameters just get ignored in this case
                    TaintDebugger.traceCopyOf(null, 0, taints.length);
                    TaintDebugger.traceUpdate(builder, taints);
                }
            }
        }
    }

    /**
     * Same rules as the StringBuilder overload.
     */
    public static void setTainted(StringBuffer builder, int offset, int length, TaintData taint) {
        if (!isTaintingSupported())
            return;
        int bufferSize = builder.length();
        if (bufferSize > 0) {
            if (offset + length > bufferSize) {
                VMLog.__assert(false, "illegal bounds for setTaint operation");
                return;
            } else {
                TaintData[] taints = getTaintData(builder);
                taints = getPreviousTaintData(builder, offset, length, taint, taints);
                setTaintData(builder, taints);

                if (DEBUG_TAINTING) {
                    // NOTE: this trace call is here to ensure that the
                    // assertions in
                    // traceCopyOf are executed
                    // the source parameters just get ignored in this case
                    TaintDebugger.traceCopyOf(null, 0, taints.length);
                    TaintDebugger.traceUpdate(builder, taints);
                }
            }
        }
    }

    /**
     * Outside a virtualized environment this throws what the self test returns. The taint goes
     * through setTaintDataDeprecated, so the hashed-string rule applies.
     */
    public static void setTaintedGuest(String string, int offset, int length, TaintData taint) {
        if (!isVirtualized) {
            throw BuiltInSelfTest.TAINTING.failIfEnabled("not supported");
        }

        if (!isTaintingSupported())
            return;
        int bufferSize = string.length();
        if (bufferSize > 0) {
            if (offset + length > bufferSize) {
                VMLog.__assert(false, "illegal bounds for setTaint operation");
                return;
            } else {
                TaintData[] taints = getTaintData(string);
                taints = getPreviousTaintData(string, offset, length, taint, taints);
                setTaintDataDeprecated(string, taints);

                if (DEBUG_TAINTING) {
                    // NOTE: this trace call is here to ensure that the
                    // assertions in
                    // traceCopyOf are executed
                    // the source parameters just get ignored in this case
                    TaintDebugger.traceCopyOf(null, 0, taints.length);
                    TaintDebugger.traceUpdate(string, taints);
                }
            }
        }
    }

    /**
     * Gets the taint data to be applied to the string builder. The method will perform any necessary buffer resizing and
     * will merge any previous taint.
     * 
     * @param builder the builder to taint
     * @param offset index of the first character to taint
     * @param length range of characters to taint
     * @param taint the taint to apply
     * @param taints the current taint data array for the specified {@link StringBuilder}. If the current taint data
     *        array is {@code null}, a new one is created to store the specified taint.
     * 
     * @return a {@link TaintData} array of the required size by the builder. Each non-null object within the array
     *         represents the taint of the character itself.
     * 
     */
    private static TaintData[] getPreviousTaintData(CharSequence builder, int offset, int length, TaintData taint,
            TaintData[] taints) {
        // The array grows to the current length only when it cannot hold offset + length entries.
        // A longer existing array is kept as is. Taint outside the region survives, and the region
        // is overwritten with taint.
        int bufferSize = builder.length();
        if (taints != null) {
            // This only logs the first index whose taint differs. The fill below still runs.
            checkTaintDataEquals(builder, taints, taint, offset, Math.min(offset + length, taints.length));

            // resize taint array only if is smaller than required length
            if (taints.length < offset + length) {
                TaintData[] newTaints = new TaintData[bufferSize];
                System.arraycopy(taints, 0, newTaints, 0, taints.length);
                taints = newTaints;
            }
        } else {
            taints = new TaintData[bufferSize];
        }
        // apply taint

        ArraysUtils.fill(taints, offset, offset + length, taint);
        return taints;
    }

    // ////////////////////////////////////////////////////////////////
    // Utility Methods used for assertions
    // ///////////////////////////////////////////////////////////////
    private static void checkTaintDataEquals(CharSequence target, TaintData[] taints, TaintData taint, int start, int end) {

        for (int i = start; i < end; i++) {
            if (!taint.equals(taints[i])) {
                if (DEBUG_BUILD)
                    VMLog.warn(LogCategory.TAINTING, "New taint (" + taint + ") conflicts with previous taint (" + taints[i] + "), skipping new taint for string=" + target);
                return;
            }
        }
    }

    private static <T> T[] copyOfRange(T[] original, int srcPos, int length) {
        return ArraysUtils.copyOfRange(original, srcPos, length);
    }
}
