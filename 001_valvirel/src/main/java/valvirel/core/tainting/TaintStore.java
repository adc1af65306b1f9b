package valvirel.core.tainting;

import sylara.unsafe.Inaccessible;

import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * Where the taint data of strings and builders is kept. A tainted String holds a marker in its
 * hash field, and a tainted StringBuilder or StringBuffer holds it in the reserved tail of its
 * value array (two chars, or four bytes when byte-coded). The marker is MAGIC_32_BIT_MASK with the
 * TaintCache slot in the low bits; the slot entry keeps the taint data and, for a String, its real
 * hash code. A slot reused by another object leaves the old owner untainted.
 */
@Inaccessible
final class TaintStore {
    /**
     * All of these bits mark a tainted hash field or tail; the slot fits the remaining 20 bits,
     * since TaintCache holds at most 1000000 entries.
     */
    static final int MAGIC_32_BIT_MASK = 0xFFF00000;
    private static final int SLOT_MASK = ~MAGIC_32_BIT_MASK;

    static final TaintStore IMPL = new TaintStore();

    private TaintStore() {
    }

    /**
     * Tainting needs the slot table and the String and builder fields it writes to.
     */
    static boolean isSupported() {
        return TaintCache.ENABLED && StringUtils.STRING_HASH_OFFSET != Long.MIN_VALUE
                && StringUtils.STRING_BUILDER_VALUE_OFFSET != Long.MIN_VALUE
                && StringUtils.STRING_BUFFER_VALUE_OFFSET != Long.MIN_VALUE;
    }

    /**
     * String taint lives in the hash field, so the rewritten String.hashCode must go through
     * hashCode(String, int) below.
     */
    boolean isHashcodeTainted() {
        return true;
    }

    private static TaintCache getEntry(Object tainted, int marker) {
        if (!TaintCache.ENABLED || (marker & MAGIC_32_BIT_MASK) != MAGIC_32_BIT_MASK) {
            return null;
        }
        return TaintCache.get(tainted, marker & SLOT_MASK);
    }

    private static TaintCache getEntry(String string) {
        return getEntry(string, UnsafeUtils.getInt(string, StringUtils.STRING_HASH_OFFSET));
    }

    /**
     * The real hash code of a string whose hash field holds a marker. Without an entry the field
     * was either a real hash that looks like a marker, or the slot was reused; computing it again
     * is right in both cases.
     */
    int hashCode(String string, int hash) {
        TaintCache entry = getEntry(string, hash);
        return entry != null ? entry.getHashCode() : HashcodeHelper.computeHashCode(string);
    }

    boolean isTainted(String string) {
        return getEntry(string) != null;
    }

    TaintData[] getTaintData(String string) {
        TaintCache entry = getEntry(string);
        return entry != null ? entry.metadata : null;
    }

    /**
     * Null taints clear the string and put its real hash back. A string whose hash is already
     * cached keeps it untainted unless canTaintHashedString is set.
     */
    void setTaintData(String string, TaintData[] taints, boolean canTaintHashedString) {
        if (!TaintCache.ENABLED) {
            return;
        }
        int hash = UnsafeUtils.getInt(string, StringUtils.STRING_HASH_OFFSET);
        TaintCache entry = getEntry(string, hash);
        if (entry != null) {
            hash = entry.getHashCode();
            entry.clear();
        } else if (taints != null) {
            if (hash != 0 && !canTaintHashedString) {
                return;
            }
            // A real hash equal to a marker is computed again, so it is stored like any other.
            hash = HashcodeHelper.computeHashCode(string);
        } else {
            return;
        }
        if (taints != null) {
            hash = MAGIC_32_BIT_MASK | TaintCache.addWithHashCode(string, taints, hash);
        }
        UnsafeUtils.putInt(string, StringUtils.STRING_HASH_OFFSET, hash);
    }

    boolean isTainted(StringBuilder builder) {
        return getEntry(builder, getTail(builder)) != null;
    }

    boolean isTainted(StringBuffer buffer) {
        return getEntry(buffer, getTail(buffer)) != null;
    }

    TaintData[] getTaintData(StringBuilder builder) {
        return getTaintData((Object) builder);
    }

    TaintData[] getTaintData(StringBuffer buffer) {
        return getTaintData((Object) buffer);
    }

    void setTaintData(StringBuilder builder, TaintData[] taints) {
        setTaintData((Object) builder, taints);
    }

    void setTaintData(StringBuffer buffer, TaintData[] taints) {
        setTaintData((Object) buffer, taints);
    }

    private static TaintData[] getTaintData(Object builder) {
        TaintCache entry = getEntry(builder, getTail(builder));
        return entry != null ? entry.metadata : null;
    }

    private static void setTaintData(Object builder, TaintData[] taints) {
        if (!TaintCache.ENABLED) {
            return;
        }
        TaintCache entry = getEntry(builder, getTail(builder));
        if (entry != null) {
            entry.clear();
        } else if (taints == null) {
            return;
        }
        setTail(builder, taints != null ? MAGIC_32_BIT_MASK | TaintCache.add(builder, taints) : 0);
    }

    private static long valueOffset(Object builder) {
        return builder instanceof StringBuilder ? StringUtils.STRING_BUILDER_VALUE_OFFSET
                : StringUtils.STRING_BUFFER_VALUE_OFFSET;
    }

    /**
     * The int kept in the last two chars or four bytes of the value array; 0 when the array is
     * shorter than that.
     */
    private static int getTail(Object builder) {
        Object value = UnsafeUtils.getObject(builder, valueOffset(builder));
        if (value instanceof char[]) {
            char[] chars = (char[]) value;
            int n = chars.length;
            return n < 2 ? 0 : (chars[n - 2] << 16) | chars[n - 1];
        }
        byte[] bytes = (byte[]) value;
        int n = bytes.length;
        return n < 4 ? 0 : ((bytes[n - 4] & 0xFF) << 24) | ((bytes[n - 3] & 0xFF) << 16)
                | ((bytes[n - 2] & 0xFF) << 8) | (bytes[n - 1] & 0xFF);
    }

    /**
     * Writes the tail, first growing the array when the content reaches into it (or the array is
     * shorter than the tail), the same way the rewritten trimToSize sizes it.
     */
    private static void setTail(Object builder, int tail) {
        final boolean isBuilder = builder instanceof StringBuilder;
        final long valueOffset = valueOffset(builder);
        final long countOffset = isBuilder ? StringUtils.STRING_BUILDER_COUNT_OFFSET : StringUtils.STRING_BUFFER_COUNT_OFFSET;
        final long capacityOffset = isBuilder ? StringUtils.STRING_BUILDER_CAPACITY_OFFSET : StringUtils.STRING_BUFFER_CAPACITY_OFFSET;
        final int count = UnsafeUtils.getInt(builder, countOffset);
        Object value = UnsafeUtils.getObject(builder, valueOffset);
        if (value instanceof char[]) {
            char[] chars = (char[]) value;
            if (chars.length < count + 2) {
                chars = ArraysUtils.copyOf(chars, count + 2);
                UnsafeUtils.putObject(builder, valueOffset, chars);
                if (capacityOffset != Long.MIN_VALUE) { UnsafeUtils.putInt(builder, capacityOffset, chars.length); }
            }
            chars[chars.length - 2] = (char) (tail >>> 16);
            chars[chars.length - 1] = (char) tail;
        } else {
            byte[] bytes = (byte[]) value;
            final int size = (count << StringUtils.getCoder(builder)) + 4;
            if (bytes.length < size) {
                bytes = ArraysUtils.copyOf(bytes, size);
                UnsafeUtils.putObject(builder, valueOffset, bytes);
            }
            final int n = bytes.length;
            bytes[n - 4] = (byte) (tail >>> 24);
            bytes[n - 3] = (byte) (tail >>> 16);
            bytes[n - 2] = (byte) (tail >>> 8);
            bytes[n - 1] = (byte) tail;
        }
    }
}
