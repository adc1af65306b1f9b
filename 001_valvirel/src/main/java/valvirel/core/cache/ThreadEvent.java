package valvirel.core.cache;

import java.util.HashMap;

/**
 * One event of a {@link ThreadEventCache} in progress on the current thread, with the states
 * stored for it. The states are dropped when the event ends.
 */
public final class ThreadEvent {

    private final ThreadEventCache cache;
    private HashMap<Object, Object> states;
    private boolean ended;

    ThreadEvent(ThreadEventCache cache) {
        this.cache = cache;
    }

    public Object getState(Object key) {
        return states == null ? null : states.get(key);
    }

    public void setState(Object key, Object value) {
        if (states == null) {
            states = new HashMap<Object, Object>();
        }
        states.put(key, value);
    }

    /**
     * Returns true when a state was stored for the key.
     */
    public boolean clearState(Object key) {
        if (states == null || !states.containsKey(key)) {
            return false;
        }
        states.remove(key);
        return true;
    }

    /**
     * Ends the event; a second call does nothing.
     */
    public void endEvent() {
        if (!ended) {
            ended = true;
            states = null;
            cache.endEvent(this);
        }
    }

    /**
     * Null-safe form of {@link #endEvent()}.
     */
    public static void endEvent(ThreadEvent event) {
        if (event != null) {
            event.endEvent();
        }
    }
}
