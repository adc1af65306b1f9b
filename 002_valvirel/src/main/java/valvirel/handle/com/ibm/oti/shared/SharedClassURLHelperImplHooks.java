/*
 * Gives each SharedClassURLHelperImpl instance a host-side backend. The constructor hook stores it
 * in the instance's Tag, and the instance hooks fetch it back and forward each call. Where a URL
 * is involved, it is converted with toString before forwarding. The constructor hook must run
 * first on an instance, or getBackend returns null and the forwarding hooks throw.
 */
package valvirel.handle.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import java.net.URL;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.com.ibm.oti.shared.SharedClassURLHelperImplBackend;

@Inaccessible
public class SharedClassURLHelperImplHooks {

    private static SharedClassURLHelperImplBackend getBackend(Tag tag) {
        return (SharedClassURLHelperImplBackend) tag.reference;
    }

    @MethodHookFor(
            method =
                    "com/ibm/oti/shared/SharedClassURLHelperImpl.<init>(Ljava/lang/ClassLoader;IZZ)V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void SharedClassURLHelperImpl(
            Tag tag,
            Object occurrence,
            ClassLoader classLoader,
            int cacheModLevel,
            boolean addressMode,
            boolean allowClassesToExpire) {
        // A null class loader is forwarded as a null loader backend.
        ClassLoaderBackend ics = null;
        if (classLoader != null) {
            ics = classLoader.getAttachedBackend();
        }
        tag.reference =
                new SharedClassURLHelperImplBackend(
                        ics, cacheModLevel, addressMode, allowClassesToExpire);
    }

    /**
     * Static init hook with an empty body, so no setup runs.
     */
    @MethodHookFor(
            method = "com/ibm/oti/shared/SharedClassURLHelperImpl.init()V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void init(Tag tag, Class<?> clazz) {
        // ignored
    }

    @MethodHookFor(
            method = "com/ibm/oti/shared/SharedClassURLHelperImpl.setMinimizeUpdateChecks()Z",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static boolean setMinimizeUpdateChecks(Tag tag, Object occurrence) {
        // The backend's boolean result is returned to the caller unchanged.
        return getBackend(tag).setMinimizeUpdateChecks();
    }

    @MethodHookFor(
            method =
                    "com/ibm/oti/shared/SharedClassURLHelperImpl.findSharedClass(Ljava/lang/String;Ljava/net/URL;Ljava/lang/String;)[B",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static byte[] findSharedClass(
            Tag tag, Object occurrence, String s1, URL url, String s2) {
        // url must be non-null, because toString() is called on it unguarded.
        return getBackend(tag).findSharedClass(s1, url.toString(), s2);
    }

    @MethodHookFor(
            method =
                    "com/ibm/oti/shared/SharedClassURLHelperImpl.storeSharedClass(Ljava/lang/String;Ljava/net/URL;Ljava/lang/Class;)Z",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static boolean storeSharedClass(
            Tag tag, Object occurrence, String s1, URL url, Class c) {
        // As in findSharedClass, the URL is converted with toString unguarded, so url must not be
        // null here either.
        return getBackend(tag).storeSharedClass(s1, url.toString(), c);
    }

    @MethodHookFor(
            method = "com/ibm/oti/shared/SharedClassURLHelperImpl.getHelperType()Ljava/lang/String;",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static String getHelperType(Tag tag, Object occurrence) {
        return getBackend(tag).getHelperType();
    }
}
