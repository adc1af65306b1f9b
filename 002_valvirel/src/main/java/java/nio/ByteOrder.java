/*
 * Represents the two byte orders as singleton instances compared by identity, and maps a host
 * boolean, where true means little-endian, to and from them. nativeOrder asks the nio backend
 * through the nested privileged accessor, then converts the answer with convertToGuest.
 */
package java.nio;

import sylara.unsafe.Inaccessible;

import valvirel.handle.nio.BufferProxy;

public final class ByteOrder {

    private String name;

    private ByteOrder(String name) {
        super();
        this.name = name;
    }
    
    public static final ByteOrder BIG_ENDIAN = new ByteOrder("BIG_ENDIAN");
    public static final ByteOrder LITTLE_ENDIAN = new ByteOrder("LITTLE_ENDIAN");

    public static ByteOrder nativeOrder() {
        return convertToGuest(PrivilegedAccessor.getNativeOrder());
    }

    @Override
    public String toString() {
        return name;
    }

    @Inaccessible
    public static final ByteOrder convertToGuest(boolean b) {
        return b ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
    }

    @Inaccessible
    public static final boolean convertToHost(ByteOrder order) {
        if (order == ByteOrder.LITTLE_ENDIAN)
            return true;
        if (order == ByteOrder.BIG_ENDIAN)
            return false;
        throw new InternalError();
    }

    @Inaccessible
    private static final class PrivilegedAccessor
        extends sylara.unsafe.PrivilegedAccessor {
        
        /**
         * Returns the backend's flag in the same convention convertToGuest expects, true for
         * little-endian.
         */
        public static boolean getNativeOrder() {
            return BufferProxy.__nio_backend.nativeOrder();
        }
        
    }
}
