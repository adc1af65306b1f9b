/*
 * Holds the user-facing strings for startup errors, warnings and registration progress, either as
 * constants or as small formatting methods that splice in a file, version, connection label or
 * argument.
 */
package obnonex;

import java.io.File;

public final class Messages {
    private Messages() {
        // Util Class
    }

    public static final String WEB_INFO = "See https://www.vendor.example/ for more details.";

    public static final String OBNONEX_ACTIVATION = "Activating Obnonex ARMR, please wait.";

    /**
     * Package-private, so only classes in the obnonex package, such as Container, use these.
     */
    static final String AGENT_INITIALIZED_EXCEPTION = "Obnonex Agent already initialized";
    /**
     * Container.agentmain throws this, since attaching after startup is unsupported.
     */
    static final String UNSUPPORTED_STARTUP_ORDER_EXCEPTION = "Obnonex Agent must be loaded at JVM startup";

    public static final String OBNONEX_HOME_IS_NOT_DEFINED_EXCEPTION = "\"ObnonexHome\" is not defined, please define a \"ObnonexHome\" property";

    /**
     * The value is printed through File.toString, so it shows the path as given.
     */
    public static String invalidObnonexHomeException(File obnonexHome) {
        return "Invalid \"ObnonexHome\"=" + obnonexHome + "\" property; value must be a readable directory";
    }

    public static String obnonexFileNotFound(File file) {
        return file + " does not exist, or cannot be read";
    }
    public static String unsupportedJavaVersion(int javaVersion) {
        // Takes the parsed major version; for example, 10 yields "Unsupported Java version 10"
        // followed by the fixed list of supported releases.
        return "Unsupported Java version " + javaVersion + ". Obnonex requires Java SE 7, 8, 11 or later";
    }

    public static String unknownJavaVersion(String javaVersion) {
        return "Unknown Java version '" + javaVersion + "'";
    }

    public static final String LINKAGE_ERROR_CLASSES_NOT_LOADING_FROM_OBNONEX_JAR = "Obnonex classes not loading from 'obnonex.jar'.";

    public static final String OBNONEX_JAR_MUST_BE_FIRST_EXCEPTION = "obnonex.jar must be the first Java Agent in the JVM command line";
    public static final String LEGACY_LAUNCH_MODE_WARNING = "using legacy launch mode; advanced launch mode is recommended";

    /**
     * HttpConnection uses this, with the destination's label, when a trust store path is given for
     * a URL that is not secure, since that store is then unused.
     */
    public static String connectionNotConfiguredCorrectly(final String conn) {
        return conn + " is not configured correctly." +
                       " Connection will not be secure despite having custom trust store defined.";
    }

    public static String warnReentryToMain(final String args) {
        return "Reentry to main with args: "+args;
    }

    /**
     * The exception's toString, usually its class and message, is appended.
     */
    public static String warnConsoleLogInitialization(Exception e) {
        return "Console log file initialization failed: " + e;
    }

    /**
     * The argument is concatenated unchanged; for example, "-Xmx1g" yields "ignoring option
     * -Xmx1g; JVM options must come before obnonex.Container".
     */
    public static String warnIgnoringArgument(final String arg) {
        // The wording assumes the option came after obnonex.Container on the command line.
        return "ignoring option " + arg + "; JVM options must come before obnonex.Container";
    }

    // Registration Messages:

    public static final String NEW_INSTANCE = "Obnonex info: New Instance detected. Registering with Control Centre ...";
    public static final String NEW_INSTANCE_AWAITING_RULES = "Obnonex info: Instance awaiting configuration update from Control Centre.";
    public static final String NEW_INSTANCE_APPLIER_RULES = "Obnonex info: Security Rules received & applied.";
    public static final String CONTROLLER_UNAVAILABLE_RETRY = "Obnonex info: Controller is unavailable at present. Instance will try re-connect later.";

    /**
     * The id is appended as is after the fixed prefix.
     */
    public static String newInstanceId(final String instance) {
        return "Obnonex info: Registration successful. Assigned Instance id: " + instance;
    }

    /**
     * The connection string is placed where the console address goes in the text.
     */
    public static String instanceNeedAcknowledge(final String conn) {
        return "Obnonex info: Instance awaiting authorisation. Visit Control Centre at "+conn+" ...";
    }
}
