/*
 * Wraps one host SharedDataHelperImpl and moves ByteBuffers between it and the program's
 * ByteBufferBackend type. The constructor creates the helper reflectively. findSharedClass and
 * storeSharedClass unwrap or wrap buffers around the forwarded call, and getHelperType forwards
 * directly.
 */
package valvirel.host.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import java.nio.ByteBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
public class SharedDataHelperImplBackend {
    private static final ConstructorAccess CONSTRUCTOR = new ConstructorAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedDataHelperImpl.<init>(Ljava/lang/ClassLoader;IZZ)V");
    private static final MethodAccess FIND_SHARED_CLASS = new MethodAccess("com/ibm/oti/shared/SharedDataHelperImpl.findSharedClass(Ljava/lang/String;)Ljava/nio/ByteBuffer;");
    private static final MethodAccess STORE_SHARED_CLASS = new MethodAccess("com/ibm/oti/shared/SharedDataHelperImpl.storeSharedClass(Ljava/lang/String;Ljava/nio/ByteBuffer;)Ljava/nio/ByteBuffer;");
    private static final MethodAccess GET_HELPER_TYPE = new MethodAccess("com/ibm/oti/shared/SharedDataHelperImpl.getHelperType()Ljava/lang/String;");

    /**
     * Set once in the constructor; every forwarded call targets this same host object.
     */
    private final Object sharedDataHelperImpl;

    /**
     * A null loader backend falls back to the bootstrap loader, and any other backend must be a
     * ClassLoader for the cast to succeed.
     */
    public SharedDataHelperImplBackend(ClassLoaderBackend classLoaderBackend, int cacheModLevel, boolean addressMode, boolean allowClassesToExpire) {
        if (classLoaderBackend == null) {
            classLoaderBackend = BootstrapClassLoader.getBootstrapClassLoader();
        }
        ClassLoader classLoader = (ClassLoader) classLoaderBackend;
        sharedDataHelperImpl = CONSTRUCTOR.newInstance(classLoader, cacheModLevel, addressMode, allowClassesToExpire);
    }

    /**
     * The host result is always wrapped in a new ByteBufferBackend with null as its second
     * argument. The wrapper is created even when the host returns null, so callers get a wrapper
     * around null rather than null itself.
     */
    public ByteBufferBackend findSharedClass(String s) {
        ByteBuffer byteBuffer = (ByteBuffer) FIND_SHARED_CLASS.invoke(sharedDataHelperImpl, s);
        return new ByteBufferBackend(byteBuffer, null);
    }

    /**
     * byteBufferBackend must be non-null because getByteBuffer is called on it directly. The
     * buffer the host returns is wrapped the same way as in findSharedClass.
     */
    public ByteBufferBackend storeSharedClass(String s, ByteBufferBackend byteBufferBackend) {
        ByteBuffer byteBuffer = byteBufferBackend.getByteBuffer();
        ByteBuffer result = (ByteBuffer) STORE_SHARED_CLASS.invoke(sharedDataHelperImpl, s, byteBuffer);
        return new ByteBufferBackend(result, null);
    }

    public String getHelperType() {
        return GET_HELPER_TYPE.invokeString(sharedDataHelperImpl);
    }
}
