package valvirel.core.cache;

/**
 * Fixed-capacity pair cache. When full, an insert replaces the least recently used pair.
 */
public final class LRUCache extends PairCache {

    private final Pair[] pairs;
    private final long[] lastUse;
    private long clock;

    public LRUCache(int capacity) {
        pairs = new Pair[capacity];
        lastUse = new long[capacity];
    }

    @Override
    public synchronized Pair lookupPair(int hint, Object key) {
        if (hint >= 0 && hint < pairs.length && pairs[hint] != null && pairs[hint].keyRef == key) {
            lastUse[hint] = ++clock;
            return pairs[hint];
        }
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i] != null && pairs[i].keyRef == key) {
                lastUse[i] = ++clock;
                return pairs[i];
            }
        }
        return null;
    }

    @Override
    public synchronized Pair insert(Object key, Object value) {
        int slot = 0;
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i] == null) {
                slot = i;
                break;
            }
            if (lastUse[i] < lastUse[slot]) {
                slot = i;
            }
        }
        Pair pair = new Pair(key, value);
        pair.index = slot;
        pairs[slot] = pair;
        lastUse[slot] = ++clock;
        return pair;
    }
}
