/*
 * Formats JUnit results as plain text on one output stream. As listener events arrive, it records
 * each test's start time and any failure or error. It prints one row per test when verbose, and a
 * summary at the end of the suite. startTest fills testStarts, and addFailure and addError fill
 * failures; endTest and endTestSuite then read both maps, so the listener calls must come in the
 * order start, then failure or error, then end. In verbose mode, rows are grouped under a class
 * heading that is printed whenever the class of the finished test changes.
 */
package valvirel.host.misc;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Map;

import junit.framework.AssertionFailedError;
import junit.framework.Test;

import org.apache.tools.ant.taskdefs.optional.junit.JUnitResultFormatter;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitTest;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitTestRunner;

import valvirel.core.utils.StringUtils;

class PlainTextResultFormatter implements JUnitResultFormatter {
    
    private static final double ONE_SECOND_MS = 1000.0;
    private static final int TEST_NAME_FIELD_LENGTH = 80;
    private static final int TEST_TIME_FIELD_LENGTH = 8;
    private static final int TEST_RESULT_FIELD_LENGTH = 6;
    /**
     * Expands to %-80s\t%-8s\t%-6s\n. Each column is left-justified and padded to at least its
     * width, with tabs between columns, and longer values are not cut.
     */
    private static final String ROW_FORMAT = "%-" + TEST_NAME_FIELD_LENGTH + "s\t%-" + TEST_TIME_FIELD_LENGTH + "s\t%-" + TEST_RESULT_FIELD_LENGTH + "s\n";
    
    /**
     * PASS when no failure was recorded, FAIL for an assertion failure, ERROR for any other
     * throwable.
     */
    enum TestResult { PASS, FAIL, ERROR }
    
    /**
     * An inner class, so it reads the outer testStarts and failures maps for the wrapped test.
     */
    class TestWrapper {
        
        private final String className;
        private final String methodName;
        private final Test test;
        
        public TestWrapper(Test test) {
            this.test = test;
            // Relies on JUnit's name(class) form: testFoo(pkg.FooTest) splits into testFoo and
            // pkg.FooTest, because split drops the trailing empty string. Any other shape, such as
            // extra parentheses, throws.
            String[] nameParts = test.toString().split("[()]");
            if (nameParts.length != 2) {
                throw new IllegalArgumentException("Unexpected test name format");
            }
            methodName = nameParts[0];
            className = nameParts[1];
        }
        
        public String getClassName() {
            return className;
        }
        
        public String getMethodName() {
            return methodName;
        }
        
        /**
         * Measured from startTest until now, which is when endTest builds the wrapper. A test with
         * no recorded start reports 0.
         */
        public long getElapsedTimeMillis() {
            Long startTime = testStarts.get(test);
            if (startTime != null) {
                return (System.currentTimeMillis() - startTime);
            }
            else {
                return 0;
            }
        }
        
        public TestResult getResult() {
            if (failures.containsKey(test)) {
                Throwable throwable = failures.get(test);
                // Both JUnit 3's AssertionFailedError and Java's AssertionError count as failures.
                // Anything else recorded counts as an error.
                if (throwable instanceof AssertionFailedError || throwable instanceof java.lang.AssertionError) {
                    return TestResult.FAIL;
                }
                else {
                    return TestResult.ERROR;
                }
            }
            else {
                return TestResult.PASS;
            }
        }
    }
    
    /**
     * Three decimals, so 1234 ms prints as 1.234.
     */
    private NumberFormat nf = new DecimalFormat("0.000");
    /**
     * Keyed by the Test objects passed to the listener calls, which the wrapper later uses for
     * lookups.
     */
    private Hashtable<Test,Long> testStarts = new Hashtable<>();
    private PrintStream printStream;
    private Hashtable<Test,Throwable> failures = new Hashtable<>();
    private String systemOutput = null;
    private String systemError = null;
    private boolean verbose = false;
    /**
     * Null at first, so the first finished test always prints its class heading.
     */
    private String currentClassNameUnderTest;
    
    /**
     * Divides by 1000.0 so fractions survive, for example 1500 ms becomes 1.5.
     */
    private static double millisToSeconds(long millis) {
        return (millis / ONE_SECOND_MS);
    }
    
    public PlainTextResultFormatter(OutputStream stream, boolean verbose) {
        setOutput(stream);
        this.verbose = verbose;
    }
    
    private void printResultsHeader() {
        printStream.println();
        printStream.printf(ROW_FORMAT, "TEST CASE", "TIME (s)", "RESULT");
        printLine();
    }
    
    private void printLine() {
        printStream.printf(ROW_FORMAT, "------------------------------------------------", "--------", "------");
    }

    /**
     * The destination stream for outputting the plain text results.
     *
     * @param out
     *            an <code>OutputStream</code>.
     */
    public void setOutput(OutputStream out) {
        if (out == null) throw new IllegalArgumentException("output stream cannot be null");
        // Each call wraps the stream in a new PrintStream. The constructor calls this method, so
        // printStream is never null afterwards.
        printStream = new PrintStream(out);
    }

    /**
     * Sets the captured standard output, printed at the end of the suite.
     *
     * @param out
     *            the captured standard output
     */
    public void setSystemOutput(String out) {
        systemOutput = out;
    }

    /**
     * Sets the captured standard error, printed at the end of the suite.
     *
     * @param err
     *            the captured standard error
     */
    public void setSystemError(String err) {
        systemError = err;
    }

    /**
     * Prints the results table header in verbose mode.
     * @param suite the test
     * @see JUnitResultFormatter#startTestSuite(JUnitTest)
     */
    public void startTestSuite(JUnitTest suite) {
        if (verbose) {
            printResultsHeader();
        }
    }

    /**
     * Prints the suite summary, the failing tests and any captured output.
     * @param suite the test
     * @see JUnitResultFormatter#endTestSuite(JUnitTest)
     */
    public void endTestSuite(JUnitTest suite) {
        if (verbose) {
            printLine();
        }
        
        // Example summary: Tests run: 3, Failures: 1, Errors: 0, Time elapsed: 1.234s.
        StringBuffer buffer = new StringBuffer("Tests run: ");
        buffer.append(suite.runCount())
              .append(", Failures: ").append(suite.failureCount())
              .append(", Errors: ").append(suite.errorCount())
              .append(", Time elapsed: ").append(nf.format(millisToSeconds(suite.getRunTime()))).append("s.");
        
        if (!failures.isEmpty()) {
            buffer.append(StringUtils.LINE_SEPARATOR);
            buffer.append(StringUtils.LINE_SEPARATOR);
            buffer.append("Failing tests: ");
            int counter = 1;
            // Failing tests are numbered from 1 in the Hashtable's iteration order, which need not
            // match the order in which they ran. Each is followed by its trace as filtered by
            // Ant's JUnitTestRunner.
            for (Map.Entry<Test,Throwable> entry : failures.entrySet()) {
                Test test = entry.getKey();
                Throwable failure = entry.getValue();
                buffer.append(StringUtils.LINE_SEPARATOR);
                buffer.append(StringUtils.LINE_SEPARATOR);
                buffer.append(String.format("%s) %s", counter++, test)).append(StringUtils.LINE_SEPARATOR);
                buffer.append(JUnitTestRunner.getFilteredTrace(failure));
            }
        }

        // Captured output is shown only when it is non-empty. It is appended as given, with no
        // separator added before the closing rule.
        if (systemOutput != null && systemOutput.length() > 0) {
            buffer.append("------------- Standard Output ---------------")
                  .append(StringUtils.LINE_SEPARATOR)
                  .append(systemOutput)
                  .append("------------- ---------------- ---------------")
                  .append(StringUtils.LINE_SEPARATOR);
        }
        if (systemError != null && systemError.length() > 0) {
            buffer.append("------------- Standard Error -----------------")
                  .append(StringUtils.LINE_SEPARATOR)
                  .append(systemError)
                  .append("------------- ---------------- ---------------")
                  .append(StringUtils.LINE_SEPARATOR);
        }

        buffer.append(StringUtils.LINE_SEPARATOR);
        printStream.print(buffer.toString());
    }

    /**
     * Interface TestListener.
     *
     * <p>
     * A new Test is started.
     *
     * @param test
     *            the test
     */
    public void startTest(Test test) {
        testStarts.put(test, new Long(System.currentTimeMillis()));
    }

    /**
     * Interface TestListener.
     *
     * <p>
     * A Test is finished.
     *
     * @param test
     *            the test
     */
    public void endTest(Test test) {
        // Non-verbose mode prints no rows, so only the summary from endTestSuite appears.
        if (!verbose) {
            return;
        }

        TestWrapper wrapper = new TestWrapper(test);
        
        double elapsedSeconds = millisToSeconds(wrapper.getElapsedTimeMillis());

        // Consecutive tests from the same class share one heading. If classes interleave, a
        // heading is printed again.
        if (!wrapper.getClassName().equals(currentClassNameUnderTest)) {
            currentClassNameUnderTest = wrapper.getClassName();
            printStream.println(currentClassNameUnderTest);
        }
        printStream.printf(ROW_FORMAT, "  * " + wrapper.getMethodName(), nf.format(elapsedSeconds), wrapper.getResult());        
    }

    /**
     * Interface TestListener.
     *
     * <p>
     * A Test failed.
     *
     * @param test
     *            the test
     * @param t
     *            the assertion
     */
    public void addFailure(Test test, AssertionFailedError t) {
        // Failures and errors share one map, and getResult tells them apart by the type of the
        // throwable.
        failures.put(test, t);
    }

    /**
     * Interface TestListener.
     *
     * <p>
     * A Test had an error.
     *
     * @param test
     *            the test
     * @param t
     *            the error
     */
    public void addError(Test test, Throwable t) {
        failures.put(test, t);
    }    
}
