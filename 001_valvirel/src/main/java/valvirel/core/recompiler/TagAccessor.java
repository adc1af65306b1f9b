package valvirel.core.recompiler;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import sylara.unsafe.Inaccessible;

/**
 * Gives each object its head Tag. Objects are held weakly and told apart by identity, so a tag
 * lives as long as its object; a null object has no tag.
 */
@Inaccessible
public final class TagAccessor {
    private static final Map<Key, Tag> TAGS = new HashMap<Key, Tag>();
    private static final ReferenceQueue<Object> QUEUE = new ReferenceQueue<Object>();

    private TagAccessor() {
    }

    public static Tag getTag(Object object) {
        if (object == null) {
            return null;
        }
        synchronized (TAGS) {
            for (Object gone; (gone = QUEUE.poll()) != null; ) {
                TAGS.remove(gone);
            }
            Key key = new Key(object, QUEUE);
            Tag tag = TAGS.get(key);
            if (tag == null) {
                tag = new Tag();
                TAGS.put(key, tag);
            }
            return tag;
        }
    }

    private static final class Key extends WeakReference<Object> {
        private final int hash;

        Key(Object object, ReferenceQueue<Object> queue) {
            super(object, queue);
            hash = System.identityHashCode(object);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            Object referent = get();
            return other instanceof Key && referent != null && referent == ((Key) other).get();
        }
    }
}
