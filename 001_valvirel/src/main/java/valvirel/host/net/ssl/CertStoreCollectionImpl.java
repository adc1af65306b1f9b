/*
 * Presents a subclass accessor's array of Parameter entries as a read-only raw Collection, the
 * form CollectionCertStoreParameters accepts. size and isEmpty come straight from the accessor.
 * iterator and toArray fetch the Parameter array from the accessor and decode each entry, skipping
 * null entries and entries that decode to null. As a result, size counts raw entries while
 * iteration may yield fewer. Mutating methods, contains, containsAll and equals report through
 * CRYPTO.failIfEnabled and then return false.
 */
package valvirel.host.net.ssl;

import static valvirel.core.config.BuiltInSelfTest.CRYPTO;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import valvirel.host.net.ssl.CertStoreBackend.Parameter;

public class CertStoreCollectionImpl implements Collection {
    public static abstract class CollectionAccessor {
        public abstract int size();
        
        public abstract boolean isEmpty();
        
        @SuppressWarnings("unchecked")
        public abstract Parameter[] toArray();
    }
    
    private final CollectionAccessor accessor;
    
    /**
     * Walks the array while holding one decoded value ahead. nextIndex stays on the entry that
     * produced nextValue until next consumes it.
     */
    static final class IteratorImpl implements Iterator {
        private final Parameter[] params;
        private int nextIndex;
        private Object nextValue;
        
        IteratorImpl(Parameter[] params) {
            this.params = params;
        }

        @Override
        public boolean hasNext() {
            // A value cached by an earlier hasNext is reused without decoding again, so repeated
            // hasNext calls do not advance the iterator.
            if (nextValue != null) {
                return true;
            }
            // Example: for entries [null, p1 that decodes to null, p2], hasNext skips indexes 0
            // and 1 and stops at 2 with p2's decoded value cached and nextIndex still 2.
            while (nextIndex < params.length) {
                Parameter p = params[nextIndex];
                if (p != null) {
                    nextValue = p.get();
                    if (nextValue != null) {
                        return true;
                    }
                }
                nextIndex++;
            }
            return false;
        }

        @Override
        public Object next() {
            if (hasNext()) {
                Object next = nextValue;
                nextValue = null;
                // The index moves past the consumed entry here, not in hasNext, which keeps
                // nextIndex on the cached entry between the two calls.
                nextIndex++;
                return next;
            }
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
    
    CertStoreCollectionImpl(CollectionAccessor accessor) {
        this.accessor = accessor;
    }

    @Override
    public int size() {
        return accessor.size();
    }
    
    @Override
    public boolean isEmpty() {
        return accessor.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        CRYPTO.failIfEnabled("unsupported");
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator iterator() {
        // Each call fetches the array from the accessor again. Entries are decoded only as the
        // iterator advances.
        Parameter[] params = accessor.toArray();
        return new IteratorImpl(params);
    }

    @Override
    public Object[] toArray() {
        Parameter[] params = accessor.toArray();
        // The result is sized for every entry and then trimmed. For example, 4 entries with one
        // null and one undecodable give resultSize 2 and a copy of length 2.
        Object[] result = new Object[params.length];
        int resultSize = 0;
        for (int i = 0; i < params.length; i++) {
            Parameter p = params[i];
            if (p != null) {
                Object next = p.get();
                if (next != null) {
                    result[resultSize++] = next;
                }
            }
        }
        if (resultSize < result.length) {
            result = Arrays.copyOf(result, resultSize);
        }
        return result;
    }

    @Override
    public Object[] toArray(Object[] other) {
        CRYPTO.failIfEnabled("incomplete impl");
        Object[] array = toArray();
        // Always returns a new array whose component type matches the argument's, and the argument
        // itself is never filled. Arrays.copyOf throws ArrayStoreException if a decoded element
        // does not fit that component type.
        return Arrays.copyOf(array, array.length, other.getClass());
    }

    @Override
    public boolean add(Object e) {
        CRYPTO.failIfEnabled("unsupported");
        return false;
    }

    @Override
    public boolean remove(Object o) {
        CRYPTO.failIfEnabled("unsupported");
        return false;
    }

    @Override
    public boolean containsAll(Collection c) {
        CRYPTO.failIfEnabled("unsupported");
        return false;
    }

    @Override
    public boolean addAll(Collection c) {
        CRYPTO.failIfEnabled("unsupported");
        return false;
    }

    @Override
    public boolean removeAll(Collection c) {
        CRYPTO.failIfEnabled("unsupported");
        return false;
    }

    @Override
    public boolean retainAll(Collection c) {
        CRYPTO.failIfEnabled("unsupported");
        return false;
    }

    @Override
    public void clear() {
        CRYPTO.failIfEnabled("unsupported");
    }
    
    @Override
    public boolean equals(Object o) {
        CRYPTO.failIfEnabled("unsupported");
        return false;
    }
}
