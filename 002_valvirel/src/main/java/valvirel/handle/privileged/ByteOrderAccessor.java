package valvirel.handle.privileged;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;

/**
 * Converts byte orders between the host backends, which hold the order as a boolean (true means
 * little-endian), and the guest's {@link java.nio.ByteOrder} constants.
 */
@Inaccessible
public final class ByteOrderAccessor {

    private ByteOrderAccessor() {
    }

    public static ByteOrder convertToGuest(boolean littleEndian) {
        return littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
    }

    /**
     * Anything but the two constants, null included, raises InternalError.
     */
    public static boolean convertToHost(ByteOrder order) {
        if (order == ByteOrder.LITTLE_ENDIAN)
            return true;
        if (order == ByteOrder.BIG_ENDIAN)
            return false;
        throw new InternalError();
    }
}
