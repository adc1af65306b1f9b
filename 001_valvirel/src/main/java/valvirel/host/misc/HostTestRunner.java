/*
 * Runs the AllTests suite as a single JUnit 3-style test through a JUnit4TestAdapter and reports
 * it through Ant result formatters. A plain-text formatter always writes to standard output, and
 * an XML file is added when a report directory is set. run first checks that the test class path
 * property is present, since the classpath suite discovers its tests from it. The suite is then
 * repeated a configured number of times, stopping at the first unsuccessful run, and the boolean
 * result tells the caller whether every run succeeded.
 */
package valvirel.host.misc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import junit.framework.JUnit4TestAdapter;
import junit.framework.TestResult;

import org.apache.tools.ant.taskdefs.optional.junit.JUnitResultFormatter;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitTest;
import org.apache.tools.ant.taskdefs.optional.junit.XMLJUnitResultFormatter;

import valvirel.core.config.Flag;

public class HostTestRunner {

    public boolean run() {
        // The test class path must be configured.
        String testClassPath = System.getProperty("com.obnonex.debug.unittest.classpath");

        if (testClassPath == null) {
            System.err.println("Unit test class path not specified. Exiting.");
            System.err.format("Re-run with -D%s=<path-to-tests> to run all test classes on the given class path.\n", "com.obnonex.debug.unittest.classpath");
            // Returning false makes Main exit with status 1.
            return false;
        }

        System.out.println("Executing tests in " + testClassPath);
        return runUnitTests();
    }

    @SuppressWarnings("resource")
    private boolean runUnitTests() {
        String reportDirName = System.getProperty("com.obnonex.debug.unittest.reportdir");

        Class<?> testClass = valvirel.host.misc.AllTests.class;
        List<JUnitResultFormatter> formatters = new ArrayList<>();
        // The verbose flag decides whether per-test rows are printed or only the suite summary.
        formatters.add(new PlainTextResultFormatter(System.out, Flag.getBoolean("com.obnonex.debug.unittest.verbose")));

        // Add an XML formatter for generating a report.
        if (reportDirName != null && !reportDirName.isEmpty()) {
            File outputDir = new File(reportDirName);
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            // The XML report is named after the suite class, e.g.
            // TEST-valvirel.host.misc.AllTests.xml.
            File outFile = new File(outputDir, "TEST-" + testClass.getCanonicalName() + ".xml");
            XMLJUnitResultFormatter formatter = new XMLJUnitResultFormatter();

            try {
                formatter.setOutput(new FileOutputStream(outFile));
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                return false;
            }

            formatters.add(formatter);
        }

        // Defaults to 1 when the property is unset or is not a number. A value of 0 or less runs
        // nothing and counts as success.
        final int executions = Integer.getInteger("com.obnonex.debug.unittest.runs", 1);
        try {
            return runTest(testClass, executions, formatters);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean runTest(Class<?> testClass, int executions, Collection<JUnitResultFormatter> formatters) throws IOException {
        for (int i = 0; i < executions; i++) {
            if (!runTestOnce(testClass, formatters)) {
                return false;
            }
        }
        return true;
    }

    private boolean runTestOnce(Class<?> testcase, Collection<JUnitResultFormatter> formatters) throws IOException {
        TestResult test = new TestResult();

        // Formatters are registered as listeners before the run, so they receive each start, end,
        // failure and error event.
        for (JUnitResultFormatter formatter : formatters) {
            test.addListener(formatter);
        }

        JUnit4TestAdapter testAdapter = new JUnit4TestAdapter(testcase);

        JUnitTest junitTest = new JUnitTest(testcase.getName());

        final long start = System.currentTimeMillis();

        for (JUnitResultFormatter formatter : formatters) {
            // startTestSuite comes before the run so that the verbose table header precedes the
            // per-test rows.
            formatter.startTestSuite(junitTest);
        }

        testAdapter.run(test);

        // Run time and counts are set on the JUnitTest before endTestSuite, because the formatters
        // read them to print the summary.
        junitTest.setRunTime(System.currentTimeMillis() - start);
        junitTest.setCounts(test.runCount(), test.failureCount(), test.errorCount());

        for (JUnitResultFormatter formatter : formatters) {
            formatter.endTestSuite(junitTest);
        }

        return test.wasSuccessful();
    }
}
