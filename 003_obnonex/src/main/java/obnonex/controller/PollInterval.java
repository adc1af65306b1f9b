package obnonex.controller;

/**
 * Fixed waits between two runs of a background job.
 */
public enum PollInterval {
    EVERY_FIVE_SECONDS(5 * 1000L);

    private final long millis;

    private PollInterval(long millis) {
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }
}
