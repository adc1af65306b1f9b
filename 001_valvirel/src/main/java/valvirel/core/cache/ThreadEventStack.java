package valvirel.core.cache;

/**
 * A per-thread stack of nested events; the innermost one is the current event.
 */
public final class ThreadEventStack {

    private final ThreadLocal<ThreadEvent2> top = new ThreadLocal<ThreadEvent2>();

    public ThreadEvent2 startEvent() {
        return startEvent(null);
    }

    public ThreadEvent2 startEvent(Object value) {
        ThreadEvent2 event = new ThreadEvent2(this, top.get(), value);
        top.set(event);
        return event;
    }

    public ThreadEvent2 currentEvent() {
        return top.get();
    }

    /**
     * Pops the event together with any inner event that was not ended; an event that is not on
     * this thread's stack is ignored.
     */
    void endEvent(ThreadEvent2 event) {
        for (ThreadEvent2 e = top.get(); e != null; e = e.nextEvent()) {
            if (e == event) {
                if (event.nextEvent() == null) {
                    top.remove();
                } else {
                    top.set(event.nextEvent());
                }
                return;
            }
        }
    }
}
