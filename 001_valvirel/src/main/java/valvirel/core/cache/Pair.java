package valvirel.core.cache;

/**
 * An immutable key/value pair. Readers take the pair from a field once, so the key and the value
 * they check always come from the same pair. A pair held by a {@link PairCache} knows its slot.
 */
public final class Pair<V> {

    public final Object keyRef;
    public final V valueRef;
    int index = -1;

    public Pair(Object keyRef, V valueRef) {
        this.keyRef = keyRef;
        this.valueRef = valueRef;
    }

    /**
     * The slot of this pair in its cache, usable as the hint of a later lookup; -1 when the pair
     * is not held by a cache.
     */
    public int getIndex() {
        return index;
    }
}
