package common;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

import valvirel.core.config.DebugOptions;

public class FilteredRunnerTest {

    @RunWith(FilteredRunner.class)
    @Suite.SuiteClasses({ A.class, B.class })
    public static class Both {
    }

    public static class A {
        @Test
        public void a() {
        }
    }

    public static class B {
        @Test
        public void b() {
        }

        @Test
        public void c() {
        }
    }

    @Test
    public void namedTestCaseRunsAloneOtherwiseAllRun() {
        String key = DebugOptions.HOST_UNIT_TESTS_TESTCASES_TO_RUN;
        assertEquals(3, JUnitCore.runClasses(Both.class).getRunCount());
        System.setProperty(key, "FilteredRunnerTest$B");
        try {
            Result result = JUnitCore.runClasses(Both.class);
            assertEquals(2, result.getRunCount());
            assertTrue(result.wasSuccessful());
        } finally {
            System.clearProperty(key);
        }
    }
}
