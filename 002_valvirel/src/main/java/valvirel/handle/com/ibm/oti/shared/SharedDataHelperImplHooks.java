/*
 * Gives each SharedDataHelperImpl instance a host-side backend, created by the constructor hook
 * and stored in its Tag. Later hooks read it back from the Tag. ByteBuffers cross the boundary in
 * both directions through the nested accessor: incoming buffers are unwrapped to their
 * ByteBufferBackend, and backend results are wrapped in new ByteBuffer handles. The constructor
 * hook must run first on an instance, or getBackend returns null and the forwarding hooks throw.
 */
package valvirel.handle.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import java.nio.ByteBuffer;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.com.ibm.oti.shared.SharedDataHelperImplBackend;
import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
public class SharedDataHelperImplHooks {

    private static SharedDataHelperImplBackend getBackend(Tag tag) {
        return (SharedDataHelperImplBackend) tag.reference;
    }

    @MethodHookFor(
            method = "com/ibm/oti/shared/SharedDataHelperImpl.<init>(Ljava/lang/ClassLoader;IZZ)V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void SharedDataHelperImpl(
            Tag tag, Object occurrence, ClassLoader classLoader, int cacheModLevel, boolean addressMode, boolean allowClassesToExpire) {
        // A null class loader is forwarded as a null loader backend.
        ClassLoaderBackend cl = null;
        if (classLoader != null) {
            cl = classLoader.getAttachedBackend();
        }
        tag.reference =
                new SharedDataHelperImplBackend(
                        cl, cacheModLevel, addressMode, allowClassesToExpire);
    }

    @MethodHookFor(
            method =
                    "com/ibm/oti/shared/SharedDataHelperImpl.findSharedClass(Ljava/lang/String;)Ljava/nio/ByteBuffer;",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static ByteBuffer findSharedClass(
            Tag tag, Object occurrence, String s) {
        ByteBufferBackend bb = getBackend(tag).findSharedClass(s);
        // The backend result is wrapped in a ByteBuffer handle by ByteBufferHooks.newHandle.
        return PrivilegedAccessor.byteBufferNewHandle(bb);
    }

    @MethodHookFor(
            method =
                    "com/ibm/oti/shared/SharedDataHelperImpl.storeSharedClass(Ljava/lang/String;Ljava/nio/ByteBuffer;)Ljava/nio/ByteBuffer;",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static ByteBuffer storeSharedClass(
            Tag tag,
            Object occurrence,
            String s,
            ByteBuffer byteBuffer) {
        // The caller's buffer is unwrapped to its backend through the ByteBufferHooks proxy, so
        // the host side works on the buffer's backing data rather than on the handle.
        ByteBufferBackend back = PrivilegedAccessor.getBackend(byteBuffer);
        ByteBufferBackend k = getBackend(tag).storeSharedClass(s, back);
        // The stored result is wrapped the same way as in findSharedClass.
        return PrivilegedAccessor.byteBufferNewHandle(k);
    }

    @MethodHookFor(
            method =
                    "com/ibm/oti/shared/SharedDataHelperImpl.getHelperType()Ljava/lang/String;",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static String getHelperType(Tag tag, Object occurrence) {
        return getBackend(tag).getHelperType();
    }

    /**
     * Bridges ByteBuffer handles and their ByteBufferBackend through ByteBufferHooks, reading the
     * proxy's __byte_backend field for the unwrap direction.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        private static ByteBuffer byteBufferNewHandle(ByteBufferBackend byteBufferBackend) {
            return ByteBufferHooks.newHandle(byteBufferBackend);
        }

        static ByteBufferBackend getBackend(ByteBuffer b) {
            return ByteBufferHooks.getProxy(b).__byte_backend;
        }
    }
}
