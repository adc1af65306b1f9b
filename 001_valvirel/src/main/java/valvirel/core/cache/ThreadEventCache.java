package valvirel.core.cache;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps at most one event per thread. startEvent returns null while the thread already has an
 * event, so only the outermost caller starts and ends it; nested callers see the same event
 * through getCurrentEvent.
 */
public final class ThreadEventCache {

    private final ThreadLocal<ThreadEvent> current = new ThreadLocal<ThreadEvent>();
    private final AtomicInteger eventCount = new AtomicInteger();

    public ThreadEvent startEvent() {
        if (current.get() != null) {
            return null;
        }
        ThreadEvent event = new ThreadEvent(this);
        current.set(event);
        eventCount.incrementAndGet();
        return event;
    }

    void endEvent(ThreadEvent event) {
        if (current.get() == event) {
            current.remove();
        }
        eventCount.decrementAndGet();
    }

    public ThreadEvent getCurrentEvent() {
        return current.get();
    }

    /**
     * The number of events in progress on all threads.
     */
    public int getEventCount() {
        return eventCount.get();
    }

    public Object getCurrentStateValue(Object key) {
        ThreadEvent event = current.get();
        return event == null ? null : event.getState(key);
    }

    /**
     * Returns false when the thread has no event, and nothing is stored.
     */
    public boolean setCurrentState(Object key, Object value) {
        ThreadEvent event = current.get();
        if (event == null) {
            return false;
        }
        event.setState(key, value);
        return true;
    }

    /**
     * Returns true when the current event held a state for the key.
     */
    public boolean clearCurrentState(Object key) {
        ThreadEvent event = current.get();
        return event != null && event.clearState(key);
    }
}
