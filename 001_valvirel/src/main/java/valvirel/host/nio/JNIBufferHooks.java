/*
 * Routes the three JNI direct-buffer entry points (making a buffer from an address, reading an
 * address, reading a capacity) either to one registered guest accessor or to host java.nio
 * handling. The static initializer picks which JavaNioAccess.newDirectByteBuffer signature exists
 * and borrows NioBackend's access object. Before HostInit reports started, only host handling
 * applies and nothing is logged. Once started, objects whose class loader is a ClassLoaderBackend
 * go to the accessor set by registerJNIBufferAccessor, and such a lookup with none registered
 * throws IllegalStateException; tracing dumps stacks through VMLog when a boolean flag is set.
 */
package valvirel.host.nio;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.utils.MethodAccess;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.HostInit;
import valvirel.host.lang.AccessHelper;

import sun.nio.ch.DirectBuffer;

/** A shim class for the JNI_NewDirectByteBuffer and JNI_GetDirectBufferAddress
 * and JNI_GetDirectBufferCapacity functions.
 */
@Inaccessible
public final class JNIBufferHooks {

    /**
     * Which descriptor this handle binds is fixed once in the static initializer and recorded in
     * the flag below, so every invoker must check that flag to pass the right number of arguments.
     */
    static MethodAccess<ByteBuffer> JAVA_NIO_ACCESS_NEW_DIRECT_BYTE_BUFFER;
    private static boolean JAVA_NIO_ACCESS_NEW_DIRECT_BYTE_BUFFER_HAS_EXTRA_ARG;
    /**
     * traceJNI is meaningful only once initialized is set; isTraceJNI and logJniAccess both fill
     * it on first use, so the flag is read once and later changes are not seen.
     */
    private static boolean traceJNI;
    private static boolean initialized = false;

    private static final Object JAVA_NIO_ACCESS; // NOTE: actual type is jdk.internal.access.JavaNioAccess
    static  {
        MethodAccess<ByteBuffer> m = new MethodAccess<ByteBuffer>(AccessHelper.JAVA_NIO_ACCESS_CLASS_STRING +
                ".newDirectByteBuffer(JILjava/lang/Object;)Ljava/nio/ByteBuffer;");

        // The three-parameter form (long address, int capacity, Object) is tried first; if it is
        // unsupported, the four-parameter form with an extra memory-segment-proxy argument is
        // bound without a check of its own.
        if (m.isSupported()) {
            JAVA_NIO_ACCESS_NEW_DIRECT_BYTE_BUFFER = m;
            JAVA_NIO_ACCESS_NEW_DIRECT_BYTE_BUFFER_HAS_EXTRA_ARG = false;
        } else {
            JAVA_NIO_ACCESS_NEW_DIRECT_BYTE_BUFFER = new MethodAccess<ByteBuffer>(AccessHelper.JAVA_NIO_ACCESS_CLASS_STRING +
                    ".newDirectByteBuffer(JILjava/lang/Object;Ljdk/internal/access/foreign/MemorySegmentProxy;)Ljava/nio/ByteBuffer;");
            JAVA_NIO_ACCESS_NEW_DIRECT_BYTE_BUFFER_HAS_EXTRA_ARG = true;
        }
        // Reading this field triggers NioBackend's static initialization, which obtains the access
        // object.
        JAVA_NIO_ACCESS = NioBackend.JAVA_NIO_ACCESS;
    }

    private static boolean isValvirelStarted() {
        return HostInit.isStarted();
    }

    private static void logJniAccess(final String msg) {
        // Before startup nothing is logged and the flag is not read.
        if(!isValvirelStarted()) return;
        if(!initialized) {
            traceJNI = Flag.getBoolean("com.obnonex.TraceJNI");
            initialized = true;
        }
        if(traceJNI) {
            VMLog.dumpStack(msg);
        }
    }

    private static boolean isTraceJNI() {
        if(!initialized) {
            traceJNI = Flag.getBoolean("com.obnonex.TraceJNI");
            initialized = true;
        }
        return traceJNI;
    }

    /** Register a {@link JNIBufferGuestAccessor}. Must only be called once. */
    public static synchronized void registerJNIBufferAccessor(final JNIBufferGuestAccessor accessor) {
        // Synchronized so two concurrent first registrations cannot both see null; the accessor is
        // never cleared. A second call hands a message to the built-in self test's JNI failure
        // path and throws what that returns.
        if(ACCESSOR == null) {
            ACCESSOR = accessor;
        } else {
            throw BuiltInSelfTest.JNI.failIfEnabled("Invalid call to JNIBufferHooks.registerJNIBufferAccessor");
        }
    }

    // === getting accessor ================================================

    private static JNIBufferGuestAccessor ACCESSOR;

    /**
     * Only classes defined by a ClassLoaderBackend can get an accessor; a null class, a null
     * loader or any other loader yields null, which callers treat as host handling.
     */
    private static JNIBufferGuestAccessor getAccessorFor(Class caller) {
        if(caller == null) return null;
        ClassLoader guestCaller = caller.getClassLoader();
        if(guestCaller instanceof ClassLoaderBackend) {
            return getAccessorFor((ClassLoaderBackend) guestCaller);
        }
        return null;
    }

    private static JNIBufferGuestAccessor getAccessorFor(final ClassLoaderBackend caller) {
        // Null before startup lets callers fall back to host handling; once started, a missing
        // accessor is an error, not a fallback.
        if(!isValvirelStarted() || caller == null) return null;

        if(ACCESSOR != null) {
            return ACCESSOR;
        } else {
            logJniAccess("Attempted to invoke JNI buffer hooks for backend=" + caller+" but JVC is "+
                    "either SHUTOFF or in an indeterminate state");
            throw new IllegalStateException();
        }
    }

    // === default buffer functionality ===================================
    
    static ByteBuffer newDirectByteBuffer(long address, int capacity) {
        // Every trailing argument is null in both forms, so no attachment and, in the
        // four-parameter form, no segment is supplied.
        if(JAVA_NIO_ACCESS_NEW_DIRECT_BYTE_BUFFER_HAS_EXTRA_ARG) {
            return JAVA_NIO_ACCESS_NEW_DIRECT_BYTE_BUFFER.invoke(JAVA_NIO_ACCESS, address, capacity, null, null);
        }
        return JAVA_NIO_ACCESS_NEW_DIRECT_BYTE_BUFFER.invoke(JAVA_NIO_ACCESS, address, capacity, null);
    }

    public static Object newDirectByteBuffer(final ClassLoaderBackend cl, final long address, final int capacity) {
        // A negative capacity yields null instead of a buffer on both the host and the guest path.
        if(capacity < 0) return null;

        if(!isValvirelStarted()) {
            return newDirectByteBuffer(address, capacity);
        }

        if (isTraceJNI()) {
            logJniAccess("JNI_NewDirectByteBuffer: guestCaller="+cl+", address=" + address + ", capacity=" + capacity);
        }

        JNIBufferGuestAccessor accessor = getAccessorFor(cl);
        if(accessor == null) {
            return newDirectByteBuffer(address, capacity);
        }

        // The accessor receives null in its caller slot.
        return accessor.JNI_NewDirectByteBuffer(address, capacity, /*caller*/null);
    }

    /**
     * Gets the address of a direct buffer.
     *
     * Returns 0 for null and for objects that are neither a Buffer nor
     * handled by a registered accessor.
     */
    public static long getDirectBufferAddress(Object buffer) {
        if(buffer == null) return 0;

        if(isValvirelStarted() && isTraceJNI()) {
            ClassLoader cl = buffer != null ? buffer.getClass().getClassLoader() : null;
            logJniAccess("JNI_GetDirectBufferAddress: buffer="+buffer+", buffer.getClassLoader()="+cl);
        }

        // Host Buffers are answered here even when an accessor is registered; a non-direct Buffer
        // makes address throw UnsupportedOperationException instead of returning 0.
        if (buffer instanceof Buffer) {
            return address((Buffer)buffer);
        }

        JNIBufferGuestAccessor accessor = getAccessorFor(buffer.getClass());
        if(accessor != null) {
            return accessor.JNI_GetDirectBufferAddress(buffer);
        }

        return 0;
    }

    public static long address(Buffer buffer) {
        // Reads the native address through the JDK-internal DirectBuffer interface; a null
        // argument also lands in the else branch and throws NullPointerException.
        if(buffer instanceof DirectBuffer) {
            return ((DirectBuffer)buffer).address();
        } else {
            // non-direct buffers have no address
            if(buffer == null) {
                throw new NullPointerException();
            }

            throw new UnsupportedOperationException();
        }
    }

    /**
     * Gets the capacity (number of bytes) of a direct buffer.
     */
    public static long getDirectBufferCapacity(Object buffer) {
        // -1 marks null, the same value returned below for objects no accessor handles.
        if(buffer == null) return -1;

        if(isValvirelStarted() && isTraceJNI()) {
            ClassLoader cl = buffer != null ? buffer.getClass().getClassLoader() : null;
            logJniAccess("JNI_GetDirectBufferCapacity: buffer="+buffer+", buffer.getClassLoader()="+cl);
        }

        // Buffer.capacity() counts elements, so for a ByteBuffer this is bytes, while a LongBuffer
        // of capacity 4 gives 4, not 32.
        if (buffer instanceof Buffer) {
            final Buffer buf = (Buffer) buffer;
            return buf.capacity();
        }

        JNIBufferGuestAccessor accessor = getAccessorFor(buffer.getClass());
        if(accessor != null) {
            return accessor.JNI_GetDirectBufferCapacity(buffer);
        }

        // this is also the default returned by the real JNI for non-Buffer
        // objects, so it's not wrong.
        return -1;
    }
}
