/*
 * JUnit suite entry that runs the classpath-scanning suite through FilteredRunner.
 */
package valvirel.host.misc;

import common.FilteredRunner;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(FilteredRunner.class)
@Suite.SuiteClasses({ AllTestsOnTestClassPath.class })
public class AllTests {

}
