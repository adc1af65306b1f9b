/*
 * Groups flags by feature, and each constant keeps the label that Flag.printFlagsFinal shows in
 * its option table.
 */
package valvirel.core.config;

enum FlagFeature {
    LAUNCHER("launcher")
    , JVM("jvm")
    , MC("management-console")
    , SECURITY("security")
    , SELF_TEST("self-test");
    
    private final String info;
    
    private FlagFeature(String info) {
        this.info = info;
    }

    /**
     * Returns the label rather than the constant name, so MC prints as "management-console".
     */
    @Override
    public String toString() {
        return info;
    }
}
