package valvirel.core.cache;

import java.util.LinkedHashSet;

/**
 * A set that holds at most a given number of elements; when full, adding drops the oldest one.
 * Not synchronized.
 */
public final class FixedSizeCache<T> {

    private final int maxSize;
    private final LinkedHashSet<T> elements = new LinkedHashSet<T>();

    public FixedSizeCache(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Returns true when the element was not held yet.
     */
    public boolean add(T element) {
        if (elements.contains(element)) {
            return false;
        }
        if (elements.size() >= maxSize && !elements.isEmpty()) {
            elements.remove(elements.iterator().next());
        }
        return elements.add(element);
    }
}
