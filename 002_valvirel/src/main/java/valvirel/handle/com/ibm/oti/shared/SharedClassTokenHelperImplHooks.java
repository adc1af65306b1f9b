/*
 * Gives each SharedClassTokenHelperImpl instance a host-side backend. The constructor hook builds
 * the backend and stores it in the instance's Tag, and every other hook reads it back from that
 * Tag and forwards the call unchanged. The constructor hook must therefore run first on an
 * instance. Otherwise tag.reference is still null and the forwarding hooks throw
 * NullPointerException.
 */
package valvirel.handle.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.com.ibm.oti.shared.SharedClassTokenHelperImplBackend;

@Inaccessible
public class SharedClassTokenHelperImplHooks {

    /**
     * The cast throws if tag.reference holds some other backend type, so the Tag must belong to an
     * instance created through the constructor hook below.
     */
    private static SharedClassTokenHelperImplBackend getBackend(Tag tag) {
        return (SharedClassTokenHelperImplBackend) tag.reference;
    }

    @MethodHookFor(
            method = "com/ibm/oti/shared/SharedClassTokenHelperImpl.<init>(Ljava/lang/ClassLoader;IZZ)V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void SharedClassTokenHelperImpl(
            Tag tag, Object occurrence, ClassLoader classLoader, int cacheModLevel, boolean addressMode, boolean allowClassesToExpire) {
        // A null class loader is not rejected; the backend receives a null loader backend instead.
        ClassLoaderBackend loader = null;
        if (classLoader != null) {
            loader = classLoader.getAttachedBackend();
        }
        // Storing the backend on the Tag is what ties later calls on this instance to this
        // backend.
        tag.reference =
                new SharedClassTokenHelperImplBackend(
                        loader, cacheModLevel, addressMode, allowClassesToExpire);
    }

    @MethodHookFor(
            method =
                    "com/ibm/oti/shared/SharedClassTokenHelperImpl.findSharedClass(Ljava/lang/String;Ljava/lang/String;)[B",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static byte[] findSharedClass(
            Tag tag, Object occurrence, String name, String classLoaderIdentityToken) {
        return getBackend(tag).findSharedClass(name, classLoaderIdentityToken);
    }

    @MethodHookFor(
            method =
                    "com/ibm/oti/shared/SharedClassTokenHelperImpl.storeSharedClass(Ljava/lang/String;Ljava/lang/Class;)Z",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static boolean storeSharedClass(
            Tag tag, Object occurrence, String name, Class c) {
        return getBackend(tag).storeSharedClass(name, c);
    }

    @MethodHookFor(
            method = "com/ibm/oti/shared/SharedClassTokenHelperImpl.getHelperType()Ljava/lang/String;",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static String getHelperType(Tag tag, Object occurrence) {
        return getBackend(tag).getHelperType();
    }
}
