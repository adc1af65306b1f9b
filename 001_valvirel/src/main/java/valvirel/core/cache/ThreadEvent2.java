package valvirel.core.cache;

/**
 * One event of a {@link ThreadEventStack}. Events nest: each one links to the event it was
 * started inside of, and carries a value its user may read and replace.
 */
public final class ThreadEvent2 {

    private final ThreadEventStack stack;
    private final ThreadEvent2 next;
    public Object value;

    ThreadEvent2(ThreadEventStack stack, ThreadEvent2 next, Object value) {
        this.stack = stack;
        this.next = next;
        this.value = value;
    }

    /**
     * The enclosing event on the same thread, or null for the outermost one.
     */
    public ThreadEvent2 nextEvent() {
        return next;
    }

    public void endEvent() {
        stack.endEvent(this);
    }
}
