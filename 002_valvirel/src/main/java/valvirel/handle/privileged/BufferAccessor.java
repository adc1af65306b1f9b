package valvirel.handle.privileged;

import sylara.unsafe.Inaccessible;

import java.nio.Buffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.FieldAccess;

/**
 * Reads and writes the non-public fields of a guest {@link java.nio.Buffer}: the native address
 * of a direct buffer, its capacity, limit and position.
 */
@Inaccessible
public final class BufferAccessor {

    private static final FieldAccess ADDRESS = new FieldAccess(BuiltInSelfTest.IO, "java/nio/Buffer.address");
    private static final FieldAccess CAPACITY = new FieldAccess(BuiltInSelfTest.IO, "java/nio/Buffer.capacity");
    private static final FieldAccess LIMIT = new FieldAccess(BuiltInSelfTest.IO, "java/nio/Buffer.limit");
    private static final FieldAccess POSITION = new FieldAccess(BuiltInSelfTest.IO, "java/nio/Buffer.position");

    private BufferAccessor() {
    }

    public static long getAddress(Buffer buffer) {
        return ADDRESS.getLong(buffer);
    }

    public static void setAddress(Buffer buffer, long address) {
        ADDRESS.setLong(buffer, address);
    }

    public static int getCapacity(Buffer buffer) {
        return CAPACITY.getInt(buffer);
    }

    public static void setCapacity(Buffer buffer, int capacity) {
        CAPACITY.setInt(buffer, capacity);
    }

    public static int getLimit(Buffer buffer) {
        return LIMIT.getInt(buffer);
    }

    public static int getPosition(Buffer buffer) {
        return POSITION.getInt(buffer);
    }
}
