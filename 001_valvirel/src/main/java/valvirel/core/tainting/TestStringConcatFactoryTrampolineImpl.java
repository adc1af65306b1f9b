/*
 * Declares a string-concatenation trampoline subclass that cannot be instantiated: its constructor
 * never completes normally.
 */
package valvirel.core.tainting;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.trampolines.StringConcatFactoryTrampoline;

public class TestStringConcatFactoryTrampolineImpl extends StringConcatFactoryTrampoline {
  
  public TestStringConcatFactoryTrampolineImpl() {
    // The throw is needed because failIfEnabled returns its result.
    throw BuiltInSelfTest.ENVIRONMENT.failIfEnabled("Not supported");
  }
  
}
