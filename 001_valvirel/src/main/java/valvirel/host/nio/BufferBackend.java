/*
 * Wraps a java.nio.Buffer so host code can use one object for the shared Buffer calls. The typed
 * subclasses keep their own field for the concrete buffer, while this base holds the plain Buffer
 * for position, limit, mark and the flags. Every accessor goes through getBuffer, which throws
 * IOError when the held buffer is null. Static handles name Buffer's address, capacity, limit and
 * position fields, plus the cleaner class chosen by host Java version. resetDirectFields rewrites
 * a buffer's window in place, and the cleaner helpers read, create and run cleaners.
 */
package valvirel.host.nio;

import sylara.unsafe.Inaccessible;

import java.io.IOError;
import java.io.IOException;
import java.nio.Buffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;

import sun.nio.ch.DirectBuffer;

@Inaccessible
public class BufferBackend {
    /**
     * Handles for Buffer's own fields, each named in slash form as owner.field, used by
     * resetDirectFields to overwrite a buffer's window directly.
     */
    private static final FieldAccess ADDRESS_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/nio/Buffer.address");
    private static final FieldAccess CAPACITY_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/nio/Buffer.capacity");
    private static final FieldAccess LIMIT_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/nio/Buffer.limit");
    private static final FieldAccess POSITION_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/nio/Buffer.position");

    // Newer JRE, moved to jdk.internal.ref.Cleaner
    private static final String CLEANER_CLASS_STRING = JREInfo.getHostInfo().isJava8Minus() ? "sun/misc/Cleaner" : "jdk/internal/ref/Cleaner";
    /**
     * The type check and both method handles name the same chosen class, so create, clean and the
     * instance test agree on the JDK the host runs.
     */
    private static final ObjectAccess CLEANER_OBJECT = new ObjectAccess(CLEANER_CLASS_STRING);
    /**
     * The descriptor reads as a static create(Object, Runnable) returning the cleaner type itself,
     * which is why createHostCleaner passes a null receiver.
     */
    private static final MethodAccess CLEANER_CREATE = new MethodAccess(CLEANER_CLASS_STRING +
            ".create(Ljava/lang/Object;Ljava/lang/Runnable;)L" + CLEANER_CLASS_STRING + ";");
    private static final MethodAccess CLEANER_CLEAN = new MethodAccess(CLEANER_CLASS_STRING + ".clean()V");

    private final Buffer buffer;

    BufferBackend(Buffer buffer, BufferBackend parent) {
        this.buffer = buffer;
    }

    /**
     * Stores the four values straight into the fields instead of going through Buffer.limit(int)
     * and position(int), so the caller must pass 0 <= pos <= limit <= capacity. For example,
     * capacity 16, limit 16 and pos 0 make the buffer cover 16 elements from address.
     */
    public void resetDirectFields(long address, int capacity, int limit, int pos) {
        ADDRESS_FIELD.setLong(buffer, address);
        CAPACITY_FIELD.setInt(buffer, capacity);
        LIMIT_FIELD.setInt(buffer, limit);
        POSITION_FIELD.setInt(buffer, pos);
    }

    //
    // Shared code
    //

    public final long getNativeAddress() {
        Buffer buffer = getBuffer();
        // Heap buffers do not implement DirectBuffer, so they report address 0.
        if (buffer instanceof DirectBuffer) {
            return ((DirectBuffer) buffer).address();
        }
        return 0;
    }

    /**
     * A null field means the buffer has been freed; freedError throws, so the trailing return is
     * not reached.
     */
    public final Buffer getBuffer() {
        Buffer buffer = this.buffer;
        if (buffer != null) {
            return buffer;
        }
        freedError();
        return null;
    }

    final void freedError() {
        throw new IOError(new IOException("Buffer is freed"));
    }


    public final int capacity() {
        return getBuffer().capacity();
    }

    public final int position() {
        return getBuffer().position();
    }

    public final void position(int newPosition) {
        getBuffer().position(newPosition);
    }

    public final int limit() {
        return getBuffer().limit();
    }

    public final void limit(int newLimit) {
        getBuffer().limit(newLimit);
    }

    public final void mark() {
        getBuffer().mark();
    }

    public final void reset() {
        getBuffer().reset();
    }

    public final void clear() {
        getBuffer().clear();
    }

    public final void flip() {
        getBuffer().flip();
    }

    public final void rewind() {
        getBuffer().rewind();
    }

    public final int remaining() {
        return getBuffer().remaining();
    }

    public final boolean hasRemaining() {
        return getBuffer().hasRemaining();
    }

    public final boolean isReadOnly() {
        return getBuffer().isReadOnly();
    }

    public final boolean hasArray() {
        return getBuffer().hasArray();
    }

    public final int arrayOffset() {
        return getBuffer().arrayOffset();
    }

    public final boolean isDirect() {
        return getBuffer().isDirect();
    }

    // Forward toString, hashCode and equals to the wrapped buffer

    public final String __toString() {
        return getBuffer().toString();
    }

    public final int __hashCode() {
        return getBuffer().hashCode();
    }

    /**
     * The typed NIO buffers compare and hash their remaining elements, so the results change as
     * position or limit move.
     */
    public final boolean __equals(BufferBackend other) {
        return getBuffer().equals(other.getBuffer());
    }

    /**
     * Returns the direct buffer's own cleaner, or null for a heap buffer.
     */
    public Object getHostCleaner() {
        Buffer buffer = getBuffer();
        if (buffer instanceof DirectBuffer) {
            return ((DirectBuffer) buffer).cleaner();
        }
        return null;
    }

    public static Object createHostCleaner(Object object, Runnable cleaner) {
        return CLEANER_CREATE.invoke(null, object, cleaner);
    }

    /**
     * Anything that is not an instance of the chosen cleaner class is ignored rather than invoked.
     */
    public static void cleanHostCleaner(Object cleaner) {
        if (CLEANER_OBJECT.isInstanceOf(cleaner)) {
            CLEANER_CLEAN.invoke(cleaner);
        }
    }

}
