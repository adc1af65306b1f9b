/*
 * Keeps a fixed-size ring of entries, each pairing an object with its taint data array; the
 * subclass also records a hash code. The static block sizes the table from a flag, or disables it
 * when the flag is zero or negative. add and addWithHashCode store an entry at a slot handed out
 * by a shared atomic counter and return that slot. get returns the slot's entry only if it still
 * refers to the same object, so callers keep the slot that add returned.
 */
package valvirel.core.tainting;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.config.Flag;

/**
 * Caches recently referenced taint data in a fixed-size table.
 * 
 */
@Inaccessible
class TaintCache {
    private static final int MAX_CACHE_SIZE = 1000000;
    private static final int MIN_CACHE_SIZE = 10000;
    private static int CACHE_LENGTH;
    private static TaintCache[] CACHE;
    private static AtomicInteger atomicIndex;

    static {
        
        int maxTaintDataFlows = Flag.getIntOrZero("com.obnonex.MaxTaintDataFlows");
        if(maxTaintDataFlows > 0){
            ENABLED = true;
            // For example, a flag of 500 gives max(min(500, 1000000), 10000) = 10000, and a flag
            // of 2000000 gives 1000000.
            CACHE_LENGTH = Math.max(Math.min(maxTaintDataFlows, MAX_CACHE_SIZE), MIN_CACHE_SIZE);
            CACHE = new TaintCache[CACHE_LENGTH];
            atomicIndex = new AtomicInteger();
        } else {
            ENABLED = false;
            CACHE_LENGTH = 0;
            CACHE = null;
            atomicIndex = null;
        }
        VMLog.debug(LogCategory.TAINT_CACHE, "CACHE_LENGTH="+CACHE_LENGTH);
    }

    static boolean ENABLED;
    Object /* tainted object */tainted;
    TaintData[] /* metadata */metadata;

    static int add(Object tainted, TaintData[] metadata) {
        // A null metadata array is not stored, and 0 is returned.
        if (metadata == null)
            return 0;

        TaintCache entry = new TaintCache(tainted, metadata);
        TaintCache[] cache = CACHE;
        int index = allocIndexAtomic();
        cache[index] = entry;
        return index;
    }

    static int addWithHashCode(Object tainted, TaintData[] metadata, int hashCode) {
               
        if (metadata == null)
            return 0;

        TaintCacheWithHashCode entry = new TaintCacheWithHashCode(tainted, metadata, hashCode);
        TaintCache[] cache = CACHE;
        int index = allocIndexAtomic();
        cache[index] = entry;
        return index;
    }
   
    /**
     * Hands out slots 1 to CACHE_LENGTH-1 in turn, so older entries get overwritten. When the
     * counter reaches CACHE_LENGTH, it is reset and 0 is returned. If the compare-and-set fails,
     * the loop increments again. With CACHE_LENGTH 10000, calls yield 1 through 9999, then 0, then
     * 1.
     */
    private static int allocIndexAtomic() {
        int i;
        do {
            // indices start at 1; on overflow the counter is reset to 0
            i = atomicIndex.incrementAndGet();
            if (i < CACHE_LENGTH) {
                return i;
            }
        } while (!atomicIndex.weakCompareAndSet(i, 0));

        return 0;

    }
    
    static TaintCache get(Object tainted, int slot) {
        if (slot < 0 || slot >= CACHE.length) {
            return null;
        }
        TaintCache entry = CACHE[slot];
        // The check is by identity, so a slot reused by another object returns null instead of
        // foreign metadata.
        if (entry != null && entry.tainted != tainted) {
            return null;
        }
        return entry;
    }

    private TaintCache(Object tainted, TaintData[] metadata) {
        this.tainted = tainted;
        this.metadata = metadata;
    }
    
    /**
     * Plain entries report 0, and TaintCacheWithHashCode returns its recorded value.
     */
    int getHashCode() {
        return 0;
    }

    final void clear() {
        this.tainted = null;
        this.metadata = null;
    }

    // cache entry that also records a hash code.
    static final class TaintCacheWithHashCode extends TaintCache {
        
        TaintCacheWithHashCode(Object tainted, TaintData[] metadata, int hashCode) {
            super(tainted, metadata);
            this.hashCode = hashCode;
        }

        final int hashCode;

        @Override
        final int getHashCode() {
            return hashCode;
        }

    }
}
