package obnonex.controller;

/**
 * Identifies the protected application: the main class or jar the JVM was started with, and the
 * application context names given at boot.
 */
public class ApplicationFingerprint {

    private final String applicationPath;
    private final String applicationArgs;

    /**
     * Null context names are skipped; the rest are joined with a space.
     */
    public ApplicationFingerprint(String[] applicationContextNames) {
        String command = System.getProperty("sun.java.command", "").trim();
        int space = command.indexOf(' ');
        this.applicationPath = space < 0 ? command : command.substring(0, space);
        StringBuilder args = new StringBuilder();
        for (String name : applicationContextNames) {
            if (name != null) {
                args.append(args.length() == 0 ? "" : " ").append(name);
            }
        }
        this.applicationArgs = args.toString();
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    public String getApplicationArgs() {
        return applicationArgs;
    }

    @Override
    public String toString() {
        return "applicationPath : " + applicationPath + ", applicationArgs : " + applicationArgs;
    }
}
