package obnonex.events;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A class that represents an Agent's Security Events.
 */
public final class SecurityEvent {

    /**
     * Timestamp layout for toString(), with milliseconds and a numeric zone offset such as +0000,
     * in the JVM default time zone.
     */
    private static final String LOG_FILE_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS Z";

    /**
     * Number (long) of milliseconds, since January 1, 1970, 00:00:00 GMT, represented by this date.
     */
    public final long time;

    /**
     * String representation of Security event message.
     */
    public final String message;

    public SecurityEvent(final long time, final String message) {
        this.time = time;
        this.message = message;
    }

    /**
     * Returns a string representation of the SecurityEvent.
     * @return a string representation of the SecurityEvent.
     */
    @Override
    public String toString() {
        // A new SimpleDateFormat is built on each call because that class is not thread-safe, and
        // events may be printed from several threads.
        final StringBuffer sb = new StringBuffer();
        sb.append(new SimpleDateFormat(LOG_FILE_DATE_TIME_PATTERN).format(new Date(time)));
        // A null message prints the timestamp alone, with no trailing space.
        if (message != null) {
            sb.append(' ').append(message);
        }
        return sb.toString();
    }
}
