package valvirel.core.logging;

/**
 * Where log events go: to the local log file, to the remote syslog host, or to both.
 */
public enum LogMode {
    LOCAL(true, false), REMOTE(false, true), LOCAL_AND_REMOTE(true, true);

    private final boolean local;
    private final boolean remote;

    private LogMode(boolean local, boolean remote) {
        this.local = local;
        this.remote = remote;
    }

    public boolean shouldLogLocally() {
        return local;
    }

    public boolean shouldLogRemotely() {
        return remote;
    }

    /**
     * Case-insensitive lookup by name. An unknown value throws IllegalArgumentException; null
     * gives null.
     */
    public static LogMode from(String value) {
        if (value == null) {
            return null;
        }
        for (LogMode mode : values()) {
            if (mode.name().equalsIgnoreCase(value.trim())) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown log mode: " + value);
    }
}
