/*
 * Turns on debug logging at DEBUG level, assertions, the self-test switch and two verification
 * switches by setting system properties, but only those still unset, so values already given, such
 * as on the command line, are kept.
 */
package valvirel.host.launcher;

final class BuiltInSelfTests {

    static void enableAllSelfTests() {
        setPropertyIfNull("com.obnonex.debug.log", "com.obnonex.RunSelfTests.log");
        setPropertyIfNull("com.obnonex.debug.log_level", "DEBUG");
        setPropertyIfNull("com.obnonex.debug.enable_asserts", Boolean.toString(true));
        setPropertyIfNull("com.obnonex.RunSelfTests", Boolean.toString(true));
        setPropertyIfNull("com.obnonex.VerifyMethodInsn", Boolean.toString(true));
        setPropertyIfNull("com.obnonex.VerifyCallerClass", Boolean.toString(true));
    }

    private static void setPropertyIfNull(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
