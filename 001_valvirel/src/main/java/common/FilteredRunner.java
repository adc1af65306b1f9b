package common;

import org.junit.runner.Description;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.manipulation.NoTestsRemainException;
import org.junit.runners.Suite;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.RunnerBuilder;

import valvirel.core.config.DebugOptions;

/**
 * A Suite that, when com.obnonex.debug.unittest.testcase names a test class (fully qualified or
 * simple name), runs only the tests of that class; otherwise it runs every test of the suite.
 */
public class FilteredRunner extends Suite {

    public FilteredRunner(Class<?> klass, RunnerBuilder builder) throws InitializationError {
        super(klass, builder);
        final String testCase = System.getProperty(DebugOptions.HOST_UNIT_TESTS_TESTCASES_TO_RUN);
        if (testCase != null && !testCase.isEmpty()) {
            try {
                filter(new Filter() {
                    @Override
                    public boolean shouldRun(Description description) {
                        if (description.isTest()) {
                            final String className = description.getClassName();
                            return className.equals(testCase) || className.endsWith("." + testCase);
                        }
                        for (Description child : description.getChildren()) {
                            if (shouldRun(child)) {
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public String describe() {
                        return "test case " + testCase;
                    }
                });
            } catch (NoTestsRemainException e) {
                throw new InitializationError("No test of " + testCase + " found");
            }
        }
    }
}
