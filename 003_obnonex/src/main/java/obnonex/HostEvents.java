/*
 * Buffers security events for two destinations, the management console and an optional local log
 * file, behind one shared singleton. triggerSecurityEvent copies each event into whichever buffers
 * are enabled. The console side is drained by iterating and then removing the sent events, and the
 * file side by writeToLogFile. The console flag follows setController and the instance delete and
 * undelete calls.
 */
package obnonex;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import obnonex.controller.Controller;
import obnonex.events.SecurityEvent;
import obnonex.events.SecurityEventsBuffer;
import obnonex.events.ThreadSafeSecurityEventsBuffer;
import obnonex.localfs.FileOperations;
import obnonex.safezone.Configuration;

public class HostEvents {
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    // Property key used to specify the local security log file location
    public static final String LOCAL_SECURITY_LOG_FILE_PATH = "SecurityLog";

    /**
     * Created eagerly, so the configuration property is read once, when the class loads.
     */
    private static final HostEvents INSTANCE = new HostEvents();

    // Two buffers for two destinations, controller and local file:
    SecurityEventsBuffer securityEventsBuffer = new ThreadSafeSecurityEventsBuffer();
    SecurityEventsBuffer logSecurityEventsBuffer = new ThreadSafeSecurityEventsBuffer();

    /**
     * Stays false until setController runs; while it is false, events are not kept for the
     * console.
     */
    private boolean managementConsolePresent = false;
    private File localSecurityLogFile;

    public static HostEvents getInstance() {
        return INSTANCE;
    }

    private HostEvents() {
        String localFilePathValue = Configuration.OBNONEX_PROPERTIES.getObnonexProperty(LOCAL_SECURITY_LOG_FILE_PATH);
        if (localFilePathValue != null) {
            setLocalSecurityLogFile(new File(localFilePathValue));
        }
    }

    public void setController(Controller controller) {
        managementConsolePresent = true;
    }

    /**
     * Events triggered while this is false bypass the console buffer, but events already buffered
     * are kept.
     */
    public void onInstanceDeleted() {
        managementConsolePresent = false;  // Change the flag not to publish events until instance is active again
    }

    public void onInstanceUndeleted() {
        managementConsolePresent = true;
    }

    void setLocalSecurityLogFile(File localSecurityLogFile) {
        this.localSecurityLogFile = localSecurityLogFile;
    }

    public void triggerSecurityEvent(long timestamp, String message) {
        // With neither destination active, no event object is created at all.
        if (!managementConsolePresent && localSecurityLogFile == null) {
            return;
        }
        SecurityEvent event = new SecurityEvent(timestamp, message);
        if (managementConsolePresent) {
            securityEventsBuffer.addEvent(event);
        }
        if (localSecurityLogFile != null) {
            logSecurityEventsBuffer.addEvent(event);
        }
    }

    public Iterator<SecurityEvent> getSecurityEventsIterator() {
        return securityEventsBuffer.iterator();
    }

    public void removeSecurityEvents(Collection<SecurityEvent> events) {
        securityEventsBuffer.remove(events);
    }

    public void writeToLogFile() {
        if (localSecurityLogFile == null) {
            return;
        }

        try {
            if (!localSecurityLogFile.exists()) {
                localSecurityLogFile.createNewFile();
            }

            StringBuffer buffer = new StringBuffer();
            final List<SecurityEvent> written = new ArrayList<SecurityEvent>();
            // All buffered events are joined into one string, each followed by the platform line
            // separator, so the file gets a single append.
            for (final Iterator iterator = logSecurityEventsBuffer.iterator(); iterator.hasNext();) {
                final SecurityEvent event = (SecurityEvent) iterator.next();
                buffer.append(event.toString()).append(LINE_SEPARATOR);
                written.add(event);
            }

            FileOperations.append(localSecurityLogFile, buffer.toString());
            // Only the collected events are removed, so any other buffered events stay; an
            // IOException from the append skips this removal, and the same events are retried on
            // the next call.
            logSecurityEventsBuffer.remove(written);
        } catch (IOException e) {
            // Failures writing to the log file are ignored; the events stay buffered for the next write
        }
    }
}
