/*
 * Parses the comma-separated command in COMMAND once, at class load, into trace rules and
 * settings. If any rule or stats option is set, ENABLED is true and a daemon offload thread, a
 * final-report shutdown hook and an optional periodic report thread are started. Callers report
 * each exception through traceThrow or traceCatch; traceExceptionImpl drops exceptions filtered by
 * caller or by a disabled class rule, then tries the keyword, class-prefix, guest and host rules
 * in that order, and falls back to counting only. logCatch logs each Throwable instance once
 * unless its caller matches an inclass rule, counts it per class under STATS_LOCK, and prints it
 * at the matched level. Report takes and resets the per-class counts and prints a ranked table.
 */
package valvirel.core.env;

import sylara.unsafe.Inaccessible;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Traces thrown and caught exceptions as configured by the com.obnonex.TraceExceptions system property.
 */
@Inaccessible
public final class TraceExceptions {

    /**
     * Null when the property is unset; configure is then never called and ENABLED stays false.
     */
    private static final String COMMAND = System.getProperty("com.obnonex.TraceExceptions");
    
    /**
     * Assigned once in the static initializer from the result of configure.
     */
    public static final boolean ENABLED;

    /**
     * Set by the printStackTrace command; STACK_TRACE output then uses Throwable.printStackTrace
     * instead of writeStackTrace.
     */
    private static boolean usePrintStackTrace = false;
    
    /**
     * Caps how many links of a cause chain matchKeyword inspects, so a very long or cyclic chain
     * still ends.
     */
    private static final int MAX_MATCH_KEYWORD_DEPTH = 100;

    /**
     * The bare star turns on class-name tracing for both host and guest exceptions; the *host and
     * *guest commands turn on one side each.
     */
    private static final String STAR_COMMAND = "*";

    private static final String STAR_HOST_COMMAND = "*host";

    private static final String STAR_GUEST_COMMAND = "*guest";

    /**
     * Once any inclass= rule exists, only exceptions reported by callers whose dotted name starts
     * with one of its patterns are traced at all.
     */
    private static final String IN_CLASS_COMMAND = "inclass=";
    
    private static final String PRINT_STACK_TRACE_COMMAND = "printStackTrace";

    /**
     * Level used by logAllHostCatch; null means host tracing is off.
     */
    private static TraceLevel hostTraces;

    private static TraceLevel guestTraces;

    /**
     * Rules from plain, '-' and '+' commands, matched against the exception's class name by
     * prefix.
     */
    private static TraceRule customTraces;

    /**
     * Rules from '?' commands, matched as substrings of the exception's message texts.
     */
    private static TraceRule keywordTraces;

    /**
     * Caller rules from inclass= commands; they filter callers and also turn off the
     * once-per-instance check for matching callers.
     */
    private static TraceRule traceCallers;

    private static boolean traceStats;

    /**
     * Holds every Throwable already logged so one instance is reported once; weak keys let
     * collected exceptions drop out. Callers synchronize on the map itself.
     */
    private static WeakHashMap<Throwable, TraceLevel> traceCache;

    private static OffloadTraceThread offloadTraceThread;

    private static PrintStream logFile; // logging synchronizes on System.err, or on this stream if that is null

    // Stats ------------------------------------------------------------------

    final static class Stats {
        /**
         * Key of this entry in the stats map.
         */
        final Class type;

        /**
         * Throw and catch counts are changed only while holding STATS_LOCK.
         */
        long throwCount;

        long catchCount;

        Stats(Class type) {
            this.type = type;
        }

        Stats reset() {
            return new Stats(type);
        }

        String getDescription() {
            return type.getName();
        }

        /**
         * Share of all events taken by this type, as a percentage: 3 throws and 1 catch out of 20
         * give 20.0.
         */
        double allFrequency(double total) {
            return (throwCount + catchCount) / total * 100;
        }
    }

    /**
     * Guards creation and replacement of stats entries and every count increment.
     */
    private static final Object STATS_LOCK = new Object();

    private static ConcurrentHashMap<Class, Stats> stats;

    abstract static class Ordering implements Comparator<Object> {
        @Override
        public abstract int compare(Object a, Object b);
    }

    /**
     * Sorts by catch count, highest first: with 5 and 2 catches, compare returns 2 - 5 = -3, so
     * the 5-catch entry comes first. Throw counts play no part in the order.
     */
    final static class CatchOrdering extends Ordering {
        @Override
        public int compare(Object o1, Object o2) {
            Stats s1 = (Stats)o1;
            Stats s2 = (Stats)o2;
            return (int)(s2.catchCount - s1.catchCount);
        }
    }

    private static Ordering ordering;

    // Periodic reporting -----------------------------------------------------

    private static int reportPeriodInMS;

    private static int reportSize;

    /**
     * Class-load time; report times are printed as seconds since this, and it names the log file
     * when file= names a directory.
     */
    private static final long PROFILING_EPOCH = System.currentTimeMillis();

    private static SimpleDateFormat hourMinSecondFormat;

    // Report -----------------------------------------------------------------

    final static class Report {
        /**
         * Time the counts were taken, printed in the report header.
         */
        private final long reportTime;

        private final Stats[] lastStats;

        private double printedThrow;

        private double printedCatch;

        private int totalStats;

        private long totalThrow;

        private long totalCatch;

        /**
         * Under STATS_LOCK, copies each current Stats into lastStats and puts a zeroed one in its
         * place, so each report covers only events since the previous one. addToStats increments
         * under the same lock, so no event lands in an entry after it has been taken.
         */
        Report() {
            reportTime = System.currentTimeMillis();
            synchronized (STATS_LOCK) {
                // The map only grows under STATS_LOCK and replacing an entry keeps its size, so
                // the array is filled exactly.
                lastStats = new Stats[stats.size()];
                int w = 0;
                for (Iterator i = stats.keySet().iterator(); i.hasNext();) {
                    Class type = (Class)i.next();
                    Stats s = stats.get(type);
                    stats.put(type, new Stats(type));
                    lastStats[w++] = s;
                }
            }
        }

        /**
         * The precision on each %s column cuts text to the column width, which is how the long
         * dash strings of a break row are trimmed to fit.
         */
        private void printRowHeader(String rank, String throwCount, String catchCount, String frequency, String description) {
            logFile.printf("  %4.4s %9.9s %9.9s %6.6s %s%n", rank, throwCount, catchCount, frequency, description);
        }

        /**
         * The int rank and long counts go through %s, so they are printed with String.valueOf.
         */
        private void printRowData(int rank, long throwCount, long catchCount, double frequency, String description) {
            logFile.printf("  %4.4s %9.9s %9.9s %5.2f%% %s%n", rank, throwCount, catchCount, frequency, description);
        }

        private void printRowBreak() {
            printRowHeader("---------", "---------", "---------", "---------", "------");
        }

        /**
         * Sorts the taken entries, sums totals over all entries with any event and printed totals
         * over the first printSize array slots, then writes the header, up to printSize rows and a
         * totals row.
         */
        void print(int printSize) {
            Arrays.sort(lastStats, 0, lastStats.length, ordering);
            for (int w = 0; w < lastStats.length; w++) {
                Stats stats = lastStats[w];
                // Types with no event since the last report add nothing to the totals.
                if (stats.catchCount <= 0 && stats.throwCount <= 0) continue;
                totalStats++;
                totalThrow += stats.throwCount;
                totalCatch += stats.catchCount;
                // Compares what the table shows with everything: listed rows holding 80 of 100
                // events give 80.0% in the totals row.
                if (w < printSize) {
                    printedThrow += stats.throwCount;
                    printedCatch += stats.catchCount;
                }
            }

            // The exception count is the length of lastStats, so it includes types that had no
            // events in this period.
            logFile.printf("[TraceExceptions=%s for %s exceptions @%.2f seconds (%s)]%n",
                    COMMAND,
                    lastStats.length,
                    ((reportTime - PROFILING_EPOCH) / 1000.0),
                    hourMinSecondFormat.format(new Date(reportTime)));

            printRowHeader("RANK", "THROW", "CATCH", "FREQ", "TYPE");

            int rank = 0;
            // rank is raised before the row prints, so rows are numbered from 1, and a skipped
            // empty entry still uses up a rank and a slot of printSize.
            while (rank < printSize && rank < lastStats.length) {
                Stats stats = lastStats[rank++];
                if (stats.catchCount <= 0 && stats.throwCount <= 0) continue;
                printRowData(rank, stats.throwCount, stats.catchCount, stats.allFrequency(totalThrow + totalCatch), stats
                        .getDescription());
            }

            printRowBreak();

            // The first column shows how many types had events; the other columns show the printed
            // share of throws, of catches and of both.
            printRowHeader(
                    String.valueOf(totalStats),
                    String.format("%.1f%%", printedThrow / totalThrow * 100),
                    String.format("%.1f%%", printedCatch / totalCatch * 100),
                    String.format("%.1f%%", (printedThrow + printedCatch) / (totalThrow + totalCatch) * 100),
                    "TOTALS"
                    );

            printRowBreak();

            // The default log stream has no autoflush, so the report is flushed explicitly.
            logFile.flush();
        }
    }

    /**
     * Single consumer of a stack of tasks linked through next; add pushes under this object's
     * monitor and wakes the consumer, so the newest task is taken first.
     */
    final static class OffloadTraceThread implements Runnable {
        private OffloadTraceTask next;

        synchronized void add(OffloadTraceTask task) {
            task.next = next;
            next = task;
            notifyAll();
        }

        /**
         * Pops one task at a time, runs the trace on this thread, then marks the task complete so
         * its waiting thread resumes; any failure in tracing is dropped so the loop keeps serving
         * later tasks.
         */
        public void run() {
            while (true) {
                OffloadTraceTask list = null;
                try {
                    synchronized (this) {
                        // The timed wait makes the loop check the stack again even without a
                        // notify.
                        while (next == null) {
                            wait(100);
                        }
                        list = next;
                        next = list.next;
                    }
                    traceExceptionImpl(list.athrowInsn, list.type, list.callerClassDotName);
                }
                catch (Throwable e) {
                    // Pokemon - no problem
                }
                // Runs after the catch as well, so the waiting caller is released even when
                // tracing failed.
                list.complete();
            }
        }
    }

    /**
     * One traced event handed from the reporting thread to the offload thread.
     */
    final static class OffloadTraceTask {
        final boolean athrowInsn;

        final Throwable type;

        final String callerClassDotName;

        OffloadTraceTask next;

        /**
         * Read and written only under this task's monitor.
         */
        boolean completed;

        OffloadTraceTask(boolean athrowInsn, Throwable type, String callerClassDotName) {
            this.athrowInsn = athrowInsn;
            this.type = type;
            this.callerClassDotName = callerClassDotName;
        }

        /**
         * Pushes this task and blocks the calling thread until complete runs. wait releases this
         * task's monitor, so the offload thread can enter complete; the offload thread holds its
         * own monitor only while popping, so the two locks are never taken in opposite orders.
         */
        synchronized void run() {
            offloadTraceThread.add(this);
            try {
                while (!completed) {
                    wait();
                }
            }
            catch (Throwable e) {
                // Pokemon - no problem
            }
        }

        synchronized void complete() {
            completed = true;
            notifyAll();
        }
    }

    static {
        boolean enabled = false;
        if (COMMAND != null) {
            // configure also starts the report threads and the shutdown hook when it returns true.
            enabled = configure(COMMAND.split(","));
            if (enabled) {
                // Started before ENABLED is assigned, so it is ready before any caller sees
                // tracing enabled.
                offloadTraceThread = new OffloadTraceThread();
                Thread thread = new Thread(offloadTraceThread);
                thread.setDaemon(true);
                thread.start();
            }
        }
        ENABLED = enabled;
        if (ENABLED) {
            // Loads the nested classes up front.
            TraceExceptions.class.getDeclaredClasses();
        }
    }

    /**
     * DISABLED drops the exception; STATS counts it without printing anything.
     */
    enum TraceLevel {
        DISABLED, // don't trace these exceptions
        CLASS_NAME, // just log entire class names via log below
        TO_STRING, // log class name and message
        STACK_TRACE, // print stack trace
        STATS
        // only counted in the stats
    }

    /**
     * Singly linked rule list; configure prepends, so later commands are checked first and the
     * first match wins. With "java.lang.,-java.lang.Interrupted", InterruptedException hits the
     * DISABLED rule first while other java.lang exceptions get TO_STRING.
     */
    static final class TraceRule {
        final TraceRule nextRule;

        final String pattern;

        final TraceLevel level;

        TraceRule(TraceLevel level, String pattern, TraceRule nextRule) {
            this.level = level;
            this.pattern = pattern;
            this.nextRule = nextRule;
        }

        /**
         * Walks the list for the first pattern that prefixes the name; a null name or no match
         * gives null.
         */
        public TraceLevel matchClass(String className) {
            if (className == null) return null;
            TraceRule rule = this;
            while (rule != null && !className.startsWith(rule.pattern)) {
                rule = rule.nextRule;
            }
            return rule != null ? rule.level : null;
        }

        /**
         * Searches the exception and its causes for a keyword in the message,
         * localized message or toString.
         */
        public TraceLevel matchKeyword(Throwable e) {
            int depth = 0;
            TraceLevel level;
            while (e != null && depth < MAX_MATCH_KEYWORD_DEPTH) {
                depth++;
                // getMessage, getLocalizedMessage or toString may throw; the texts of this link
                // are then skipped and the search goes on with its cause.
                try {
                    if ((level = matchKeyword(e.getMessage())) != null) return level;
                    if ((level = matchKeyword(e.getLocalizedMessage())) != null) return level;
                    if ((level = matchKeyword(e.toString())) != null) return level;
                }
                catch (Throwable xxx) {
                    // Cannot match this keyword
                }
                e = e.getCause();
            }
            return null;
        }

        /**
         * Like matchClass but the pattern may appear anywhere in the text; a null text gives null.
         */
        private TraceLevel matchKeyword(String sentence) {
            if (sentence == null) {
                return null;
            }
            TraceRule rule = this;
            while (rule != null && !sentence.contains(rule.pattern)) {
                rule = rule.nextRule;
            }
            return rule != null ? rule.level : null;
        }
    }

    /**
     * Clears the rule fields, applies each command in order, and returns whether anything is to be
     * traced or counted; an empty array gives false without touching any field.
     */
    private static boolean configure(String[] commands) {
        if (commands.length == 0) {
            return false;
        }
        hostTraces = null;
        guestTraces = null;
        customTraces = null;
        keywordTraces = null;
        traceCache = null;
        stats = null;
        // Both values keep these defaults unless a command overrides them: no periodic report, at
        // most 100 rows.
        int reportPeriod = 0; // seconds
        int reportSize = 100; // max printed stats lines
        // The order of the tests matters: exact keywords come first, then *N, @N, file=, ? and
        // inclass=, and any other non-empty command becomes a class rule.
        for (String command : commands) {
            if (command.equalsIgnoreCase(STAR_COMMAND)) {
                hostTraces = TraceLevel.CLASS_NAME;
                guestTraces = TraceLevel.CLASS_NAME;
            }
            else if (command.equalsIgnoreCase(STAR_HOST_COMMAND)) {
                hostTraces = TraceLevel.CLASS_NAME;
            }
            else if (command.equalsIgnoreCase(STAR_GUEST_COMMAND)) {
                guestTraces = TraceLevel.CLASS_NAME;
            }
            else if (command.equalsIgnoreCase(PRINT_STACK_TRACE_COMMAND)) {
            	usePrintStackTrace = true;
            }
            else if (command.startsWith("*") && command.length() >= 2 && Character.isDigit(command.charAt(1))) {
                // A non-numeric remainder such as "*5a" makes parseInt throw, and nothing here
                // catches it.
                reportSize = Integer.parseInt(command.substring(1, command.length()));
                traceStats = true;
            }
            else if (command.startsWith("@")) {
                // "@30" prints a report every 30 seconds.
                reportPeriod = Integer.parseInt(command.substring(1, command.length()));
                traceStats = true;
            }
            else if (command.startsWith("file=")) {
                try {
                    String filePath = command.substring("file=".length(), command.length());
                    File tracefile = new File(filePath);
                    // A directory gets a file named from PROFILING_EPOCH, so each run writes its
                    // own log.
                    if (tracefile.isDirectory()) {
                        tracefile = new File(tracefile, "TraceExceptions-" + PROFILING_EPOCH + ".log");
                    }
                    // Opens in append mode; the PrintStream autoflushes on println.
                    FileOutputStream fos = new FileOutputStream(tracefile, true);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    logFile = new PrintStream(bos, true);
                }
                catch (Exception exc) {
                    // On failure only a warning is printed; logFile keeps its old value and falls
                    // back to standard error below if still null.
                    System.err.println("Acme warning (TraceExceptions): " + exc.toString());
                }
            }
            else if (command.startsWith("?")) {
                // "?timeout" adds a STACK_TRACE rule for messages containing "timeout"; a bare "?"
                // adds nothing.
                String rule = command.substring(1, command.length());
                if (rule.length() == 0) continue;
                keywordTraces = new TraceRule(TraceLevel.STACK_TRACE, rule, keywordTraces);                    
            }
            else if (command.startsWith(IN_CLASS_COMMAND)) {
                // Slashes become dots so internal names such as java/io/ match dotted class names.
                String rule = command.substring(IN_CLASS_COMMAND.length(), command.length()).replace('/', '.');
                traceCallers = new TraceRule(TraceLevel.CLASS_NAME, rule, traceCallers);
            }
            else if (command.length() > 0) {
                // "+java.io." gives STACK_TRACE, "-java.io." gives DISABLED, and "java.io." alone
                // gives TO_STRING.
                int offset = 0;
                TraceLevel level = TraceLevel.TO_STRING;
                if (command.charAt(0) == '-') {
                    offset++;
                    level = TraceLevel.DISABLED;
                } else if (command.charAt(0) == '+') {
                    offset++;
                    level = TraceLevel.STACK_TRACE;
                }
                String rule = command.substring(offset, command.length()).replace('/', '.');
                customTraces = new TraceRule(level, rule, customTraces);
            }
        }
        // file= and printStackTrace alone change settings but do not turn tracing on.
        boolean enabled = hostTraces != null || guestTraces != null || customTraces != null || keywordTraces != null || traceCallers != null || traceStats;
        if (enabled) {
            System.err.println("Acme warning (TraceExceptions): tracing enabled for command=" + COMMAND);
            if (logFile == null) {
                // This default stream is buffered without autoflush; logCatch and Report.print
                // flush it themselves.
                logFile = new PrintStream(new BufferedOutputStream(new FileOutputStream(FileDescriptor.err)));
            }
            hourMinSecondFormat = new SimpleDateFormat("HH:mm:ss");
            traceCache = new WeakHashMap<Throwable, TraceLevel>();
            stats = new ConcurrentHashMap<Class, Stats>();
            ordering = new CatchOrdering();
            TraceExceptions.reportPeriodInMS = reportPeriod * 1000;
            TraceExceptions.reportSize = reportSize;
            // sleepTime -1 makes the hook print a single report at exit.
            Runtime.getRuntime().addShutdownHook(new Thread(new ReportTask(-1, TraceExceptions.reportSize)));
            if (TraceExceptions.reportPeriodInMS > 0) {
                Thread thread = new Thread(new ReportTask(TraceExceptions.reportPeriodInMS, TraceExceptions.reportSize));
                thread.setDaemon(true);
                thread.start();
            }
        }
        return enabled;
    }

    static final class ReportTask implements Runnable {
        private final int sleepTime;

        private final int reportSize;

        ReportTask(int sleepTime, int reportSize) {
            this.sleepTime = sleepTime;
            this.reportSize = reportSize;
        }

        /**
         * A positive sleepTime reports forever at that interval; any other value reports once.
         * Failures are printed wrapped in an AssertionError.
         */
        public void run() {
            try {
                if (sleepTime > 0) {
                    runLoop();
                }
                else {
                    runOnce();
                }
            }
            catch (Throwable e) {
                new AssertionError(e).printStackTrace();
            }
        }

        private void runOnce() {
            new Report().print(reportSize);
        }

        /**
         * An interrupt only cuts the sleep short; the report still prints and the loop goes on.
         */
        private void runLoop() {
            while (true) {
                try {
                    Thread.sleep(sleepTime);
                }
                catch (InterruptedException e) {
                    // Pokemon - no problem
                }
                runOnce();
            }
        }
    }

    /**
     * Prints rows for every known type and, like every Report, resets the counts; does nothing
     * when tracing is off because stats is then null.
     */
    public static void showNow() {
        if (stats != null) {
            new Report().print(stats.size());
        }
    }

    /**
     * Traces a thrown exception.
     */
    @KeepClassMember
    public static void traceThrow(Throwable throwable, String callerClassDotName) {
        traceException(true, throwable, callerClassDotName);
    }
    
    /**
     * Traces a caught exception.
     */
    @KeepClassMember
    public static void traceCatch(Throwable throwable, String callerClassDotName) {
        traceException(false, throwable, callerClassDotName);
    }
    
    /**
     * For a stack overflow the calling thread blocks until the offload thread, on its own stack,
     * has finished the trace.
     */
    private static void traceException(boolean athrow, Throwable throwable, String callerClassDotName) {
        // Stack overflows are traced on the offload thread.
        if (throwable instanceof StackOverflowError)
            new OffloadTraceTask(athrow, throwable, callerClassDotName).run();
        else
            traceExceptionImpl(athrow, throwable, callerClassDotName);
    }
    
    private static void traceExceptionImpl(boolean athrow, Throwable throwable, String callerClassDotName) {
        Class clazz = throwable.getClass();

        // The resolved name is used for class-rule matching and CLASS_NAME output; writeToString
        // prints getClass().getName() instead.
        String className = NSLRSupport.getName(clazz);
        if (isDisabledCatch(className, callerClassDotName)) {
            return;
        }

        // Keyword rules are tried first, so a keyword match decides the level even when a class
        // rule would also match.
        if ( logKeywordCatch(athrow, throwable, className, callerClassDotName) )
        {
        	return;
        }
        if (logCustomCatch(athrow, throwable, className, callerClassDotName)) {
            return;
        }
        if (logAllGuestCatch(athrow, throwable, className, callerClassDotName)) {
            return;
        }
        if (logAllHostCatch(athrow, throwable, className, callerClassDotName)) {
            return;
        }

        logStats(athrow, throwable, className, callerClassDotName);
    }

    /**
     * With caller rules set, a caller matching none of them, or a null caller, drops the
     * exception. A class rule at DISABLED drops it even when a keyword rule would match.
     */
    private static boolean isDisabledCatch(String className, String callerClassDotName) {
        final TraceRule ruleCallers = traceCallers;
        if (ruleCallers != null) {
            TraceLevel levelCallers = ruleCallers.matchClass(callerClassDotName);
            if (levelCallers == null || levelCallers == TraceLevel.DISABLED) {
                return true;
            }
        }
        final TraceRule ruleCustom = customTraces;
        if (ruleCustom != null) {
            if (ruleCustom.matchClass(className) == TraceLevel.DISABLED) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when a caller rule matches with a level other than DISABLED.
     */
    private static boolean traceCaller(String callerClassDotName) {
        final TraceRule ruleCallers = traceCallers;
        if (ruleCallers != null) {
            TraceLevel levelCallers = ruleCallers.matchClass(callerClassDotName);
            if (levelCallers != null && levelCallers != TraceLevel.DISABLED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Last fallback: with stats on, counts the exception without printing it.
     */
    private static boolean logStats(boolean athrow, Throwable throwable, String className, String callerClassDotName) {
        if (!traceStats) {
            return false;
        }
        logCatch(athrow, throwable, className, TraceLevel.STATS, callerClassDotName);
        return true;
    }

    private static boolean logKeywordCatch(boolean athrow, Throwable throwable, String className, String callerClassDotName) {
        final TraceRule ruleKeyword = keywordTraces;
        if (ruleKeyword == null) {
            return false;
        }
        TraceLevel keywordLevel = ruleKeyword.matchKeyword(throwable);
        if (keywordLevel == null) {
            return false;
        }
        logCatch(athrow, throwable, className, keywordLevel, callerClassDotName);
        return true;
    }

    private static boolean logCustomCatch(boolean athrow, Throwable throwable, String className, String callerClassDotName) {
        final TraceRule ruleCustom = customTraces;
        if (ruleCustom == null) {
            return false;
        }
        TraceLevel customLevel = ruleCustom.matchClass(className);
        if (customLevel == null) {
            return false;
        }
        logCatch(athrow, throwable, className, customLevel, callerClassDotName);
        return true;
    }

    /**
     * Once ClassLoaderSupport reports loaded, only exceptions whose class comes from the
     * application loader count as guest; before that every exception does, and since guest is
     * tried before host it takes them all when both are set.
     */
    private static boolean logAllGuestCatch(boolean athrow, Throwable throwable, String className, String callerClassDotName) {
        if (guestTraces == null) {
            return false;
        }
        if (ClassLoaderSupport.isLoaded() && !ClassLoaderSupport.isApplicationLoader(throwable.getClass().getClassLoader())) {
            return false;
        }
        logCatch(athrow, throwable, className, guestTraces, callerClassDotName);
        return true;
    }

    /**
     * The mirror of the guest test: exceptions from any loader other than the application loader,
     * or every exception before ClassLoaderSupport is loaded.
     */
    private static boolean logAllHostCatch(boolean athrow, Throwable throwable, String className, String callerClassDotName) {
        if (hostTraces == null) {
            return false;
        }
        if (ClassLoaderSupport.isLoaded() && ClassLoaderSupport.isApplicationLoader(throwable.getClass().getClassLoader())) {
            return false;
        }
        logCatch(athrow, throwable, className, hostTraces, callerClassDotName);
        return true;
    }

    private static void logCatch(boolean athrow, Throwable throwable, String className, TraceLevel level, String callerClassDotName) {
        if (level == TraceLevel.DISABLED) {
            return;
        }
        // The once-per-instance check applies unless the caller matches an inclass rule; matching
        // callers report the same instance every time, such as on each rethrow.
        boolean once = traceCallers == null || !traceCaller(callerClassDotName);
        if (once) {
            // Throwable throwable used as the key means the Throwable's hashCode is called on every trace. Should we worry about any repercussions?
            synchronized (traceCache) {
                if (!traceCache.containsKey(throwable)) {
                    traceCache.put(throwable, level);
                }
                else {
                    return;
                }
            }
        }
        // Counting comes after the once check, so a repeated instance is counted only when its
        // caller matches an inclass rule.
        addToStats(athrow, throwable, className, callerClassDotName);
        if (level == TraceLevel.STATS) {
            return;
        }

        PrintStream console = logFile;     // this reference makes it possible to modify logFile on the fly
        PrintStream err = System.err;      // this reference makes it possible to modify System.err on the fly
        // Locks System.err when it is set, so trace output does not interleave with other writers
        // of standard error.
        synchronized (err != null ? err : console) {
            try {
                logCatchImpl(console, athrow, throwable, className, level, callerClassDotName);
            }
            catch (Throwable throwable1) {
                // If formatting fails, only the failing exception's class name is written.
                console.print("...TRACE ERROR: ");
                console.println(throwable1.getClass().getName());
            }
        }
        console.flush();
    }

    /**
     * Creates the entry with a check inside STATS_LOCK so racing threads share one Stats, then
     * increments under the lock.
     */
    private static void addToStats(boolean athrow, Throwable throwable, String className, String callerClassDotName) {
        Class type = throwable.getClass();
        Stats getStats = stats.get(type);
        if (getStats == null) {
            synchronized (STATS_LOCK) {
                getStats = stats.get(type);
                if (getStats == null) {
                    getStats = new Stats(type);
                    stats.put(type, getStats);
                }
            }
        }
        synchronized (STATS_LOCK) {
            // Looked up again because a Report may have replaced the entry since the first lookup;
            // the new entry then gets the count.
            getStats = stats.get(type);
            if (athrow) {
                getStats.throwCount += 1;
            }
            else {
                getStats.catchCount += 1;
            }
        }
    }

    /**
     * logCatch has already returned for DISABLED and STATS, so the prefix is always followed by
     * output of one of the three printing levels.
     */
    private static void logCatchImpl(PrintStream console, boolean athrow, Throwable throwable, String className, TraceLevel level, String callerClassDotName) {
        console.print("Acme debug (TraceExceptions): ");
        console.print(callerClassDotName);
        console.print(athrow ? " threw " : " caught ");
        if (level == TraceLevel.CLASS_NAME) {
            console.println(className);
        }
        else if (level == TraceLevel.TO_STRING) {
            writeToString(console, throwable);
        }
        else if (level == TraceLevel.STACK_TRACE) {
            if (usePrintStackTrace)
            	throwable.printStackTrace(console);
            else
            	writeStackTrace(console, throwable);
        }
    }

    /**
     * Writes the class name and, when present, ": message"; if getMessage throws, only the class
     * name and a newline are written.
     */
    private static void writeToString(PrintStream out, Throwable throwable) {
        out.print(throwable.getClass().getName());
        try {
            String message = throwable.getMessage();
            if (message != null) {
                out.print(": ");
                out.print(message);
            }
        }
        catch (Throwable exc) {
            // ignore failures of getMessage()
        }
        out.println();
    }

    /**
     * Writes the exception, its stack trace and those of its causes.
     */
    public static void writeStackTrace(PrintStream out, Throwable throwable) {
        // Follows the cause chain, printing "Caused by: " ahead of each cause's own line and
        // frames.
        for (Throwable nextThrowable = throwable; nextThrowable != null;) {
            writeToString(out, nextThrowable);
            writeStackTrace(out, nextThrowable.getStackTrace());
            nextThrowable = nextThrowable.getCause();
            if (nextThrowable != null) {
                out.print("Caused by: ");
            }
        }
    }

    /**
     * Writes the stack trace elements one per line.
     */
    public static void writeStackTrace(PrintStream out, StackTraceElement[] stackTrace) {
        // Each frame prints as "\tat a.B.m(B.java:12)"; a negative line number gives "(B.java)", a
        // missing file name "(Unknown Source)".
        for (StackTraceElement stackTraceElement : stackTrace) {
            out.print("\tat ");
            out.print(stackTraceElement.getClassName());
            out.print(".");
            out.print(stackTraceElement.getMethodName());
            if (stackTraceElement.isNativeMethod()) {
                out.print("(Native Method)");
            }
            else {
                String fileName = stackTraceElement.getFileName();
                if (fileName != null) {
                    out.print("(");
                    out.print(fileName);
                    int lineNumber = stackTraceElement.getLineNumber();
                    if (lineNumber >= 0) {
                        out.print(":");
                        out.print(lineNumber);
                        out.print(")");
                    }
                    else {
                        out.print(")");
                    }
                }
                else {
                    out.print("(Unknown Source)");
                }
            }
            out.println();
        }
    }
}
