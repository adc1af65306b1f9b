package valvirel.core.cache;

/**
 * Holds one cached value, which may be null, so a cached null can be told from "not cached".
 */
public final class Item {

    public final Object value;

    public Item(Object value) {
        this.value = value;
    }
}
