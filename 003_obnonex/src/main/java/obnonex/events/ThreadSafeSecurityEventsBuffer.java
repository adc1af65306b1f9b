/*
 * Holds security events in a concurrent queue, so producers can add while a dispatcher iterates,
 * sends, and then removes what it delivered.
 */
package obnonex.events;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ThreadSafeSecurityEventsBuffer implements SecurityEventsBuffer {
    private static final int MAX_BUFFER_SIZE = 100000;
    private AbstractQueue<SecurityEvent> queue;

    public ThreadSafeSecurityEventsBuffer() {
        this.queue = new ConcurrentLinkedQueue<SecurityEvent>();
    }

    @Override
    public void addEvent(final SecurityEvent event) {
        // An add is still allowed when exactly 100000 events are queued, so the queue holds at
        // most 100001; every later event is dropped without notice until removals shrink it.
        if(queue.size() <= MAX_BUFFER_SIZE){
            queue.add(event);
        }
    }

    @Override
    public Iterator<SecurityEvent> iterator() {
        return queue.iterator();
    }

    @Override
    public void remove(final Collection<SecurityEvent> events) {
        queue.removeAll(events);
    }
}
