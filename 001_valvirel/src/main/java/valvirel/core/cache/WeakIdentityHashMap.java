package valvirel.core.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Map with weakly held keys compared by identity. Entries whose key was collected are dropped on
 * the next access. Not synchronized.
 */
public final class WeakIdentityHashMap<K, V> {

    private final HashMap<Key, V> map = new HashMap<Key, V>();
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

    public V get(K key) {
        expunge();
        return map.get(new Key(key, null));
    }

    public V put(K key, V value) {
        expunge();
        return map.put(new Key(key, queue), value);
    }

    private void expunge() {
        Object ref;
        while ((ref = queue.poll()) != null) {
            map.remove(ref);
        }
    }

    private static final class Key extends WeakReference<Object> {
        private final int hash;

        Key(Object referent, ReferenceQueue<Object> queue) {
            super(referent, queue);
            hash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key)) return false;
            Object referent = get();
            return referent != null && referent == ((Key) o).get();
        }
    }
}
