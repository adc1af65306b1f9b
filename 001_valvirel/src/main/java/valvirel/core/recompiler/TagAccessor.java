package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import valvirel.core.cache.WeakIdentityHashMap;

/**
 * Gives each object its head Tag. Objects are held weakly and told apart by identity, so a tag
 * lives as long as its object; a null object has no tag.
 */
@Inaccessible
public final class TagAccessor {
    private static final WeakIdentityHashMap<Object, Tag> TAGS = new WeakIdentityHashMap<Object, Tag>();

    private TagAccessor() {
    }

    public static Tag getTag(Object object) {
        if (object == null) {
            return null;
        }
        synchronized (TAGS) {
            Tag tag = TAGS.get(object);
            if (tag == null) {
                tag = new Tag();
                TAGS.put(object, tag);
            }
            return tag;
        }
    }
}
