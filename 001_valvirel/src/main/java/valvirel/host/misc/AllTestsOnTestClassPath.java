/*
 * Runs all test classes, jars included, found on the path in the unit-test classpath property.
 */
package valvirel.host.misc;

import org.junit.extensions.cpsuite.ClasspathSuite;
import org.junit.runner.RunWith;

@RunWith(ClasspathSuite.class)
@ClasspathSuite.IncludeJars(true)
@ClasspathSuite.ClasspathProperty("com.obnonex.debug.unittest.classpath")
class AllTestsOnTestClassPath {
}
