/*
 * Gives the host one NioBackend instance that builds buffer backends from arrays, char sequences,
 * sizes or raw addresses, and exposes statistics of the JDK's direct buffer pool. Static fields
 * bind JDK-internal methods by name and descriptor through MethodAccess, then fetch the
 * JavaNioAccess object and its direct pool once at class initialization; JNIBufferHooks reads that
 * same access object. Each factory returns a backend with no owner, and raw-address buffers are
 * built through JNIBufferHooks so the supported internal factory signature is used.
 */
package valvirel.host.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

import valvirel.core.utils.MethodAccess;
import valvirel.host.lang.AccessHelper;

/**
 * Static access to the java.nio package.
 */
@Inaccessible
public final class NioBackend {
    /**
     * Static fields initialize in text order, so these handles must stay above the fields below
     * that invoke them; each string is class, method name and JVM descriptor, here no parameters
     * and a JavaNioAccess return.
     */
    private static final MethodAccess SHARED_SECRETS_GET_JAVA_NIO_ACCESS =
            new MethodAccess(AccessHelper.SHARED_SECRETS_CLASS_STRING + ".getJavaNioAccess()" +
                    "L" + AccessHelper.JAVA_NIO_ACCESS_CLASS_STRING + ";");

    private static final MethodAccess JAVA_NIO_ACCESS_GET_DIRECT_BUFFER_POOL =
            new MethodAccess(
                AccessHelper.JAVA_NIO_ACCESS_CLASS_STRING + ".getDirectBufferPool()"+ "L" +
                    AccessHelper.BUFFER_POOL_CLASS_STRING + ";");

    /**
     * truncate takes one Buffer and returns nothing (V); JavaNioAccess_truncate applies it to a
     * backend's wrapped buffer.
     */
    private static final MethodAccess JAVA_NIO_ACCESS_TRUNCATE =
        new MethodAccess(AccessHelper.JAVA_NIO_ACCESS_CLASS_STRING + ".truncate(Ljava/nio/Buffer;)V");

    private static final MethodAccess<String> BUFFER_POOL_GET_NAME =
        new MethodAccess(AccessHelper.BUFFER_POOL_CLASS_STRING + ".getName()Ljava/lang/String;");

    /**
     * The pool counters return long (J) and are read with invokeLong on the pool object.
     */
    private static final MethodAccess BUFFER_POOL_GET_COUNT =
        new MethodAccess(AccessHelper.BUFFER_POOL_CLASS_STRING + ".getCount()J");

    private static final MethodAccess BUFFER_POOL_GET_TOTAL_CAPACITY =
        new MethodAccess(AccessHelper.BUFFER_POOL_CLASS_STRING + ".getTotalCapacity()J");

    private static final MethodAccess BUFFER_POOL_GET_MEMORY_USED =
            new MethodAccess(AccessHelper.BUFFER_POOL_CLASS_STRING + ".getMemoryUsed()J");

    /*
     * NOTE: actual type is jdk.internal.access.JavaNioAccess
     */
    static final Object JAVA_NIO_ACCESS = NioBackend.SHARED_SECRETS_GET_JAVA_NIO_ACCESS.invoke(null);

    /*
     * NOTE: actual type is the direct buffer pool returned by JavaNioAccess.getDirectBufferPool.
     */
    static final Object JAVA_NIO_ACCESS_BUFFER_POOL = NioBackend.JAVA_NIO_ACCESS_GET_DIRECT_BUFFER_POOL.
        invoke(JAVA_NIO_ACCESS);

    private static final NioBackend SINGLETON = new NioBackend();
    
    /**
     * Gets the singleton instance of {@code NioBackend}.
     */
    public static NioBackend getInstance() {return SINGLETON;}

    /**
     * Private so SINGLETON, handed out by getInstance, is the only instance.
     */
    private NioBackend() {}

    /*
     * java.nio.MappedByteBuffer.
     */

    public final MappedByteBufferBackend newDirectByteBuffer (long addr, int cap) {
        // No capacity check happens here; JNIBufferHooks picks the internal factory form, and the
        // result is a MappedByteBufferBackend with no owner.
        return new MappedByteBufferBackend(JNIBufferHooks.newDirectByteBuffer(addr, cap), null);
    }


    /*
     * java.nio.ByteOrder.
     */

    public final boolean nativeOrder () {
        // true for little-endian native order, false for big-endian.
        return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    }


    /*
     * java.nio.ByteBuffer.
     */

    public final ByteBufferBackend allocateDirect_byte (int cap) {
        ByteBuffer bBuf;
        // If direct allocation throws OutOfMemoryError, one GC is requested so unreachable direct
        // buffers can release their memory, then allocation is retried once; a second failure
        // propagates to the caller.
        try {
            bBuf= ByteBuffer.allocateDirect(cap);
        } catch (OutOfMemoryError oome) {
            System.gc();
            bBuf= ByteBuffer.allocateDirect(cap);
        }
        return new ByteBufferBackend(bBuf, null);
    }

    public final ByteBufferBackend wrap_byte(byte[] array, int offset, int length) {
        // The buffer shares the array: offset 2 and length 3 on a 10-element array give position
        // 2, limit 5 and capacity 10; bad bounds throw IndexOutOfBoundsException.
        return new ByteBufferBackend(ByteBuffer.wrap(array, offset, length), null);
    }

    public final ByteBufferBackend wrap_byte(byte[] array) {
        return new ByteBufferBackend(ByteBuffer.wrap(array), null);
    }


    /*
     * java.nio.CharBuffer.
     */

    public final CharBufferBackend wrap_char(char[] array, int offset, int length) {
        return new CharBufferBackend(CharBuffer.wrap(array, offset, length), null);
    }

    public final CharBufferBackend wrap_char(char[] array) {
        return new CharBufferBackend(CharBuffer.wrap(array), null);
    }

    /**
     * The result is read-only and start and end index into csq, so start 1 and end 4 over a 6-char
     * sequence give position 1 and limit 4.
     */
    public final CharBufferBackend wrap_char(java.lang.CharSequence csq, int start, int end) {
        return new CharBufferBackend(CharBuffer.wrap(csq, start, end), null);
    }

    public final CharBufferBackend wrap_char(CharBufferBackend csq, int start, int end) {
        // The backend's CharBuffer is read as a CharSequence, so start and end count from its
        // current position, not from index 0.
        return new CharBufferBackend(CharBuffer.wrap(csq.getCharBuffer(), start, end), null);
    }

    public final CharBufferBackend wrap_char(java.lang.CharSequence csq) {
        return new CharBufferBackend(CharBuffer.wrap(csq), null);
    }

    public final CharBufferBackend wrap_char(CharBufferBackend csq) {
        return new CharBufferBackend(CharBuffer.wrap(csq.getCharBuffer()), null);
    }


    /*
     * java.nio.DoubleBuffer.
     */

    public final DoubleBufferBackend wrap_double(double[] array, int offset, int length) {
        return new DoubleBufferBackend(DoubleBuffer.wrap(array, offset, length), null);
    }

    public final DoubleBufferBackend wrap_double(double[] array) {
        return new DoubleBufferBackend(DoubleBuffer.wrap(array), null);
    }


    /*
     * java.nio.FloatBuffer.
     */

    public final FloatBufferBackend wrap_float(float[] array, int offset, int length) {
        return new FloatBufferBackend(FloatBuffer.wrap(array, offset, length), null);
    }

    public final FloatBufferBackend wrap_float(float[] array) {
        return new FloatBufferBackend(FloatBuffer.wrap(array), null);
    }


    /*
     * java.nio.IntBuffer.
     */

    public final IntBufferBackend wrap_int(int[] array, int offset, int length) {
        return new IntBufferBackend(IntBuffer.wrap(array, offset, length), null);
    }

    public final IntBufferBackend wrap_int(int[] array) {
        return new IntBufferBackend(IntBuffer.wrap(array), null);
    }


    /*
     * java.nio.LongBuffer.
     */

    public final LongBufferBackend wrap_long(long[] array, int offset, int length) {
        return new LongBufferBackend(LongBuffer.wrap(array, offset, length), null);
    }

    public final LongBufferBackend wrap_long(long[] array) {
        return new LongBufferBackend(LongBuffer.wrap(array), null);
    }


    /*
     * java.nio.ShortBuffer.
     */

    public final ShortBufferBackend wrap_short(short[] array, int offset, int length) {
        return new ShortBufferBackend(ShortBuffer.wrap(array, offset, length), null);
    }

    public final ShortBufferBackend wrap_short(short[] array) {
        return new ShortBufferBackend(ShortBuffer.wrap(array), null);
    }

    public static String JavaNioAccess_DirectBufferPool_getName() {
        // Each pool query calls its bound method on the pool object fetched once at class
        // initialization, so the values are read at call time.
        return BUFFER_POOL_GET_NAME.invoke(JAVA_NIO_ACCESS_BUFFER_POOL);
    }

    public static long JavaNioAccess_DirectBufferPool_getCount() {
        return BUFFER_POOL_GET_COUNT.invokeLong(JAVA_NIO_ACCESS_BUFFER_POOL);
    }

    public static long JavaNioAccess_DirectBufferPool_getTotalCapacity() {
        return BUFFER_POOL_GET_TOTAL_CAPACITY.invokeLong(JAVA_NIO_ACCESS_BUFFER_POOL);
    }

    public static long JavaNioAccess_DirectBufferPool_getMemoryUsed() {
        return BUFFER_POOL_GET_MEMORY_USED.invokeLong(JAVA_NIO_ACCESS_BUFFER_POOL);
    }

    public static void JavaNioAccess_truncate(BufferBackend bufferBackend) {
        // Passes the backend's wrapped Buffer, from getBuffer(), to the internal truncate method.
        JAVA_NIO_ACCESS_TRUNCATE.invoke(JAVA_NIO_ACCESS, bufferBackend.getBuffer());
    }
}
