/*
 * Contract for a store of security events: add one, iterate over all, and remove a delivered
 * collection.
 */
package obnonex.events;

import java.util.Collection;
import java.util.Iterator;

public interface SecurityEventsBuffer {

    public void addEvent(SecurityEvent event);

    public Iterator<SecurityEvent> iterator();

    public void remove(Collection<SecurityEvent> events);
}
