package valvirel.core.cache;

/**
 * Cache of pairs keyed by identity. Each inserted pair records its slot, which callers keep as a
 * hint so the next lookup of the same key finds it without a search.
 */
public abstract class PairCache {

    /**
     * Returns the pair whose key is the given object, or null. The hint is a slot index from
     * {@link Pair#getIndex()}; any value is accepted.
     */
    public abstract Pair lookupPair(int hint, Object key);

    /**
     * Stores a new pair for the key and returns it.
     */
    public abstract Pair insert(Object key, Object value);
}
