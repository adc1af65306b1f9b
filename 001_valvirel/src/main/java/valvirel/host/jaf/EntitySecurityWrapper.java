/*
 * Holds the single entity given at construction and returns it unchanged.
 */
package valvirel.host.jaf;

abstract class EntitySecurityWrapper<T> {
    private final T entity;

    protected EntitySecurityWrapper(final T entity) {
        this.entity = entity;
    }

    public T getEntity() {
        return entity;
    }
}
