package valvirel.core.tainting;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLongArray;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.JREInfo;

public final class TaintDebugger {
    private static final int MIN_TRACE_BUFFER_LENGTH = 1024;
    private static final int MAX_TRACE_BUFFER_LENGTH = 4096;

    private static PrintStream TRACE_FILE;
    private static String[] TRACE_SEARCH_COMMANDS;

    /**
     * Tracing configured via the TraceMemoryTainting flag
     */
    public static final boolean TRACE_TAINTING;

    public static final boolean TEST_TAINTING = BuiltInSelfTest.TAINTING.isEnabled();
    static {
        if (TEST_TAINTING && JREInfo.getHostInfo().isJava9Plus()) {
            ConsoleLogger.debug("BuiltInSelfTest.TAINTING", "Use '-XX:-CompactStrings' flag to test UTF16 tainting");
        }
        TRACE_TAINTING = initTracing();
    }

    private static final boolean DEBUG_TAINTING = TRACE_TAINTING || TEST_TAINTING;
    private static final boolean IS_IBM = JREInfo.getHostInfo().isIBM();

    static {
        resetState();
    }

    public static void warmupTracing() {
        if (TRACE_TAINTING) {
            traceIsTainted(new String());
            traceIsTainted(new StringBuilder());
            traceIsTainted(new StringBuffer());
        }
    }

    public static boolean isDebuggingEnabled() {
        return DEBUG_TAINTING;
    }

    static final class FlushBufferHook implements Runnable {
        @Override
        public void run() {
            if (TRACE_FILE != null) {
                TRACE_FILE.flush();
            }
        }
    }

    private static boolean initTracing() {
        String traceSelection = Flag.getValue("com.obnonex.TraceMemoryTainting");
        if (traceSelection != null) {
            boolean enabled = configure(traceSelection.split(","));
            if (enabled) {
                ConsoleLogger.warning("TraceMemoryTainting", "memory tracing enabled for command=" + traceSelection);
            }
            return enabled;
        }
        return false;
    }

    private static boolean configure(final String[] cmds) {
        boolean enabled = false;
        ArrayList<String> search = null;
        for (String str : cmds) {
            if (str.startsWith("file=")) {
                String filename = str.substring("file=".length(), str.length());
                try {
                    TRACE_FILE = new PrintStream(new BufferedOutputStream(new FileOutputStream(filename)));
                    // Add as a hook to flush the trace file on termination
                    Runtime.getRuntime().addShutdownHook(new Thread(new FlushBufferHook()));
                    enabled = true;
                } catch (FileNotFoundException exc) {
                    ConsoleLogger.warning("TraceMemoryTainting", "error creating file '" + filename + "'");
                }
            } else if (str.equalsIgnoreCase("true")) {
                enabled = true;
            } else if (str.startsWith("?")) {
                enabled = true;
                if (search == null) {
                    search = new ArrayList<>();
                }
                search.add(str.substring(1, str.length()));
            }
        }

        if (search != null) {
            TRACE_SEARCH_COMMANDS = search.toArray(new String[search.size()]);
        }

        return enabled;
    }

    // @formatter:off
    private static void checkTestingIsEnabled() {
        if (!TEST_TAINTING) BuiltInSelfTest.TAINTING.fail("This must not be called when BIST.TAINTING is not enabled");
    }
    // @formatter:on
    static boolean traceIsNotTainted(CharSequence string) {
        return !traceIsTainted(string);
    }

    static boolean traceIsTainted(CharSequence string) {
        if (string == null) {
            return false;
        }
        if (!TRACE_TAINTING) {
            return getTaintDataUnknown(string) != null;
        }
        TaintData[] value = getTaintDataForTesting(string, TEST_TAINTING);
        updateIsTaintedStats(DataType.getType(string), value);
        return value != null;
    }

    private static void testEqualsCommon(CharSequence expectedObj, CharSequence actualObj) {
        checkTestingIsEnabled();
        if (expectedObj == null && actualObj == null) {
            return;
        }
        if (expectedObj == null && actualObj != null || expectedObj != null && actualObj == null ||
                expectedObj.length() != actualObj.length()) {
            failedTestEquals(expectedObj, actualObj);
            return;
        }
        for (int i = 0; i < expectedObj.length(); i++) {
            if (expectedObj.charAt(i) != actualObj.charAt(i)) {
                failedTestEquals(expectedObj, actualObj);
                return;
            }
        }
    }

    private static void failedTestEquals(CharSequence expectedObj, CharSequence actualObj) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(buf);
        ps.print("CharSequence '");
        printManually(ps, actualObj);
        ps.print("' does not equal CharSequence '");
        printManually(ps, expectedObj);
        ps.print("'");
        ps.println();
        ps.flush();
        BuiltInSelfTest.TAINTING.fail(new String(buf.toByteArray()));
    }

    private static void printManually(PrintStream ps, CharSequence seq) {
        if (seq == null) {
            ps.print("null");
        } else {
            for (int i = 0; i < seq.length(); i++) {
                ps.print(seq.charAt(i));
            }
        }
    }

    public static AssertionError testFailed(Throwable throwable) {
        BuiltInSelfTest.TAINTING.fail(throwable);
        return new AssertionError("test failed");
    }

    public static AssertionError testFailed(String msg) {
        BuiltInSelfTest.TAINTING.fail(msg);
        throw new AssertionError("test failed");
    }

    public static void testEquals(String expected, String actual) {
        testEqualsCommon(expected, actual);
    }

    public static void testEquals(CharSequence expected, CharSequence actual) {
        testEqualsCommon(expected, actual);
    }

    public static void testEquals(String[] expected, String[] actual) {
        checkTestingIsEnabled();
        if (expected == null && actual == null) {
            return;
        }
        if (expected == null || actual == null) {
            failedTestEquals(String.valueOf(expected), String.valueOf(actual));
            return;
        }
        if (expected.length != actual.length) {
            failedTestEquals(Integer.toString(expected.length), Integer.toString(actual.length));
            return;
        }
        for (int i = 0; i < expected.length; i++) {
            testEqualsCommon(expected[i], actual[i]);
        }
    }

    public static void testEquals(StringBuffer expected, StringBuffer actual) {
        testEqualsCommon(expected, actual);
    }

    public static void testEquals(StringBuilder expected, StringBuilder actual) {
        testEqualsCommon(expected, actual);
    }

    public static void testEquals(StringBuffer expected, String actual) {
        testEqualsCommon(expected, actual);
    }

    public static void testEquals(StringBuilder expected, String actual) {
        testEqualsCommon(expected, actual);
    }

    /**
     * @see DataType
     */
    private static AtomicLongArray[] debugCounters;

    private enum DebugCounter {HIT, MISS}

    private static synchronized AtomicLongArray resetCounters(AtomicLongArray original, DebugCounter type) {
        AtomicLongArray current = debugCounters[type.ordinal()];
        if (current == original) {
            initCounters();
            current = debugCounters[type.ordinal()];
        }
        return current;
    }

    private static synchronized void initCounters() {
        boolean reinitialised = debugCounters != null;
        debugCounters = new AtomicLongArray[2];
        debugCounters[DebugCounter.HIT.ordinal()] = new AtomicLongArray(3); // String,StringBuilder,StringBuffer
        debugCounters[DebugCounter.MISS.ordinal()] = new AtomicLongArray(3); // String,StringBuilder,StringBuffer
        VMLog.debug(LogCategory.TAINTING, (reinitialised ? "Re-" : "") + "Initialised Memory-Tainting profiling counters");
    }

    private static void updateIsTaintedStats(DataType type, TaintData[] data) {
        DebugCounter counter = data != null ? DebugCounter.HIT : DebugCounter.MISS;
        AtomicLongArray counts = debugCounters[counter.ordinal()];
        if (counts != null && type != null) {
            long value = counts.incrementAndGet(type.getIndex());
            while (value < 0) {
                // When the counters overflow, reset everything to zero
                counts = resetCounters(counts, counter);
                value = counts.incrementAndGet(type.getIndex());
            }
        }
    }

    private static void writeTrace(String msg) {
        if (TRACE_TAINTING) {
            if (TRACE_FILE != null) {
                TRACE_FILE.println(msg);
            } else {
                ConsoleLogger.debug("TraceMemoryTainting", msg);
            }
        }
    }

    private static final Object TRACE_BUFFER_LOCK = new Object();
    private static StringBuilder traceBuffer = null;
    private static int traceBufferContenders = 0;

    static final void resetState() {
        debugCounters = null;
        traceBuffer = null;
        if (TRACE_TAINTING) {
            initCounters();
        }
    }

    private static StringBuilder acquireTraceBuilder() {
        StringBuilder traceEntry = null;
        synchronized (TRACE_BUFFER_LOCK) {
            while (traceBufferContenders > 0) {
                try {
                    VMLog.info(LogCategory.TAINTING,
                            "Cannot acquire trace buffer, contending with " + traceBufferContenders + " other threads, sleeping for 1 second");
                    traceBufferContenders += 1;
                    TRACE_BUFFER_LOCK.wait(1000);
                } catch (InterruptedException ex) {
                    // Never mind
                }
            }
            traceBufferContenders += 1;
            traceEntry = traceBuffer;
            if (traceEntry == null) {
                traceEntry = new StringBuilder(MIN_TRACE_BUFFER_LENGTH);
                traceBuffer = traceEntry;
            }
            // Reset from last entry
            traceEntry.setLength(0);
        }
        return traceEntry;
    }

    private static void releaseTraceBuilder(StringBuilder traceEntry) {
        synchronized (TRACE_BUFFER_LOCK) {
            if (traceEntry.capacity() > MAX_TRACE_BUFFER_LENGTH) {
                // Prevent from getting too memory-hungry
                traceEntry.setLength(MAX_TRACE_BUFFER_LENGTH);
                traceEntry.trimToSize();
            }
            // Reset for next entry
            traceEntry.setLength(0);
            // Contention
            if (traceBufferContenders > 1) {
                TRACE_BUFFER_LOCK.notifyAll();
            }
            // Reset contention count
            traceBufferContenders = 0;
        }
    }

    static void traceCopyOf(TaintData[] from, int start, int length) {
        if (!TRACE_TAINTING) return;
        StringBuilder traceEntry = acquireTraceBuilder();
        try {
            if (from != null) {
                traceEntry.append("COPIED TaintData[] (from=").append(start);
                int sub = start + length;
                if (from.length < sub) {
                    sub = from.length;
                }
                traceEntry.append('-').append(sub).append(" to=0-");
            } else {
                traceEntry.append("NEW TaintData[] (length=");
            }
            traceEntry.append(length).append(')');
            // Write the entry to the log
            writeTrace(traceEntry.toString());
        } finally {
            releaseTraceBuilder(traceEntry);
        }
    }

    public static void traceUpdate(CharSequence string) {
        traceUpdate(string, getTaintDataUnknown(string));
    }

    public static void traceUpdate(CharSequence string, TaintData[] value) {
        if (!TRACE_TAINTING || value == null) {
            return;
        }
        int strLength = string.length();
        int taintLength = value.length;
        if (strLength == 0 || taintLength == 0) {
            // Not interested in empty strings / arrays
            return;
        }
        // Log the string without padding
        StringBuilder traceEntry = acquireTraceBuilder();
        try {
            traceEntry.append("UPDATED \"").append(string).append('"');
            // Write the entry to the log
            writeTrace(traceEntry.toString());
            // Reset for next entry
            traceEntry.setLength(0);

            // Log character information
            appendCharInfo(string, value, 9, traceEntry);
            // Write the entry to the trace
            writeTrace(traceEntry.toString());
            // Reset for next entry
            traceEntry.setLength(0);

            // Append character stats
            appendCharStatsImpl(string, 9, traceEntry, value);
            // Write the entry to the trace
            writeTrace(traceEntry.toString());
            // Reset for next entry
            traceEntry.setLength(0);

            // Log taint infos inline
            int index = 0;
            do {
                traceEntry.setLength(0);
                index = appendCharSources(index, string, value, 9, traceEntry);
                // Only write the entry to the trace if we appended
                if (traceEntry.length() > 0) {
                    // Write the entry to the trace
                    writeTrace(traceEntry.toString());
                }
            } while (index >= 0);

            // Reset for next entry
            traceEntry.setLength(0);

            // Print a stack trace when a search command matches
            if (TRACE_SEARCH_COMMANDS != null) {
                String s = string.toString();
                for (String str : TRACE_SEARCH_COMMANDS) {
                    if (s.contains(str)) {
                        final TraceCommand exc = new TraceCommand(str);
                        if (TRACE_FILE != null) {
                            exc.printStackTrace(TRACE_FILE);
                        } else {
                            exc.printStackTrace();
                        }
                        return;
                    }
                }
            }
        } finally {
            releaseTraceBuilder(traceEntry);
        }
    }

    public static void appendCharInfo(CharSequence str, int padding, StringBuilder sb) {
        TaintData[] value = null;
        Class<?> type = str.getClass();
        if (type == String.class) {
            value = TaintBackend.getTaintData((String) str);
        } else if (type == StringBuilder.class) {
            value = TaintBackend.getTaintData((StringBuilder) str);
        } else if (type == StringBuffer.class) {
            value = TaintBackend.getTaintData((StringBuffer) str);
        } else {
            appendPadding(padding, sb);
            sb.append("Untaintable String type=" + type.getName());
            return;
        }
        appendCharInfo(str, value, padding, sb);
    }

    private static void appendPadding(int padding, StringBuilder sb) {
        for (int i = 0; i < padding; i++) {
            sb.append(' ');
        }
    }

    private static void appendCharInfo(CharSequence str, TaintData[] value, int padding, StringBuilder sb) {
        int strLength = str.length();
        sb.ensureCapacity(strLength + padding);

        appendPadding(padding, sb);

        int taintLength = value != null ? value.length : 0;
        char eosChar;
        for (int j = 0; j < strLength; j++) {
            eosChar = str.charAt(j);
            if (eosChar != '\u0000') {
                eosChar = '_'; // Not tracked
                if (j < taintLength) {
                    eosChar = '-'; // Tracked, untainted
                    if (value[j] != null) {
                        eosChar = '^'; // Tracked, tainted
                    }
                }
                sb.append(eosChar);
            }
        }
    }

    public static void appendGenericCharStats(CharSequence string, int padding, StringBuilder sb) {
        TaintData[] data = getTaintDataForTesting(string, false);
        appendCharStatsImpl(string, padding, sb, data);
    }

    private static void appendCharStatsImpl(CharSequence str, int padding, StringBuilder sb, TaintData[] value) {
        Class<?> type;
        appendPadding(padding, sb);
        int strLength = str.length();
        sb.append("STATS:\t");
        // Verify string type
        int strCapacity = strLength;
        type = str.getClass();
        String className = type.getName();
        int strType = -1;
        if (str instanceof String) {
            strType = 0;
        }
        if (str instanceof StringBuilder) {
            strType = 1;
            strCapacity = ((StringBuilder) str).capacity();
        } else if (str instanceof StringBuffer) {
            strType = 2;
            strCapacity = ((StringBuffer) str).capacity();
        }
        sb.append(className).append(", capacity: ").append(strCapacity);
        if (value != null) {
            int taintLength = value.length;
            sb.append('/').append(taintLength);
        }
        sb.append(", traps: ");
        if (strType >= 0 && debugCounters != null) {
            sb.append(debugCounters[DebugCounter.HIT.ordinal()].get(strType));
            sb.append('/');
            sb.append(debugCounters[DebugCounter.MISS.ordinal()].get(strType));
        } else {
            sb.append("unsupported");
        }
    }

    enum DataType {
        STRING("java.lang.String", 0),
        STRINGBUILDER("java.lang.StringBuilder", 1),
        STRINGBUFFER("java.lang.StringBuffer", 2);

        private String typeName;
        private int typeIndex;

        DataType(String typeName, int index) {
            this.typeName = typeName;
            this.typeIndex = index;
        }

        public String toString() {
            return typeName;
        }

        public int getIndex() {
            return typeIndex;
        }

        public static DataType getType(CharSequence c) {
            Class<?> type = c.getClass();
            if (type == TaintBackend.STRING_CLASS) {
                return STRING;
            } else if (type == TaintBackend.STRING_BUILDER_CLASS) {
                return STRINGBUILDER;
            } else if (type == TaintBackend.STRING_BUFFER_CLASS) {
                return STRINGBUFFER;
            }
            return null;
        }
    }

    public static int appendCharSources(int index, CharSequence str, int padding, StringBuilder sb) {
        TaintData[] value = getTaintDataUnknown(str);
        if (value == null) {
            Class<?> type = str.getClass();
            appendPadding(padding, sb);
            sb.append("Untaintable String type=" + type.getName());
            return -1;
        }
        return appendCharSources(index, str, value, padding, sb);
    }

    public static TaintData[] getTaintDataUnknown(CharSequence str) {
        TaintData[] value = null;
        Class<?> type = str.getClass();
        if (type == String.class) {
            value = TaintBackend.getTaintData((String) str);
        } else if (type == StringBuilder.class) {
            value = TaintBackend.getTaintData((StringBuilder) str);
        } else if (type == StringBuffer.class) {
            value = TaintBackend.getTaintData((StringBuffer) str);
        }
        return value;
    }

    private static int appendCharSources(int startPos, CharSequence str, TaintData[] value, int padding, StringBuilder sb) {
        int prevPos = 0;
        TaintData next = null;
        TaintData prev = null;
        if (value == null) {
            return -1;
        }
        int pos;
        for (pos = startPos; pos < value.length; pos++) {
            next = value[pos];
            if (next != prev) {
                if (prev != null) {
                    appendCharSource(sb, prevPos, pos - 1, prev, padding);
                    return pos;
                } else {
                    prevPos = pos;
                    prev = next;
                }
            }
        }
        if (prev != null) {
            pos = value.length;
            appendCharSource(sb, prevPos, pos - 1, prev, padding);
        }
        return -1;
    }

    private static void appendCharSource(StringBuilder sb, int from, int to, TaintData taintData, int padding) {
        appendPadding(padding, sb);
        sb.append(from).append('-').append(to);
        sb.append(" \t").append(taintData.toString());
    }

    private static void setTaintDataForTesting(CharSequence str, TaintData[] value) {
        Class<?> type = str.getClass();
        if (type == String.class) {
            TaintBackend.setTaintDataDeprecated((String) str, value);
        } else if (type == StringBuilder.class) {
            TaintBackend.setTaintData((StringBuilder) str, value);
        } else if (type == StringBuffer.class) {
            TaintBackend.setTaintData((StringBuffer) str, value);
        }
    }

    private static boolean createTestTaintDataForString(String string) {
        // IBM string hashing

        if (IS_IBM && TaintBackend.isStringHashed(string)) {
            return false;
        }

        return true;
    }

    private static TaintData[] getTaintDataForTesting(CharSequence str, boolean enableCreateTaint) {
        TaintData[] value = null;
        Class<?> type = str.getClass();
        if (type == String.class) {
            value = TaintStore.IMPL.getTaintData((String) str);
            if (value == null) {
                // Create taint data for synthetic test only
                if (enableCreateTaint && createTestTaintDataForString((String) str)) {
                    value = createTaintDataForTesting(str, str.length());
                }
            }
        } else if (type == StringBuilder.class) {
            value = TaintStore.IMPL.getTaintData((StringBuilder) str);
            if (value == null && enableCreateTaint) {
                value = createTaintDataForTesting(str, ((StringBuilder) str).capacity());
            }
        } else if (type == StringBuffer.class) {
            value = TaintStore.IMPL.getTaintData((StringBuffer) str);
            if (value == null && enableCreateTaint) {
                value = createTaintDataForTesting(str, ((StringBuffer) str).capacity());
            }
        }
        return value;
    }

    static TaintData[] getOrCreateTaintDataForTesting(CharSequence str) {
        return getTaintDataForTesting(str, TEST_TAINTING);
    }

    private static TaintData[] createTaintDataForTesting(CharSequence str, int length) {
        TaintData[] value = new TaintData[length];
        TaintData taintData = new TaintData(BuiltInSelfTest.TAINTING);
        TaintBackend.fill(value, 0, value.length, taintData);
        setTaintDataForTesting(str, value);
        return value;
    }

    static final class TraceCommand extends Throwable {
        private final String command;

        TraceCommand(final String str) {
            this.command = str;
        }

        public void printStackTrace(PrintStream ps) {
            super.printStackTrace(ps);
        }

        public String toString() {
            return "TRACE";
        }
    }
}
